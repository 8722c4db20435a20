/*
 * Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, reading and writing YAML
 * through SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A non-map top level is silently ignored; Bukkit logs an error.
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> values) {
                config.fill(values);
            }
        } catch (NoSuchFileException ignored) {
            // As in Paper, a missing file gives an empty configuration without an error.
        } catch (IOException | YAMLException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Drops the file's comments, which Paper's keeps.
        return new Yaml(options).dump(toPlainMap(this));
    }

    private static Map<String, Object> toPlainMap(MemorySection section) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            plain.put(key, value instanceof MemorySection child ? toPlainMap(child) : value);
        }
        return plain;
    }
}
