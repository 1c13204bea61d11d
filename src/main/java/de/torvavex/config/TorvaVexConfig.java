/*
 * Reads config.yml through the plugin's FileConfiguration into volatile fields that other threads
 * read without locking. load() can be rerun on reload: each value gets a default, numeric values
 * are range-clamped, and collections are built fresh and then swapped in whole. Per-world entries
 * are built after the global engine mode so they can inherit it. World lookups fall back to a
 * "default" world entry, and dimension lookups fall back to the overworld block set.
 */
package de.torvavex.config;

import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.engine.EngineMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * TorvaVexConfig - Loads and validates all configuration from config.yml.
 * Includes world-specific settings, block sets, and performance tuning.
 */
public class TorvaVexConfig {

    private final TorvaVexPlugin plugin;

    // Engine settings
    private volatile EngineMode engineMode;
    private volatile int raySteps;
    private volatile int maxRayDistance;
    private volatile int threadPoolSize;
    private volatile int cacheTtlTicks;
    private volatile boolean asyncProcessing;
    private volatile boolean useSimd;

    // Performance settings
    private volatile int maxBlocksPerTick;
    private volatile double skipBelowTps;
    private volatile boolean batchUpdates;
    private volatile int foliaMaxTasksPerTick;
    private volatile boolean chunkLocking;

    // Detection settings
    private volatile boolean detectionEnabled;
    /**
     * Keys are lower-cased on load; if the detection.alert_threshold section is absent on a
     * reload, the previously loaded map is kept unchanged.
     */
    private volatile Map<String, Integer> alertThresholds;
    private volatile boolean logToFile;
    private volatile String logFile;
    private volatile boolean notifyStaff;
    private volatile int softBanSeconds;
    private volatile List<String> onDetectionCommands;

    // Per-world configs: key = world name, value = WorldConfig
    private volatile Map<String, WorldConfig> worldConfigs;

    // Global block sets per dimension
    private volatile Set<Material> overworldBlocks;
    private volatile Set<Material> netherBlocks;
    private volatile Set<Material> endBlocks;

    // Metrics
    private volatile boolean metricsEnabled;
    private volatile int metricsIntervalSeconds;

    // Debug
    private volatile boolean debugEnabled;
    private volatile boolean debugLogRayHits;
    private volatile boolean debugVisualizeRays;

    /**
     * Collections start empty so their getters return non-null values even before load() runs;
     * scalar fields such as engineMode stay null or zero until then.
     */
    public TorvaVexConfig(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        this.alertThresholds = new HashMap<>();
        this.onDetectionCommands = new ArrayList<>();
        this.worldConfigs = new HashMap<>();
        this.overworldBlocks = new HashSet<>();
        this.netherBlocks = new HashSet<>();
        this.endBlocks = new HashSet<>();
    }

    /**
     * Load or reload all config values.
     */
    public void load() {
        FileConfiguration cfg = plugin.getConfig();

        // Engine
        try {
            // A missing key yields "HYBRID". A name that matches no EngineMode constant makes
            // valueOf throw IllegalArgumentException, which also ends in HYBRID, with a warning.
            engineMode = EngineMode.valueOf(cfg.getString("engine.mode", "HYBRID").toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[TorvaVex] Invalid engine.mode, defaulting to HYBRID");
            engineMode = EngineMode.HYBRID;
        }
        // Out-of-range values are pulled to the nearest bound, e.g. ray_steps 100 becomes 64 and 0
        // becomes 1.
        raySteps = clamp(cfg.getInt("engine.ray_steps", 12), 1, 64);
        maxRayDistance = clamp(cfg.getInt("engine.max_ray_distance", 64), 16, 256);
        // Only negative values are corrected, to 0; there is no upper bound here.
        threadPoolSize = Math.max(0, cfg.getInt("engine.thread_pool_size", 0));
        cacheTtlTicks = clamp(cfg.getInt("engine.cache_ttl_ticks", 4), 1, 100);
        asyncProcessing = cfg.getBoolean("engine.async_processing", true);
        useSimd = cfg.getBoolean("engine.use_simd", true);

        // Performance
        maxBlocksPerTick = clamp(cfg.getInt("performance.max_blocks_per_tick", 512), 16, 8192);
        skipBelowTps = cfg.getDouble("performance.skip_below_tps", 15.0);
        batchUpdates = cfg.getBoolean("performance.batch_updates", true);
        foliaMaxTasksPerTick = clamp(cfg.getInt("performance.folia_max_tasks_per_tick", 64), 1, 512);
        chunkLocking = cfg.getBoolean("performance.chunk_locking", true);

        // Detection
        detectionEnabled = cfg.getBoolean("detection.enabled", true);
        ConfigurationSection thresholds = cfg.getConfigurationSection("detection.alert_threshold");
        if (thresholds != null) {
            // The new map is filled first and then published, so readers never see it half-built.
            Map<String, Integer> newThresholds = new HashMap<>();
            for (String key : thresholds.getKeys(false)) {
                newThresholds.put(key.toLowerCase(), thresholds.getInt(key));
            }
            alertThresholds = newThresholds;
        }
        logToFile = cfg.getBoolean("detection.log_to_file", true);
        logFile = cfg.getString("detection.log_file", "plugins/TorvaVex/logs/detections.log");
        notifyStaff = cfg.getBoolean("detection.notify_staff", true);
        softBanSeconds = Math.max(0, cfg.getInt("detection.soft_ban_seconds", 0));
        // Replaces the list wholesale on each load; a missing key gives an empty list.
        onDetectionCommands = cfg.getStringList("detection.on_detection_commands");

        // World-specific settings
        Map<String, WorldConfig> newWorldConfigs = new HashMap<>();
        ConfigurationSection worlds = cfg.getConfigurationSection("worlds");
        if (worlds != null) {
            for (String worldName : worlds.getKeys(false)) {
                ConfigurationSection ws = worlds.getConfigurationSection(worldName);
                if (ws != null) {
                    // Passes the engineMode parsed above as the fallback, so this block must stay
                    // after the engine section.
                    WorldConfig wc = new WorldConfig(worldName, ws, engineMode);
                    newWorldConfigs.put(worldName, wc);
                }
            }
        }
        worldConfigs = newWorldConfigs;

        // Block sets
        overworldBlocks = loadMaterials(cfg.getStringList("blocks.overworld"));
        netherBlocks = loadMaterials(cfg.getStringList("blocks.nether"));
        endBlocks = loadMaterials(cfg.getStringList("blocks.end"));

        // Metrics
        metricsEnabled = cfg.getBoolean("metrics.enabled", true);
        metricsIntervalSeconds = cfg.getInt("metrics.print_stats_interval_seconds", 300);

        // Debug
        debugEnabled = cfg.getBoolean("debug.enabled", false);
        debugLogRayHits = cfg.getBoolean("debug.log_ray_hits", false);
        debugVisualizeRays = cfg.getBoolean("debug.visualize_rays", false);

        plugin.getLogger().info("[TorvaVex] Config loaded. Mode=" + engineMode
                + " Ores(OW=" + overworldBlocks.size() + " Nether=" + netherBlocks.size()
                + " End=" + endBlocks.size() + ")");
    }

    /**
     * Names are upper-cased and trimmed before lookup, e.g. " diamond_ore" becomes DIAMOND_ORE;
     * unknown names are logged and skipped, duplicates collapse, and the unmodifiable result keeps
     * callers from changing the shared set.
     */
    private Set<Material> loadMaterials(List<String> names) {
        Set<Material> set = new HashSet<>();
        for (String name : names) {
            try {
                set.add(Material.valueOf(name.toUpperCase().trim()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[TorvaVex] Unknown material in config: " + name);
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Caps at max, then raises to min; this assumes min <= max.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Get world-specific config, returns the "default" entry if world isn't listed.
     */
    public WorldConfig getWorldConfig(String worldName) {
        // Returns null when neither the named world nor a "default" entry is configured.
        WorldConfig wc = worldConfigs.get(worldName);
        if (wc == null) wc = worldConfigs.get("default");
        return wc;
    }

    /**
     * Get the set of protected block types for a given dimension.
     */
    public Set<Material> getProtectedBlocks(String dimension) {
        // Matching ignores case and needs a non-null name; any name other than the nether or end
        // forms, such as "normal", gets the overworld set.
        return switch (dimension.toLowerCase()) {
            case "nether", "the_nether" -> netherBlocks;
            case "end", "the_end" -> endBlocks;
            default -> overworldBlocks;
        };
    }

    // Getters

    public EngineMode getEngineMode() { return engineMode; }
    public int getRaySteps() { return raySteps; }
    public int getMaxRayDistance() { return maxRayDistance; }
    public int getThreadPoolSize() { return threadPoolSize; }
    public int getCacheTtlTicks() { return cacheTtlTicks; }
    public boolean isAsyncProcessing() { return asyncProcessing; }
    public boolean isUseSimd() { return useSimd; }
    public int getMaxBlocksPerTick() { return maxBlocksPerTick; }
    public double getSkipBelowTps() { return skipBelowTps; }
    public boolean isBatchUpdates() { return batchUpdates; }
    public int getFoliaMaxTasksPerTick() { return foliaMaxTasksPerTick; }
    public boolean isChunkLocking() { return chunkLocking; }
    public boolean isDetectionEnabled() { return detectionEnabled; }
    /**
     * Returns the live map reference; a reload swaps the reference rather than editing the map, so
     * a caller holding an older reference keeps the old values.
     */
    public Map<String, Integer> getAlertThresholds() { return alertThresholds; }
    public boolean isLogToFile() { return logToFile; }
    public String getLogFile() { return logFile; }
    public boolean isNotifyStaff() { return notifyStaff; }
    public int getSoftBanSeconds() { return softBanSeconds; }
    public List<String> getOnDetectionCommands() { return onDetectionCommands; }
    public boolean isMetricsEnabled() { return metricsEnabled; }
    public int getMetricsIntervalSeconds() { return metricsIntervalSeconds; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public boolean isDebugLogRayHits() { return debugLogRayHits; }
    public boolean isDebugVisualizeRays() { return debugVisualizeRays; }
}
