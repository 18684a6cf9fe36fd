// Stand-in for the Minecraft server and its API (org.bukkit.Server): not the real server. Its main loads
// the plug-in that plugin.yml names, in the working folder, with one world named "world"; then it takes
// one player action a line from standard input (see README) and prints what happens.
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * This is a class with its own main; in Bukkit, Server is an interface that the running server
 * implements.
 */
public class Server {

    private final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Object> description;
    private final JavaPlugin plugin;
    /** The server console: an operator whose messages are printed as [CONSOLE] text. */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[CONSOLE] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    /** Loads the plug-in as a server does: plugin.yml names its main class, which is created and enabled. */
    private Server() throws ReflectiveOperationException {
        Bukkit.setServer(this);
        description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        System.out.println("[Server] Enabling " + description.get("name") + " v" + description.get("version"));
        plugin.onEnable();
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) server.act(line.trim().split(" +"));
            } catch (RuntimeException e) {
                System.out.println("[Server] Cannot do '" + line + "': " + e);
            }
        }
        System.out.println("[Server] Disabling " + server.description.get("name"));
        server.plugin.onDisable();
    }

    private void act(String[] words) {
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> quit(player(words[1]));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) scheduler.tick();
            }
            default -> {
                if (words[0].startsWith("/")) command(console, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
                else act(player(words[0]), words[1], Arrays.copyOfRange(words, 2, words.length));
            }
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, boolean op) {
        Player player = new Player(this, name, op, new Location(world, 0, 64, 0));
        players.put(name, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) broadcastMessage(event.getJoinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player.getName());
        if (event.getQuitMessage() != null) broadcastMessage(event.getQuitMessage());
    }

    private void act(Player player, String action, String[] args) {
        if (action.startsWith("/")) {
            command(player, action.substring(1), args);
            return;
        }
        switch (action) {
            case "say" -> {
                // The event is fired on this thread and then broadcast to all. Bukkit fires player
                // chat off the main thread and sends it only to the event's recipients.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, String.join(" ", args));
                pluginManager.callEvent(event);
                broadcastMessage(String.format(event.getFormat(), player.getName(), event.getMessage()));
            }
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                        args.length > 4 ? Float.parseFloat(args[3]) : from.getYaw(), args.length > 4 ? Float.parseFloat(args[4]) : from.getPitch());
                pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
                player.moveTo(to);
            }
            case "bed" -> pluginManager.callEvent(new PlayerBedEnterEvent(player, args.length > 0 ? BedEnterResult.valueOf(args[0]) : BedEnterResult.OK));
            case "wake" -> pluginManager.callEvent(new PlayerBedLeaveEvent(player));
            case "die" -> pluginManager.callEvent(new PlayerDeathEvent(player));
            default -> throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Runs the plugin.yml command whose name or alias is label, as typed. */
    @SuppressWarnings("unchecked")
    private void command(CommandSender sender, String label, String[] args) {
        for (Map.Entry<String, Map<String, Object>> command : ((Map<String, Map<String, Object>>) description.get("commands")).entrySet()) {
            if (command.getKey().equalsIgnoreCase(label) || command.getValue().get("aliases") instanceof List<?> aliases && aliases.contains(label.toLowerCase())) {
                try {
                    // The boolean that onCommand returns is dropped here; Bukkit sends the
                    // command's usage from plugin.yml when it is false.
                    plugin.onCommand(sender, new Command(command.getKey()), label, args);
                } catch (RuntimeException e) {
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                    System.out.println("[Server] Unhandled exception executing /" + label + ": " + e);
                }
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    public Player getPlayer(String name) {
        // This matches only an exact name, ignoring case; Bukkit's getPlayer also accepts the
        // start of a name.
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Sends the message to every online player and the console, printed once. */
    public int broadcastMessage(String message) {
        System.out.println("[broadcast] " + message);
        return players.size();
    }
}
