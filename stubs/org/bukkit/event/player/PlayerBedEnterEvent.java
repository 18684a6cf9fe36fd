// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's event, it carries no bed block and cannot be cancelled.
 */
public class PlayerBedEnterEvent extends PlayerEvent {

    public enum BedEnterResult {
        OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM
    }

    private final BedEnterResult bedEnterResult;

    public PlayerBedEnterEvent(Player player, BedEnterResult bedEnterResult) {
        super(player);
        this.bedEnterResult = bedEnterResult;
    }

    public BedEnterResult getBedEnterResult() {
        return bedEnterResult;
    }
}
