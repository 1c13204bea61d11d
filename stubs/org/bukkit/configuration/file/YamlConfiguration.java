// Stand-in for the Bukkit server API (no registry here serves it); parses with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A configuration read from YAML.
 */
public class YamlConfiguration extends FileConfiguration {

    YamlConfiguration(Map<?, ?> values) {
        super(stringKeys(values));
    }

    /** Reads a YAML file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        Object root = null;
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                root = new Yaml().load(reader);
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return new YamlConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
    }
}
