/*
 * Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin's data folder, config.yml,
 * bundled resources, logger and enabled state. JavaPluginLoader sets it up.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Paper's constructor rejects instances not made by its plugin class loader; here any instance
 * works once init has run.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean isEnabled;

    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Copies a file bundled with the plugin into the data folder; an existing file is left alone
     * unless replace is set.
     */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        // No defaults are attached; Paper's also loads the bundled config.yml as defaults, so keys
        // missing from the file fall back to it.
        newConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    /**
     * Only commands that this plugin's plugin.yml declares are returned.
     */
    public PluginCommand getCommand(String name) {
        // Paper's lower-cases the name and also tries the plugin-name-prefixed form; this looks up
        // the name as given.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The flag is set before onEnable runs and cleared before onDisable runs.
     */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }
}
