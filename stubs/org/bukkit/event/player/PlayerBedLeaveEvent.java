// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {

    public PlayerBedLeaveEvent(Player player) {
        super(player);
    }
}
