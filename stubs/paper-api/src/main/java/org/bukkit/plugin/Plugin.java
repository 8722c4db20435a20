/*
 * Stand-in for Paper's org.bukkit.plugin.Plugin interface.
 */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();

    void saveResource(String resourcePath, boolean replace);
}
