/*
 * Stand-in for Paper's org.bukkit.configuration.MemorySection: values under dotted paths, kept
 * in insertion order. Only maps read from a file or passed to createSection become sections; set
 * stores a value as given and set(path, null) removes it.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit's, it has no defaults for get to fall back on, and the path separator is always
 * '.' rather than set by options.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection section
                ? section.get(path.substring(dot + 1))
                : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        MemorySection section;
        if (map.get(key) instanceof MemorySection existing) {
            section = existing;
        } else if (value == null) {
            return;
        } else {
            section = new MemorySection();
            map.put(key, section);
        }
        section.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = new MemorySection();
        section.fill(values);
        set(path, section);
        return section;
    }

    /**
     * Copies values in, turning nested maps into sections, as loading a file does.
     */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> nested) {
                createSection(entry.getKey().toString(), nested);
            } else {
                set(entry.getKey().toString(), entry.getValue());
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }
}
