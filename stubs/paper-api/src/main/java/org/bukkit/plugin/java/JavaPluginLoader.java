/*
 * Stand-in for Paper's org.bukkit.plugin.java.JavaPluginLoader: creates a plugin's main class
 * from its class loader and enables or disables it, for the stand-in server.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server instance) {
        this.server = instance;
    }

    public JavaPlugin loadPlugin(ClassLoader classLoader, PluginDescriptionFile description, File dataFolder, Logger logger)
            throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(description.getMain(), true, classLoader)
                .asSubclass(JavaPlugin.class)
                .getDeclaredConstructor()
                .newInstance();
        plugin.init(server, description, dataFolder, classLoader, logger);
        return plugin;
    }

    /**
     * Unlike Paper's, exceptions from onEnable propagate and no enable event fires.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Likewise for onDisable and its event.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
