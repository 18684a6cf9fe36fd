// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.event;

public interface Listener {
}
