// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A configuration read from a file: nested maps of values, reached by dotted paths.
 */
public abstract class FileConfiguration implements ConfigurationSection {

    private final Map<String, Object> values;

    protected FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        // Falls back to 0 whenever the value is missing or not a number; Bukkit would first use a
        // value from a default configuration, which this stub does not have.
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) list.add(item.toString());
            }
        }
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // This stub returns a new copy built from the nested map, whereas Bukkit returns the live
        // section within the same configuration.
        return get(path) instanceof Map<?, ?> map ? new YamlConfiguration(map) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof Map<?, ?> map) {
                new YamlConfiguration(map).getKeys(true).forEach(k -> keys.add(e.getKey() + "." + k));
            }
        }
        return keys;
    }

    /** Copies a parsed YAML map, turning every key into a string as YAML keys may be numbers. */
    static Map<String, Object> stringKeys(Map<?, ?> raw) {
        Map<String, Object> copy = new LinkedHashMap<>();
        raw.forEach((k, v) -> copy.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return copy;
    }
}
