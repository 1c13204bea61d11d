// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration; paths are dotted ("engine.mode").
 */
public interface ConfigurationSection {

    boolean getBoolean(String path, boolean def);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    Set<String> getKeys(boolean deep);
}
