/*
 * Keeps warps in one static YAML configuration, shared as cfg and stored in
 * plugins/VanillaPlus/warps.yml relative to the working folder. loadConfig creates the file when
 * it is absent and then re-reads it, and saveConfig writes cfg back. Both print I/O failures
 * instead of throwing them.
 */
package me.agra.vanillaplus;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WarpConfig {

    /**
     * This is loaded once when the class is first used, so cfg holds the file's contents before
     * loadConfig is ever called.
     */
    public static FileConfiguration cfg = YamlConfiguration.loadConfiguration(new File("plugins/VanillaPlus/warps.yml"));

    public static void loadConfig() {
        if (!new File("plugins/VanillaPlus/warps.yml").exists())
            try {
                new File("plugins/VanillaPlus/warps.yml").createNewFile();
            } catch (IOException io) {
                io.printStackTrace();
            }
        // This replaces cfg with a new object, so a reference taken before this call keeps the old
        // contents.
        cfg = YamlConfiguration.loadConfiguration(new File("plugins/VanillaPlus/warps.yml"));
    }

    public static void saveConfig() {
        try {
            cfg.save(new File("plugins/VanillaPlus/warps.yml"));
        } catch (IOException io) {
            io.printStackTrace();
        }
    }
}
