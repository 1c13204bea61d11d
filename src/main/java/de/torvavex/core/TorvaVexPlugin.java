package de.torvavex.core;

import de.torvavex.cache.RayResultCache;
import de.torvavex.config.TorvaVexConfig;
import de.torvavex.engine.RaytraceEngine;
import de.torvavex.folia.BukkitSchedulerAdapter;
import de.torvavex.folia.FoliaSchedulerAdapter;
import de.torvavex.folia.ISchedulerAdapter;
import de.torvavex.listener.BlockListener;
import de.torvavex.listener.ChunkListener;
import de.torvavex.listener.TickListener;
import de.torvavex.util.MetricsCollector;
import de.torvavex.util.ServerCapabilities;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class of TorvaVex: creates the configuration, cache, scheduler adapter and engine, and
 * registers the listeners and the {@code /torvavex} command.
 */
public class TorvaVexPlugin extends JavaPlugin {

    private ServerCapabilities capabilities;
    private TorvaVexConfig config;
    private RayResultCache rayResultCache;
    private ISchedulerAdapter schedulerAdapter;
    private RaytraceEngine raytraceEngine;
    private MetricsCollector metrics;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /**
     * Saves and loads config.yml, starts the engine and registers listeners and the command.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();

        capabilities = new ServerCapabilities(this);
        capabilities.detect();

        config = new TorvaVexConfig(this);
        config.load();

        rayResultCache = new RayResultCache(config.getCacheTtlTicks());
        schedulerAdapter = capabilities.isFolia()
                ? new FoliaSchedulerAdapter(this)
                : new BukkitSchedulerAdapter(this);

        raytraceEngine = new RaytraceEngine(this, config, rayResultCache, capabilities);
        raytraceEngine.initialize();

        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new ChunkListener(this), this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new TickListener(this), this);

        TorvaVexCommand command = new TorvaVexCommand(this);
        PluginCommand pluginCommand = getCommand("torvavex");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }

        metrics = new MetricsCollector(this);
        if (config.isMetricsEnabled()) metrics.start();

        getLogger().info("[TorvaVex] Enabled.");
    }

    /**
     * Stops metrics and shuts the engine's worker pool down.
     */
    @Override
    public void onDisable() {
        if (metrics != null) metrics.stop();
        if (raytraceEngine != null) raytraceEngine.shutdown();
        getLogger().info("[TorvaVex] Disabled.");
    }

    /**
     * Reads config.yml again and puts it in force; cached decisions are dropped.
     */
    public void reload() {
        reloadConfig();
        config.load();
        raytraceEngine.reload(config);
        rayResultCache.setTtlTicks(config.getCacheTtlTicks());
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    /** The loaded configuration. */
    public TorvaVexConfig getTorvaVexConfig() { return config; }

    /** The scheduler adapter for this platform. */
    public ISchedulerAdapter getSchedulerAdapter() { return schedulerAdapter; }

    /** The obfuscation engine. */
    public RaytraceEngine getRaytraceEngine() { return raytraceEngine; }

    /** The cache of ray-trace decisions. */
    public RayResultCache getRayResultCache() { return rayResultCache; }

    /** What the running server offers. */
    public ServerCapabilities getCapabilities() { return capabilities; }
}
