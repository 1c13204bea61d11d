/*
 * Logs renderer and cache counters on a repeating async timer. start() schedules a timer whose
 * interval comes from config. Each firing checks the shared running flag and generation counter
 * before calling printStats(), so stop() and later start() calls silence earlier timers without
 * cancelling them.
 */
package de.torvavex.util;

import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.engine.RaytraceEngine;

/**
 * Collects and logs performance metrics at fixed intervals.
 */
public class MetricsCollector {

    private final TorvaVexPlugin plugin;
    /**
     * Set by start() and cleared by stop(), and read by every scheduled firing.
     */
    private boolean running = false;
    /** Counts start() calls; only the timer of the latest one prints. */
    private volatile int generation = 0;

    public MetricsCollector(TorvaVexPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        int intervalSec = plugin.getTorvaVexConfig().getMetricsIntervalSeconds();
        // A zero or negative interval schedules nothing and leaves running and generation as they
        // were.
        if (intervalSec <= 0) return;

        running = true;
        // Seconds become ticks at 20 per second, so 30 s gives 600 ticks, used as both the first
        // delay and the period; the 20L keeps the product a long.
        long ticks = intervalSec * 20L;
        // stop() does not cancel this timer; it keeps firing and returns early. Calling start()
        // again schedules a new timer, and the older ones stay silent.
        int thisStart = ++generation;
        plugin.getSchedulerAdapter().runTaskTimerAsync(() -> {
            // The first timer captured thisStart 1; after a second start() generation is 2, so
            // that timer returns here.
            if (!running || generation != thisStart) return;
            printStats();
        }, ticks, ticks);
    }

    public void stop() {
        running = false;
    }

    private void printStats() {
        RaytraceEngine engine = plugin.getRaytraceEngine();
        int cacheSize = plugin.getRayResultCache().size();

        plugin.getLogger().info("\u2554\u2550\u2550\u2550 AntiXRay Metrics \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        // %,12d groups thousands and pads to 12 characters, so 1234567 prints as three spaces then
        // 1,234,567 and the columns line up.
        plugin.getLogger().info(String.format("\u2551  Rays cast:      %,12d           \u2551", engine.getTotalRaysCast()));
        plugin.getLogger().info(String.format("\u2551  Blocks hidden:  %,12d           \u2551", engine.getTotalBlocksHidden()));
        plugin.getLogger().info(String.format("\u2551  Chunks scanned: %,12d           \u2551", engine.getTotalChunksScanned()));
        plugin.getLogger().info(String.format("\u2551  Cache hits:     %,12d           \u2551", engine.getCacheHits()));
        plugin.getLogger().info(String.format("\u2551  Cache size:     %,12d           \u2551", cacheSize));
        plugin.getLogger().info(String.format("\u2551  Worker threads: %,12d           \u2551", engine.getThreadCount()));
        plugin.getLogger().info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }
}
