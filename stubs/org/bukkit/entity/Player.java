// Stand-in for the Minecraft server's API (org.bukkit): not the real one. Prints what the player receives.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * A class that prints what the player would receive to standard output, whereas Bukkit's Player is
 * an interface whose implementations deliver messages to the client.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private Location location;
    private String playerListName;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
        this.playerListName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The same for a name at every join, as on a server in offline mode. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public Server getServer() {
        return server;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Walks to a place; the server calls it after PlayerMoveEvent. */
    public void moveTo(Location location) {
        this.location = location;
    }

    public void teleport(Location location) {
        teleport(location, TeleportCause.PLUGIN);
    }

    /**
     * Returns nothing and always applies here, unlike Bukkit's teleport, which returns a boolean
     * that is false when the teleport is cancelled.
     */
    public void teleport(Location location, TeleportCause cause) {
        if (location == null) throw new IllegalArgumentException("location");
        this.location = location;
        System.out.println(name + " teleported to " + location);
    }

    public void teleport(Player destination) {
        teleport(destination.getLocation());
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(BaseComponent component) {
            ClickEvent click = component.getClickEvent();
            Player.this.sendMessage(component.toPlainText() + (click == null ? "" : " (click: " + click.getValue() + ")"));
        }
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String name) {
        playerListName = name;
        System.out.println(this.name + " list name: " + name);
    }
}
