// Stand-in for the Minecraft server's API (org.bukkit): not the real one. Runs tasks on the ticks that the server passes.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    /** Each task with the tick it runs next and its period. */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long tick;

    /** Runs task after delay ticks (at least one), then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {tick + Math.max(1, delay), period});
    }

    /** One server tick passes. */
    public void tick() {
        tick++;
        tasks.forEach((task, next) -> {
            if (next[0] == tick) {
                next[0] += next[1];
                task.run();
            }
        });
    }
}
