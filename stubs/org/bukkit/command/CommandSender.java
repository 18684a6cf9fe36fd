// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean isOp();
}
