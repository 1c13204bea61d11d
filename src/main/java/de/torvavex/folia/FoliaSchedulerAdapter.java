package de.torvavex.folia;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Scheduler adapter for Folia, where Bukkit's scheduler refuses every call: tick-thread tasks go
 * to the global region scheduler, async ones to the async scheduler.
 */
public class FoliaSchedulerAdapter implements ISchedulerAdapter {

    /** The async scheduler counts time, not ticks; a tick is 50 ms. */
    private static final long MILLIS_PER_TICK = 50L;

    private final Plugin plugin;

    public FoliaSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runTask(Runnable task) {
        Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
    }

    /** The global region scheduler takes no delay under 1 tick, so shorter ones become 1. */
    @Override
    public void runTaskLater(Runnable task, long delay) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, delay));
    }

    @Override
    public void runTaskTimer(Runnable task, long initialDelay, long period) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(1L, initialDelay), Math.max(1L, period));
    }

    @Override
    public void runTaskAsync(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    @Override
    public void runTaskLaterAsync(Runnable task, long delay) {
        Bukkit.getAsyncScheduler().runDelayed(plugin, scheduled -> task.run(),
                delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runTaskTimerAsync(Runnable task, long initialDelay, long period) {
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                initialDelay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
    }
}
