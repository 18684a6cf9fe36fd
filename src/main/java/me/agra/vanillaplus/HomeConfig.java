/*
 * Holds the contents of plugins/VanillaPlus/homes.yml in one shared static configuration that
 * loadConfig rereads from disk and saveConfig writes back.
 */
package me.agra.vanillaplus;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class HomeConfig {

    public static FileConfiguration cfg = YamlConfiguration.loadConfiguration(new File("plugins/VanillaPlus/homes.yml"));

    public static void loadConfig() {
        if (!new File("plugins/VanillaPlus/homes.yml").exists())
            try {
                // A failed creation is only printed, and loading below still goes ahead.
                new File("plugins/VanillaPlus/homes.yml").createNewFile();
            } catch (IOException io) {
                io.printStackTrace();
            }
        // Replaces the shared reference, so code holding the previous cfg object keeps its old
        // data.
        cfg = YamlConfiguration.loadConfiguration(new File("plugins/VanillaPlus/homes.yml"));
    }

    public static void saveConfig() {
        try {
            // Errors are only printed, so the caller is not told of a failed save.
            cfg.save(new File("plugins/VanillaPlus/homes.yml"));
        } catch (IOException io) {
            io.printStackTrace();
        }
    }
}
