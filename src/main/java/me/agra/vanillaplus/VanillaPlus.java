/*
 * Adds survival conveniences to a Bukkit server: teleport requests, /back, spawn, homes, warps,
 * private messages, time commands, AFK tracking, a sleep vote and templated join, leave and chat
 * lines. onCommand dispatches every command by its registered name, and most branches first check
 * an allow.* flag in the plugin config. Homes and warps go through HomeConfig and WarpConfig,
 * while requests, last locations, message partners and idle times live in static in-memory maps.
 * Move and join events feed the idle times that a repeating task reads to mark players AFK, and
 * bed, join, quit and AFK changes adjust the sleeper counters that onBedEnter compares against
 * sleep.percentage.
 */
package me.agra.vanillaplus;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as its own listener in onEnable, so one instance both answers commands and receives
 * the events below.
 */
public final class VanillaPlus extends JavaPlugin implements Listener {

    /**
     * Compared as a plain double against getLatestVersion, so a remote 1.1 counts as newer than
     * 1.07.
     */
    public static final double version = 1.07;

    /**
     * Key is the player being asked, value the player who asked. A second /tpa to the same player
     * replaces the earlier requester, and tpaccept and tpdeny store null afterwards so a repeat
     * finds no request.
     */
    public static HashMap<Player, Player> tpa = new HashMap<>();
    /**
     * Holds the spot a player left on their last /tpa arrival, /spawn, /home or /warp, or where
     * they died. /back reads it without removing it, so repeated /back returns to the same place.
     */
    public static HashMap<UUID, Location> lastLoc = new HashMap<>();
    /**
     * Maps a player to whom they last sent a /msg or got one from, the one /reply answers.
     */
    public static HashMap<Player, Player> lastMsg = new HashMap<>();
    /**
     * Epoch millis of each player's last view change, seeded on join and read by the AFK timer,
     * which also removes offline players.
     */
    public static HashMap<Player, Long> times = new HashMap<>();

    public static String prefix = "§8§l[§bVanilla§f+§8§l] ";
    /**
     * playersSleeping rises only on a successful bed entry and falls on every bed leave.
     * totalPlayers is reset to the online count on join and quit, and shifted by AFK changes;
     * when sleep.ignoreafk is set, AFK players are left out of it.
     */
    public static double playersSleeping = 0;
    /**
     * Both counters are doubles so the ratio in onBedEnter divides as floating point: 1 sleeper of
     * 3 gives 0.333 rather than 0.
     */
    public static double totalPlayers = 0;

    @Override
    public void onEnable() {
        getLogger().info("=========================================");
        getLogger().info(" __     __          _ _ _             ");
        getLogger().info(" \\ \\   / /_ _ _ __ (_) | | __ _   _   ");
        getLogger().info("  \\ \\ / / _` | '_ \\| | | |/ _` |_| |_     ");
        getLogger().info("   \\ V / (_| | | | | | | | (_| |_   _|");
        getLogger().info("    \\_/ \\__,_|_| |_|_|_|_|\\__,_| |_|  ");
        getLogger().info("                                         ");
        getLogger().info("=========================================");
        // Each call opens a new request, so an available update costs two fetches. When the fetch
        // fails it yields 1.0, which is below version, so the else branch runs.
        if (version < getLatestVersion()) {
            getLogger().info("There is a new update available! " + "\n" + "You are currently running on v" + version + ".\nThe latest version is v" + getLatestVersion());
        } else {
            getLogger().info("You are currently running on v" + version);
        }
        getLogger().info("=========================================");

        // saveDefaultConfig writes the bundled config.yml only when none exists yet; getConfig
        // then loads it.
        saveDefaultConfig();
        getConfig();
        // The home and warp stores are loaded before listeners are registered and before any
        // command can read their cfg fields.
        HomeConfig.loadConfig();
        WarpConfig.loadConfig();

        Bukkit.getPluginManager().registerEvents(this, this);

        // Every 100 ticks: mark idle players as AFK and drop offline players from tracking
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Offline players are collected first and removed after the loop, because removing
            // from times while iterating its entry set would throw
            // ConcurrentModificationException.
            ArrayList<Player> offlinePlayers = new ArrayList<>();
            for (Map.Entry<Player, Long> entry : times.entrySet()) {
                if (!entry.getKey().isOnline()) {
                    offlinePlayers.add(entry.getKey());
                } else {
                    // Milliseconds to minutes, matching afk.time: 150000 ms idle gives 2.5, which
                    // meets an afk.time of 2.
                    double time = (System.currentTimeMillis() - entry.getValue()) / 60000D;
                    if (time >= getConfig().getDouble("afk.time")) {
                        Player player = entry.getKey();

                        // The list-name tag is the only AFK marker, so skipping tagged players
                        // keeps the broadcast and the totalPlayers decrement to once per idle
                        // spell.
                        if (player.getPlayerListName().contains("[AFK]")) continue;

                        player.setPlayerListName("[AFK] " + player.getName());

                        // The timestamp uses the server's local clock and time zone.
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MM/dd HH:mm");
                        LocalDateTime now = LocalDateTime.now();
                        Bukkit.broadcastMessage(prefix + ChatColor.GOLD + player.getName() + " is now AFK as of " + dtf.format(now) + "!");

                        // Paired with the increment in onPlayerMove when the tag is cleared.
                        if (getConfig().getBoolean("sleep.ignoreafk")) {
                            totalPlayers--;
                        }
                    }
                }
            }
            for (Player offlinePlayer : offlinePlayers) {
                times.remove(offlinePlayer);
            }
        }, 0, 100);
    }

    @Override
    public void onDisable() {
        getLogger().info(ChatColor.GOLD + "======================");
        getLogger().info(ChatColor.GOLD + "+" + ChatColor.DARK_RED + "   [Vanilla+] Disabled   " + ChatColor.GOLD + "+");
        getLogger().info(ChatColor.GOLD + "======================");
    }

    /**
     * Every path returns true, either directly or through the final return, so Bukkit never falls
     * back to printing a usage message.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The console is no player: it may only reload the config or ask for the version.
        Player player = sender instanceof Player ? (Player) sender : null;
        // Branches other than these two dereference player, so a non-player sender is stopped
        // here.
        if (player == null && !cmd.getName().equalsIgnoreCase("vpreload") && !cmd.getName().equalsIgnoreCase("vpversion")) {
            sender.sendMessage(prefix + ChatColor.DARK_RED + "Only a player can use this command!");
            return true;
        }
        if (cmd.getName().equalsIgnoreCase("tpa")) {
            if (!getConfig().getBoolean("allow.tpa")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/tpa is not allowed on the server!");
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/tpa <player>");
                return true;
            }

            // Looks up an online player by name; the result is null when none is found.
            Player target = player.getServer().getPlayer(args[0]);

            if (target == null) {
                sender.sendMessage(prefix + ChatColor.DARK_RED + "This player is not online!");
                return true;
            }

            // The request is stored against the player being asked, because that player is the one
            // who later runs /tpaccept or /tpdeny.
            tpa.put(target, player);

            target.sendMessage(prefix + ChatColor.GOLD + player.getName() + " has requested to teleport to you!");

            TextComponent acceptMessage = new TextComponent(prefix + ChatColor.GOLD + "Teleport request sent by: " + player.getName() + " click here to " + ChatColor.GREEN + ChatColor.BOLD + "accept!");
            // RUN_COMMAND makes the client send /tpaccept as the target when the line is clicked.
            acceptMessage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"));
            // setText replaces the text given to the constructor, so the target sees only this
            // line.
            acceptMessage.setText(prefix + ChatColor.GREEN + "Click here to accept the teleport");
            target.spigot().sendMessage(acceptMessage);

            TextComponent denyMessage = new TextComponent(prefix + "\n" + prefix + ChatColor.GOLD + "Click here to: " + ChatColor.DARK_RED + ChatColor.BOLD + "deny!");
            denyMessage.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny"));
            // As with the accept line, this text replaces the constructor's.
            denyMessage.setText(prefix + ChatColor.DARK_RED + "Click here to deny the teleport");
            target.spigot().sendMessage(denyMessage);

            player.sendMessage(prefix + ChatColor.GOLD + "You have sent a teleport request to: " + target.getName());
            return true;
        } else if (cmd.getName().equalsIgnoreCase("tpaccept")) {
            if (!getConfig().getBoolean("allow.tpa")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/tpa is not allowed on the server!");
                return true;
            }
            // Here player is the one who was asked, so the lookup returns the requester, held in a
            // variable named target.
            Player target = tpa.get(player);
            if (target == null) {
                sender.sendMessage(prefix + ChatColor.DARK_RED + "This player is not online!");
                return true;
            }

            // The requester's position is saved so the requester can /back after arriving.
            Location from = target.getLocation();
            UUID targetUUID = target.getUniqueId();
            lastLoc.put(targetUUID, from);

            // Moves the requester to the accepting player.
            target.teleport(player);
            player.sendMessage(prefix + ChatColor.GOLD + "Teleportation has been" + ChatColor.GREEN + ChatColor.BOLD + " accepted.");
            // Stores null rather than removing the key; get returns null either way, so a second
            // /tpaccept reports the player as not online.
            tpa.put(player, null);
            return true;
        } else if (label.equalsIgnoreCase("tpdeny")) {
            if (!getConfig().getBoolean("allow.tpa")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/tpa is not allowed on the server!");
                return true;
            }
            Player target = tpa.get(player);
            if (target == null) {
                sender.sendMessage(prefix + ChatColor.DARK_RED + "This player is not online!");
                return true;
            }
            // Only the denying player is told; the requester gets no message.
            player.sendMessage(prefix + ChatColor.GOLD + "Teleportation has been" + ChatColor.DARK_RED + ChatColor.BOLD + " denied.");
            tpa.put(player, null);
            return true;
        } else if (cmd.getName().equalsIgnoreCase("back")) {

            if (!getConfig().getBoolean("allow.back")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/back is not allowed on the server!");
                return true;
            }

            UUID playerUUID = player.getUniqueId();
            if (lastLoc.containsKey(playerUUID)) {
                Location to = lastLoc.get(playerUUID);
                // Passes COMMAND as the teleport cause, unlike the other teleports here, which use
                // the default cause.
                player.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                player.sendMessage(prefix + ChatColor.GOLD + "You have been teleported to your previous location.");
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "No previous destination found!");
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("setspawn")) {

            if (!getConfig().getBoolean("allow.spawn")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/setspawn is not allowed on the server!");
                return true;
            }

            if (player.isOp()) {
                // Stores the world name and coordinates as separate keys; yaw and pitch are not
                // kept.
                getConfig().set("spawn.world", player.getLocation().getWorld().getName());
                getConfig().set("spawn.x", player.getLocation().getX());
                getConfig().set("spawn.y", player.getLocation().getY());
                getConfig().set("spawn.z", player.getLocation().getZ());
                // Written to disk at once so the spawn survives a restart.
                saveConfig();
                // Coordinates are cast to int for display, so an X of -12.7 shows as -12.
                player.sendMessage(prefix + ChatColor.GOLD + "The new spawn point has been set at [" + ChatColor.GREEN + "X:" + (int) player.getLocation().getX() + " Y: " + (int) player.getLocation().getY() + " Z: " + (int) player.getLocation().getZ() + ChatColor.GOLD + "]");
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("spawn")) {

            if (!getConfig().getBoolean("allow.spawn")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/spawn is not allowed on the server!");
                return true;
            }

            if (getConfig().getConfigurationSection("spawn.") == null) {
                sender.sendMessage(prefix + ChatColor.DARK_RED + "The spawn has not been set.");
                return true;
            }

            // Rebuilds the location from the four keys /setspawn wrote.
            World w = getServer().getWorld(getConfig().getString("spawn.world"));
            double x = getConfig().getDouble("spawn.x");
            double y = getConfig().getDouble("spawn.y");
            double z = getConfig().getDouble("spawn.z");
            Location from = player.getLocation();
            UUID playerUUID = player.getUniqueId();
            // The current spot is recorded before the teleport so /back returns here.
            lastLoc.put(playerUUID, from);
            player.teleport(new Location(w, x, y, z));
            player.sendMessage(prefix + ChatColor.GREEN + "You have been teleported to the spawn.");

        } else if (cmd.getName().equalsIgnoreCase("home")) {
            if (!getConfig().getBoolean("allow.home")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/home is not allowed on the server!");
                return true;
            }
            if (args.length == 0)
                player.sendMessage(prefix + ChatColor.GOLD + "/home <name>");
            else {
                try {
                    // Homes sit under the sender's name and then the home name, so player p1's
                    // home base is read from p1.base.
                    Location home = HomeConfig.cfg.getLocation(sender.getName() + "." + args[0]);
                    Location from = player.getLocation();
                    UUID playerUUID = player.getUniqueId();
                    lastLoc.put(playerUUID, from);
                    // Failures in this block become messages: a NullPointerException gets the
                    // no-homes text, any other exception the unknown-name text.
                    player.teleport(home);
                    player.sendMessage(prefix + ChatColor.GOLD + "You have been teleported to your home!");
                } catch (NullPointerException np) {
                    sender.sendMessage(prefix + ChatColor.GOLD + "You don't have any homes set!");
                } catch (Exception ex) {
                    sender.sendMessage(prefix + ChatColor.GOLD + "You don't have a home with that name!");
                }
            }
        } else if (cmd.getName().equalsIgnoreCase("homes")) {

            if (!getConfig().getBoolean("allow.home")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/homes is not allowed on the server!");
                return true;
            }

            sender.sendMessage(prefix + ChatColor.GOLD + ChatColor.BOLD + "Homes List:");
            String msg = "";

            // Lists the keys one level below the player's name. Each key is followed by ", ", so
            // homes a and b print "a, b, ".
            // A player who never set a home has no section, and gets an empty list.
            ConfigurationSection homes = HomeConfig.cfg.getConfigurationSection(sender.getName());
            // Set.of() gives an immutable empty set, so the loop below prints nothing.
            Set<String> keys = homes == null ? Set.of() : homes.getKeys(false);
            for (String key : keys) {
                msg += key + ", ";
            }
            sender.sendMessage(prefix + ChatColor.GOLD + msg);
        } else if (cmd.getName().equalsIgnoreCase("sethome")) {

            if (!getConfig().getBoolean("allow.home")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/sethome is not allowed on the server!");
                return true;
            }

            if (args.length == 0)
                sender.sendMessage(prefix + ChatColor.GOLD + "/sethome <name>");
            else {
                // The whole Location is stored, so yaw and pitch come back on /home; setting an
                // existing name overwrites it.
                HomeConfig.cfg.set(sender.getName() + "." + args[0], player.getLocation());
                // Saved immediately so the home persists across restarts.
                HomeConfig.saveConfig();
                sender.sendMessage(prefix + ChatColor.GOLD + "Home has been set!");
            }
        } else if (cmd.getName().equalsIgnoreCase("delhome")) {

            if (!getConfig().getBoolean("allow.home")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/delhome is not allowed on the server!");
                return true;
            }

            if (args.length == 0)
                sender.sendMessage(prefix + ChatColor.GOLD + "/delhome <name>");
            else {
                // get returns null for an absent path, which is how a missing home is told apart.
                Object home = HomeConfig.cfg.get(sender.getName() + "." + args[0]);
                if (home == null) {
                    sender.sendMessage(prefix + ChatColor.GOLD + "This home does not exist!");
                } else {
                    // Setting a path to null removes that key from the configuration.
                    HomeConfig.cfg.set(sender.getName() + "." + args[0], null);
                    HomeConfig.saveConfig();
                    sender.sendMessage(prefix + ChatColor.GOLD + args[0] + " has been deleted!");
                }
            }
        } else if (cmd.getName().equalsIgnoreCase("warp")) {
            if (!getConfig().getBoolean("allow.warp")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/warp is not allowed on the server!");
                return true;
            }
            if (args.length == 0)
                player.sendMessage(prefix + ChatColor.GOLD + "/warp <name>");
            else {
                try {
                    // Warps are shared: any player may use a warp that an operator set.
                    Location warp = WarpConfig.cfg.getLocation(args[0]);
                    Location from = player.getLocation();
                    UUID playerUUID = player.getUniqueId();
                    lastLoc.put(playerUUID, from);
                    // Failures are mapped to messages in the same way as in /home.
                    player.teleport(warp);
                    player.sendMessage(prefix + ChatColor.GOLD + "You have been teleported!");
                } catch (NullPointerException np) {
                    sender.sendMessage(prefix + ChatColor.GOLD + "There are no current warps!");
                } catch (Exception ex) {
                    sender.sendMessage(prefix + ChatColor.GOLD + "You don't have a warp with that name!");
                }

            }
        } else if (cmd.getName().equalsIgnoreCase("warps")) {
            if (!getConfig().getBoolean("allow.warp")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/warps is not allowed on the server!");
                return true;
            }
            sender.sendMessage(prefix + ChatColor.GOLD + ChatColor.BOLD + "Warp List:");
            String msg = "";

            // With false, getKeys returns only top-level keys, each one a warp name.
            Set<String> keys = WarpConfig.cfg.getKeys(false);
            for (String key : keys) {
                msg += key + ", ";
            }
            sender.sendMessage(prefix + ChatColor.GOLD + msg);
        } else if (cmd.getName().equalsIgnoreCase("setwarp")) {
            if (!getConfig().getBoolean("allow.warp")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/setwarp is not allowed on the server!");
                return true;
            }
            // Operators only; /warp itself has no such check.
            if (player.isOp()) {
                if (args.length == 0)
                    sender.sendMessage(prefix + ChatColor.GOLD + "/setwarp <name>");
                else {
                    // Stored under the warp's name alone, the same layout that /warp and /warps
                    // read.
                    WarpConfig.cfg.set(args[0], player.getLocation());
                    WarpConfig.saveConfig();
                    sender.sendMessage(prefix + ChatColor.GOLD + "Warp has been set!");
                }
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }

        } else if (cmd.getName().equalsIgnoreCase("delwarp")) {
            if (!getConfig().getBoolean("allow.warp")) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/delwarp is not allowed on the server!");
                return true;
            }
            if (player.isOp()) {
                if (args.length == 0)
                    sender.sendMessage(prefix + ChatColor.GOLD + "/delwarp <name>");
                else {
                    // A null result means no warp with that name exists.
                    Object warp = WarpConfig.cfg.get(args[0]);
                    if (warp == null) {
                        sender.sendMessage(prefix + ChatColor.GOLD + "This warp does not exist!");
                    } else {
                        // Setting the key to null removes the warp before saving.
                        WarpConfig.cfg.set(args[0], null);
                        WarpConfig.saveConfig();
                        sender.sendMessage(prefix + ChatColor.GOLD + args[0] + " has been deleted!");
                    }
                }
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }

        } else if (cmd.getName().equalsIgnoreCase("day")) {
            if (player.isOp()) {
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "Time has been set to day...");
                // The literal 00000 is just 0, the first tick of the day; only the operator's
                // current world changes.
                player.getWorld().setTime(00000);
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }
        } else if (cmd.getName().equalsIgnoreCase("night")) {
            if (player.isOp()) {
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "Time has been set to night...");
                // 13000 ticks is early night in the day cycle, again only in the operator's world.
                player.getWorld().setTime(13000);
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }

        } else if (cmd.getName().equalsIgnoreCase("msg")) {
            // Needs a target name plus at least one word of text.
            if (args.length < 2) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/msg <player> <message>");
            } else {
                Player target = Bukkit.getServer().getPlayer(args[0]);
                if(target == null){
                    sender.sendMessage(prefix + ChatColor.GOLD + "This player does not exist!");
                } else {
                    StringBuilder msgBuilder = new StringBuilder();
                    // Joins the words after the name, each followed by a space: args bob, hi,
                    // there give "hi there ".
                    for (int i = 1; i < args.length; i++) {
                        msgBuilder.append(args[i]).append(" ");
                    }
                    // Sender and target see the same line, showing sender ➤ target.
                    player.sendMessage(ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + player.getName() + " ➤ " + target.getName() + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY + msgBuilder);
                    target.sendMessage(ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + player.getName() + " ➤ " + target.getName() + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY + msgBuilder);
                    // Both ends are recorded, so each can /reply to the other until the next /msg.
                    lastMsg.put(player, target);
                    lastMsg.put(target, player);
                }
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("reply")) {
            if (args.length < 1) {
                sender.sendMessage(prefix + ChatColor.GOLD + "/r <message>");
            } else {
                // Uses the partner saved by the last /msg in either direction.
                Player target = lastMsg.get(player);
                if(target == null){
                    sender.sendMessage(prefix + ChatColor.GOLD + "You have nobody to reply to!");
                } else {
                    StringBuilder msgBuilder = new StringBuilder();
                    // Starts at 0 because /reply takes no target argument.
                    for (int i = 0; i < args.length; i++) {
                        msgBuilder.append(args[i]).append(" ");
                    }
                    player.sendMessage(ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + player.getName() + " ➤ " + target.getName() + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY + msgBuilder);
                    // /reply does not update lastMsg, so the pairing from the last /msg stays in
                    // place.
                    target.sendMessage(ChatColor.DARK_GRAY + "[" + ChatColor.WHITE + player.getName() + " ➤ " + target.getName() + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY + msgBuilder);
                }
            }
            return true;
        } else if(cmd.getName().equalsIgnoreCase("vpversion")){
            sender.sendMessage(prefix + ChatColor.GOLD + " v" + version);
        } else if(cmd.getName().equalsIgnoreCase("vpreload")){
            if(sender.isOp()){
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "Reloading config...");
                // Rereads config.yml, so allow.*, afk, sleep and message settings take their new
                // values on their next read; homes and warps are not reloaded here.
                reloadConfig();
            } else {
                player.sendMessage(prefix + ChatColor.GOLD + "You must be a server operator to use this command!");
            }
        }
        else {
            // Reached for any command name not matched above.
            player.sendMessage(prefix + ChatColor.GOLD + "Error... please contact the developer!");
        }
        // Branches without a return of their own end here; true tells Bukkit the command was
        // handled.
        return true;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();

        float yawDif = Math.abs(e.getFrom().getYaw() - e.getTo().getYaw());
        float pitchDif = Math.abs(e.getFrom().getPitch() - e.getTo().getPitch());

        // Only yaw or pitch changes refresh the idle clock; walking without turning leaves it
        // running.
        if (yawDif != 0 || pitchDif != 0) {
            times.remove(player);
            times.put(player, System.currentTimeMillis());
        }

        // Runs on every move event, position-only moves included, so any movement clears the AFK
        // tag.
        if (player.getPlayerListName().contains("[AFK]")) {
            player.setPlayerListName(player.getName());
            Bukkit.broadcastMessage(prefix + ChatColor.GOLD + player.getName() + " is no longer AFK!");

            if(getConfig().getBoolean("sleep.ignoreafk")){
                // Undoes the decrement the AFK timer made when this player was tagged.
                totalPlayers++;
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Seeds the idle clock so a player who never looks around still turns AFK after afk.time.
        times.put(e.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent e) {
        Player p = e.getPlayer();

        // Only a successful bed entry is counted; any other result just tells the player.
        if (e.getBedEnterResult().equals(PlayerBedEnterEvent.BedEnterResult.OK)) {

            playersSleeping++;
            Bukkit.broadcastMessage(prefix + ChatColor.GOLD + " [" + (int) playersSleeping + "/" + (int) totalPlayers + "] are now sleeping.");

            // sleep.percentage is a fraction: 2 sleepers of 4 with 0.5 gives 0.5, which meets the
            // bar and skips to day.
            if ((playersSleeping / totalPlayers) >= getConfig().getDouble("sleep.percentage")) {
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "Setting world to day...");
                // Changes only the sleeper's world, setting time to 0 and clearing rain and
                // thunder.
                p.getLocation().getWorld().setTime(0);
                p.getLocation().getWorld().setStorm(false);
                p.getLocation().getWorld().setThundering(false);
            } else {
                // Remaining need is ceil(total × percentage) minus sleepers: 5 players at 0.5
                // gives ceil(2.5) = 3, so with 1 asleep it prints 2.
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + " " + (int) (Math.ceil(totalPlayers * getConfig().getDouble("sleep.percentage")) - playersSleeping) + " more player(s) needed to become day!");
            }

        } else {
            p.sendMessage(prefix + ChatColor.GOLD + "You can not sleep right now!");
        }
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent e) {
        // Decrements on every bed leave with no check, pairing with the increment in onBedEnter.
        playersSleeping--;
    }

    /**
     * A second handler for PlayerJoinEvent besides onJoin; both run on each join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        String joinMessage = getConfig().getString("join");
        // Every & becomes §, so a template "&aWelcome {player}" shows as "§aWelcome p1" for player
        // p1.
        joinMessage = joinMessage.replaceAll("&", "§");
        joinMessage = joinMessage.replace("{player}", e.getPlayer().getName());
        e.setJoinMessage(joinMessage);
        // Recounting from the online list leaves AFK players out again, as the idle timer did.
        totalPlayers = Bukkit.getServer().getOnlinePlayers().size();
        if (getConfig().getBoolean("sleep.ignoreafk"))
            totalPlayers -= Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getPlayerListName().contains("[AFK]")).count();
        // Only an operator's join triggers the update check, but the notice is broadcast to
        // everyone.
        if(e.getPlayer().isOp()){
            if (version < getLatestVersion()) {
                Bukkit.broadcastMessage(prefix + ChatColor.GOLD + "There is a new update available! " + "You are currently running on v" + version + ". The latest version is v" + getLatestVersion());
                Bukkit.broadcastMessage("Download: https://www.spigotmc.org/resources/vanillaplus.98059/");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        String leaveMessage = getConfig().getString("leave");
        // Same & and {player} substitution as the join template.
        leaveMessage = leaveMessage.replaceAll("&", "§");
        leaveMessage = leaveMessage.replace("{player}", e.getPlayer().getName());
        e.setQuitMessage(leaveMessage);
        // The leaving player is still online while this event runs.
        totalPlayers = Bukkit.getServer().getOnlinePlayers().size() - 1;
        if (getConfig().getBoolean("sleep.ignoreafk"))
            totalPlayers -= Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p != e.getPlayer() && p.getPlayerListName().contains("[AFK]")).count();
        if (e.getPlayer().getPlayerListName().contains("[AFK]")) {
            e.getPlayer().setPlayerListName(e.getPlayer().getName());
        }
    }

    @EventHandler
    void onPlayerDeath(PlayerDeathEvent e) {
        // The death location is saved so /back can return there after respawn.
        Player player = e.getEntity();
        Location from = player.getLocation();
        UUID playerUUID = player.getUniqueId();
        lastLoc.put(playerUUID, from);
    }

    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent e) {
        // Turns & colour codes in the typed message into § codes, so players can colour their
        // chat.
        e.setMessage(ChatColor.translateAlternateColorCodes('&', e.getMessage()));
        // The chat template becomes the event's format string: "&7{player}: {message}" yields
        // "§7p1: %2$s" for player p1.
        String format = getConfig().getString("chat");
        format = format.replaceAll("&", "§");
        format = format.replace("{player}", e.getPlayer().getName());
        // The message is passed as a format argument so '%' in chat is not parsed as a format specifier
        format = format.replace("{message}", "%2$s");
        e.setFormat(format);

    }

    /**
     * Reads the first line of the public update service's reply and parses it as a double. Any
     * exception, network or parse, is printed and the method falls back to 1.0.
     */
    public double getLatestVersion() {

        try (InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=98059").openStream();
             Scanner scanner = new Scanner(inputStream)) {
            return Double.parseDouble(scanner.nextLine());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback 1.0 is below version, so a failed check never announces an update.
        return 1.0;
    }
}
