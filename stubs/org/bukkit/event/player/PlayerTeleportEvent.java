// Stand-in for the Minecraft server's API (org.bukkit): not the real one. Only its causes are used.
package org.bukkit.event.player;

public class PlayerTeleportEvent {

    public enum TeleportCause {
        COMMAND, PLUGIN
    }
}
