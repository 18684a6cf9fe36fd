// Stand-in for the Minecraft server's API (org.bukkit): not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Its logger prints each record straight to standard output rather than through the server's own
 * logger, as Bukkit's does.
 */
public abstract class JavaPlugin {

    private Server server;
    private Logger logger;
    private File configFile;
    private FileConfiguration config;

    /** Called by the server when it loads the plug-in named name; its files live in plugins/name. */
    public final void init(Server server, String name) {
        this.server = server;
        this.configFile = new File(new File("plugins", name), "config.yml");
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Reads only the file on disk; Bukkit's reloadConfig also sets the bundled config.yml as
        // defaults, so keys absent from the file get no bundled defaults here.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.severe("Could not save " + configFile + ": " + e);
        }
    }

    /** Copies the bundled config.yml to the plug-in's folder, unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            configFile.getParentFile().mkdirs();
            Files.copy(bundled, configFile.toPath());
        } catch (IOException e) {
            logger.severe("Could not save " + configFile + ": " + e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
