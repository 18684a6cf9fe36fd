/*
 * Runs the plug-in end to end. Each test launches a separate JVM with org.bukkit.Server as its
 * main class, in a folder of its own, feeds it scripted lines on standard input ending with stop,
 * then checks everything it printed and the files it left behind. start opens the process and its
 * two streams, type writes lines, and readUntil collects output. run chains these for a whole
 * session, while a test that edits files mid-session calls them one at a time. configure writes
 * config.yml and must come before start so that the file is in place when the server starts.
 */
package me.agra.vanillaplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Each test types player actions into the stand-in server, started as its main is, in a new folder under target/. */
@Timeout(60)
class VanillaPlusTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a fresh
     * folder. A second run in the same test reuses it, which is how the restart tests find saved
     * homes and warps.
     */
    private final Path dir;
    private PrintWriter typing;
    private BufferedReader printed;

    VanillaPlusTest() throws IOException {
        // The folder is created under target/servers, which is made if absent, with a random name
        // beginning "server", so repeated runs never share files.
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "servers")), "server");
    }

    private void start() throws IOException {
        // The child uses the same Java installation that runs the tests.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // Extra JVM options come from the "offline" system property, split on single spaces. The
        // property must be set: getProperty gives null otherwise, and split then throws
        // NullPointerException.
        command.addAll(List.of(System.getProperty("offline").split(" ")));
        // Reusing the test classpath lets the plug-in, the org.bukkit classes and plugin.yml
        // resolve in the child exactly as they do here.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.bukkit.Server"));
        // With dir as the working folder, the plug-in's relative paths land inside dir. Merging
        // stderr into stdout puts stack traces into the text that readUntil returns, which the
        // update-check test counts.
        Process server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Autoflush sends each typed line at once. UTF-8 on both streams lets characters such as §
        // and ➤ compare exactly with the expected strings.
        typing = new PrintWriter(server.getOutputStream(), true, StandardCharsets.UTF_8);
        printed = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
    }

    private void type(String... lines) {
        for (String line : lines) typing.println(line);
    }

    /** What the server printed up to the first line holding text, or up to its end when text is null. */
    private String readUntil(String text) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line = printed.readLine(); line != null; line = printed.readLine()) {
            out.append(line).append('\n');
            // When text is given, reading stops right after the matching line, and later output
            // stays unread for the next call. A null text never matches, so reading runs until the
            // server exits and closes its output.
            if (text != null && line.contains(text)) break;
        }
        return out.toString();
    }

    /**
     * Sends every line and then stop, and returns all output up to the process's end, including
     * what is printed while the plug-in is being disabled.
     */
    private String run(String... lines) throws IOException {
        start();
        type(lines);
        type("stop");
        return readUntil(null);
    }

    private Path config() {
        return dir.resolve("plugins/VanillaPlus/config.yml");
    }

    /** Writes the bundled config.yml, with each match of regex replaced, before the server starts. */
    private void configure(String regex, String replacement) throws IOException {
        // The plugins folder may not exist yet, because the server has not run in dir.
        Files.createDirectories(config().getParent());
        // The template is config.yml from the test classpath, and replaceAll treats regex as a
        // pattern and $1 as its first group. For example, "(tpa|back|spawn|home|warp): true" with
        // "$1: false" turns "home: true" into "home: false".
        Files.writeString(config(), new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8).replaceAll(regex, replacement));
    }

    private static int count(String out, String text) {
        // With limit -1, split keeps trailing empty pieces, so the pieces minus one is the number
        // of non-overlapping matches. For example, "a-b-" split on "-" gives a, b and an empty
        // piece: 3 − 1 = 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void startsAnswersAndStops() throws IOException {
        // The word op after a join name makes that player an operator.
        String out = run("join Alice op", "Alice /vpversion");
        // Compares one fixed line that the plug-in logs under its name, character for character,
        // including its backslashes.
        assertTrue(out.contains("[INFO] [VanillaPlus]     \\_/ \\__,_|_| |_|_|_|_|\\__,_| |_|"));
        assertTrue(out.contains("You are currently running on v1.07"));
        // A player's messages print as [name] followed by the text. Using VanillaPlus.prefix keeps
        // these checks independent of the prefix's value.
        assertTrue(out.contains("[Alice] " + VanillaPlus.prefix + "§6 v1.07"));
        assertTrue(out.contains("[Vanilla+] Disabled"));
        // All three files must exist in the server folder once the session has ended.
        assertTrue(Files.exists(config()));
        assertTrue(Files.exists(dir.resolve("plugins/VanillaPlus/homes.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/VanillaPlus/warps.yml")));
    }

    @Test
    void teleportRequestIsAcceptedOrDenied() throws IOException {
        // Every player joins at 0 64 0, so Bob moves first to make a teleport to him visible as 5
        // 64 5. Each accept or deny is typed twice, and the second finds no request left.
        String out = run("join Alice", "join Bob", "Bob move 5 64 5", "Alice /tpa Bob", "Bob /tpaccept", "Bob /tpaccept",
                "Alice /tpa Bob", "Bob /tpdeny", "Bob /tpdeny");
        assertTrue(out.contains("[Bob] " + VanillaPlus.prefix + "§6Alice has requested to teleport to you!"));
        assertTrue(out.contains("Click here to accept the teleport (click: /tpaccept)"));
        assertTrue(out.contains("Click here to deny the teleport (click: /tpdeny)"));
        assertTrue(out.contains("[Alice] " + VanillaPlus.prefix + "§6You have sent a teleport request to: Bob"));
        assertTrue(out.contains("Alice teleported to world 5.0 64.0 5.0\n[Bob] " + VanillaPlus.prefix + "§6Teleportation has been§a§l accepted.\n[Bob] "
                + VanillaPlus.prefix + "§4This player is not online!"));
        assertTrue(out.contains("denied.\n[Bob] " + VanillaPlus.prefix + "§4This player is not online!"));
        // Only the first accept may move anyone; the deny and the repeated answers must not.
        assertEquals(1, count(out, "teleported to"));
    }

    @Test
    void backReturnsToWhereThePlayerDied() throws IOException {
        // The first /back comes before any death and has nothing to return to. Alice dies at 10 64
        // 10 and moves away, and both later /back calls still go to 10 64 10, so the spot is kept
        // after use.
        String out = run("join Alice", "Alice /back", "Alice move 10 64 10", "Alice die", "Alice move 0 64 0", "Alice /back", "Alice /back");
        assertTrue(out.contains("No previous destination found!"));
        assertEquals(2, count(out, "Alice teleported to world 10.0 64.0 10.0\n"));
    }

    @Test
    void spawnIsSetByAnOperator() throws IOException {
        // Bob's first /spawn comes before any spawn is set; operator Alice then sets it at 3 70 4.
        String out = run("join Alice op", "join Bob", "Bob /spawn", "Alice move 3 70 4", "Alice /setspawn", "Bob /spawn", "Bob /back");
        assertTrue(out.contains("[Bob] " + VanillaPlus.prefix + "§4The spawn has not been set."));
        assertTrue(out.contains("The new spawn point has been set at [§aX:3 Y: 70 Z: 4§6]"));
        assertTrue(out.contains("Bob teleported to world 3.0 70.0 4.0\n[Bob] " + VanillaPlus.prefix + "§aYou have been teleported to the spawn."));
        // Bob's /back after /spawn takes him to 0 64 0, where he joined, so a spawn teleport also
        // records a spot for /back.
        assertTrue(out.contains("Bob teleported to world 0.0 64.0 0.0"));
        // The spawn is stored in config.yml rather than in a file of its own.
        assertTrue(Files.readString(config()).contains("spawn:"));
    }

    @Test
    void homesAreKeptOverARestart() throws IOException {
        String out = run("join Alice", "join Bob", "Bob /homes", "Alice move 1 2 3", "Alice /sethome a", "Alice move 4 5 6", "Alice /sethome b", "Alice /homes", "Alice /delhome b");
        // Bob has no homes, so nothing follows the header.
        assertTrue(out.contains("Homes List:\n[Bob] " + VanillaPlus.prefix + "§6\n"));
        // Names are listed in the order they were set, each followed by ", ".
        assertTrue(out.contains("§6a, b, \n"));
        assertTrue(out.contains("b has been deleted!"));
        // This second run in the same folder acts as a restart. Only home a remains and it still
        // leads to 1 2 3, so both the save and the deletion of b survived.
        out = run("join Alice", "Alice /homes", "Alice /home a", "Alice /home b");
        assertTrue(out.contains("§6a, \n"));
        assertTrue(out.contains("Alice teleported to world 1.0 2.0 3.0\n[Alice] " + VanillaPlus.prefix + "§6You have been teleported to your home!"));
        assertTrue(out.contains("You don't have a home with that name!"));
    }

    @Test
    void warpsAreKeptOverARestart() throws IOException {
        // Both warps are set at the same spot, 7 8 9.
        String out = run("join Alice op", "Alice move 7 8 9", "Alice /setwarp w1", "Alice /setwarp w2", "Alice /warps");
        assertTrue(out.contains("Warp has been set!"));
        assertTrue(out.contains("§6w1, w2, \n"));
        // Bob, who is not an operator, may list and use warps. After w1 is deleted, the second
        // /warp w1 and the second /delwarp w1 each produce one of the two refusals checked below.
        out = run("join Alice op", "join Bob", "Bob /warps", "Bob /warp w2", "Alice /warp w1", "Alice /delwarp w1", "Alice /warp w1", "Alice /delwarp w1", "Alice /warps");
        assertTrue(out.contains("[Bob] " + VanillaPlus.prefix + "§6w1, w2, \n"));
        assertTrue(out.contains("Bob teleported to world 7.0 8.0 9.0"));
        assertTrue(out.contains("Alice teleported to world 7.0 8.0 9.0\n[Alice] " + VanillaPlus.prefix + "§6You have been teleported!"));
        assertTrue(out.contains("w1 has been deleted!"));
        assertTrue(out.contains("You don't have a warp with that name!"));
        assertTrue(out.contains("This warp does not exist!"));
        assertTrue(out.contains("§6w2, \n"));
    }

    @Test
    void operatorSetsDayAndNight() throws IOException {
        String out = run("join Alice op", "Alice /day", "Alice /night");
        // Each broadcast must be followed directly by the world's time change, printed by World: 0
        // for /day.
        assertTrue(out.contains("[broadcast] " + VanillaPlus.prefix + "§6Time has been set to day...\nWorld world: time set to 0\n"));
        // The value printed for /night is 13000.
        assertTrue(out.contains("[broadcast] " + VanillaPlus.prefix + "§6Time has been set to night...\nWorld world: time set to 13000\n"));
    }

    @Test
    void privateMessageAndReply() throws IOException {
        String out = run("join Alice", "join Bob", "join Carl", "Alice /msg Bob hello there", "Alice /reply again", "Alice /r once more", "Carl /r hi");
        for (String message : new String[] {"hello there ", "again ", "once more "}) {
            // Sender and receiver each print the same line, and the message keeps a space after
            // its last word.
            assertTrue(out.contains("[Alice] §8[§fAlice ➤ Bob§8] §7" + message + "\n[Bob] §8[§fAlice ➤ Bob§8] §7" + message + "\n"));
        }
        // Carl has had no messages, so his reply is refused. Both /reply and /r reach Alice's last
        // partner, Bob.
        assertTrue(out.contains("[Carl] " + VanillaPlus.prefix + "§6You have nobody to reply to!"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws IOException {
        start();
        type("join Alice op", "Alice /vpversion");
        // Reading up to Alice's first message ensures that config.yml exists before the test edits
        // it.
        readUntil("[Alice]");
        // Turns tpa off on disk only, so the running server keeps the old value until /vpreload.
        Files.writeString(config(), Files.readString(config()).replace("tpa: true", "tpa: false"));
        // Bob never joins, so the first /tpa gets "not online". After reload the same command is
        // refused, and the bare /vpreload and /tpa lines come from the console.
        type("Alice /tpa Bob", "Alice /vpreload", "Alice /tpa Bob", "/vpreload", "/tpa Bob", "stop");
        String out = readUntil(null);
        assertTrue(out.contains("This player is not online!\n[broadcast] " + VanillaPlus.prefix + "§6Reloading config...\n[Alice] "
                + VanillaPlus.prefix + "§6/tpa is not allowed on the server!"));
        // One reload broadcast comes from Alice and one from the console.
        assertEquals(2, count(out, "Reloading config..."));
        assertTrue(out.contains("[CONSOLE] " + VanillaPlus.prefix + "§4Only a player can use this command!"));
    }

    @Test
    void idlePlayersAreMarkedAfkAndLeftOutOfTheSleepCount() throws IOException {
        // With the bundled config, 200 ticks must not mark anyone AFK.
        assertFalse(run("join Alice", "tick 200").contains("AFK"));
        // Replaces "time: 5" with "time: 0" in the folder that the next run uses.
        configure("time: 5", "time: 0");
        // After 300 ticks both players are AFK. Alice's move clears her AFK state, and her bed
        // entry counts 1 of 1 because Bob is still AFK.
        String out = run("join Alice", "join Bob", "tick 300", "Alice move 1 64 0", "Alice bed");
        assertTrue(out.contains("Alice list name: [AFK] Alice\n[broadcast] " + VanillaPlus.prefix + "§6Alice is now AFK as of "));
        // Bob is announced once, not on each of the 300 ticks.
        assertEquals(1, count(out, "Bob is now AFK"));
        assertTrue(out.contains("Alice list name: Alice\n[broadcast] " + VanillaPlus.prefix + "§6Alice is no longer AFK!"));
        assertTrue(out.contains("§6 [1/1] are now sleeping."));
    }

    @Test
    void sleepVoteMakesDay() throws IOException {
        // Bob's NOT_SAFE bed result is refused. With 3 players online, Alice alone is 1/3 and one
        // more player is needed. After she wakes and Carl quits, her second entry makes 1/2, which
        // is enough to set day and clear the weather.
        String out = run("join Alice", "join Bob", "join Carl", "Bob bed NOT_SAFE", "Alice bed", "Alice wake", "quit Carl", "Alice bed");
        assertTrue(out.contains("[Bob] " + VanillaPlus.prefix + "§6You can not sleep right now!"));
        assertTrue(out.contains("§6 [1/3] are now sleeping.\n[broadcast] " + VanillaPlus.prefix + "§6 1 more player(s) needed to become day!"));
        assertTrue(out.contains("§6 [1/2] are now sleeping.\n[broadcast] " + VanillaPlus.prefix
                + "§6Setting world to day...\nWorld world: time set to 0\nWorld world: storm false\nWorld world: thundering false\n"));
    }

    @Test
    void joinLeaveAndChatFollowTheConfig() throws IOException {
        String out = run("join Alice", "Alice say hi &cthere 100%", "quit Alice");
        assertTrue(out.contains("[broadcast] §eAlice joined the game"));
        // "&c" becomes the colour code §c, and the "%" survives even though the server builds the
        // line with String.format.
        assertTrue(out.contains("[broadcast] §7Alice§8: §fhi §cthere 100%"));
        assertTrue(out.contains("[broadcast] §eAlice left the game"));
    }

    @Test
    void updateCheckFailsQuietlyAtEnableAndWhenAnOperatorJoins() throws IOException {
        String out = run("join Alice op", "join Bob", "Bob /vpversion");
        // Exactly two ConnectException traces are expected, one at enable and one for operator
        // Alice's join; Bob's join adds none.
        assertEquals(2, count(out, "java.net.ConnectException"));
        assertFalse(out.contains("There is a new update available!"));
        assertTrue(out.contains("[Bob] " + VanillaPlus.prefix + "§6 v1.07"));
    }

    @Test
    void togglesTurnCommandsOff() throws IOException {
        // Every toggle whose key is one of these five names is switched off, and $1 keeps the key.
        configure("(tpa|back|spawn|home|warp): true", "$1: false");
        String out = run("join Alice op", "Alice /tpa Alice", "Alice /tpaccept", "Alice /tpdeny", "Alice /back", "Alice /setspawn", "Alice /spawn",
                "Alice /home a", "Alice /homes", "Alice /sethome a", "Alice /delhome a", "Alice /warp a", "Alice /warps", "Alice /setwarp a", "Alice /delwarp a");
        // /tpa, /tpaccept and /tpdeny all report as /tpa.
        assertEquals(3, count(out, "/tpa is not allowed on the server!"));
        for (String command : new String[] {"back", "setspawn", "spawn", "home", "homes", "sethome", "delhome", "warp", "warps", "setwarp", "delwarp"}) {
            assertTrue(out.contains("/" + command + " is not allowed on the server!"), command);
        }
    }

    @Test
    void refusalsUsageLinesAndUnknownNames() throws IOException {
        // Bob is not an operator, and Carl never joins.
        String out = run("join Bob", "Bob /setspawn", "Bob /setwarp a", "Bob /delwarp a", "Bob /day", "Bob /night", "Bob /vpreload",
                "Bob /tpa", "Bob /home", "Bob /sethome", "Bob /delhome", "Bob /warp", "Bob /msg Bob", "Bob /r",
                "Bob /tpa Carl", "Bob /msg Carl hi", "Bob /tpaccept", "Bob /delhome a");
        // The six operator-only commands in the script refuse Bob: setspawn, setwarp, delwarp,
        // day, night and vpreload.
        assertEquals(6, count(out, "You must be a server operator to use this command!"));
        for (String usage : new String[] {"/tpa <player>", "/home <name>", "/sethome <name>", "/delhome <name>", "/warp <name>", "/msg <player> <message>", "/r <message>"}) {
            // Each command that lacks arguments prints its usage right after the prefix.
            assertTrue(out.contains(VanillaPlus.prefix + "§6" + usage + "\n"), usage);
        }
        assertEquals(2, count(out, "This player is not online!"));
        assertTrue(out.contains("This player does not exist!"));
        assertTrue(out.contains("This home does not exist!"));
        // No line of this script may move Bob.
        assertFalse(out.contains("teleported to"));
    }
}
