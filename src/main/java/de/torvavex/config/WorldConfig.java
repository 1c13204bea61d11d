/*
 * Holds one world's settings, read once from its config section into final fields, so a reload
 * builds new objects instead of changing these. A missing or unrecognised mode falls back to the
 * global mode passed in, and a missing or unrecognised replacement block falls back to STONE.
 */
package de.torvavex.config;

import de.torvavex.engine.EngineMode;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Per-world configuration overrides.
 */
public class WorldConfig {

    private final String worldName;
    private final boolean enabled;
    private final EngineMode mode;
    private final boolean obfuscateOres;
    private final boolean obfuscateStructures;
    private final Material replacementBlock;

    public WorldConfig(String worldName, ConfigurationSection section, EngineMode globalMode) {
        this.worldName = worldName;
        this.enabled = section.getBoolean("enabled", true);

        EngineMode m = globalMode;
        try {
            // A missing key defaults to globalMode's own name, so the result is the same as the
            // fallback. An invalid name throws, and m keeps the global mode.
            m = EngineMode.valueOf(section.getString("mode", globalMode.name()).toUpperCase());
        } catch (IllegalArgumentException ignored) {}
        this.mode = m;

        this.obfuscateOres = section.getBoolean("obfuscate_ores", true);
        this.obfuscateStructures = section.getBoolean("obfuscate_structures", false);

        Material rep = Material.STONE;
        try {
            rep = Material.valueOf(section.getString("replacement_block", "STONE").toUpperCase());
        } catch (IllegalArgumentException ignored) {}
        this.replacementBlock = rep;
    }

    public String getWorldName() { return worldName; }
    public boolean isEnabled() { return enabled; }
    public EngineMode getMode() { return mode; }
    public boolean isObfuscateOres() { return obfuscateOres; }
    public boolean isObfuscateStructures() { return obfuscateStructures; }
    public Material getReplacementBlock() { return replacementBlock; }
}
