/*
 * Runs the plug-in's tasks through Bukkit's own scheduler. Each of the six methods hands its task
 * straight to the matching scheduler call under the stored plugin, and passes delays and periods
 * on unchanged in ticks. The async variants run off the main thread, while the others run on it.
 */
package de.torvavex.folia;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Scheduler adapter for Bukkit, Spigot and Paper, over {@link Bukkit#getScheduler()}.
 */
public class BukkitSchedulerAdapter implements ISchedulerAdapter {

    /**
     * The owner passed with every call, which ties each scheduled task to this plug-in.
     */
    private final Plugin plugin;

    public BukkitSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runTask(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void runTaskLater(Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    @Override
    public void runTaskTimer(Runnable task, long initialDelay, long period) {
        Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelay, period);
    }

    @Override
    public void runTaskAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runTaskLaterAsync(Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delay);
    }

    @Override
    public void runTaskTimerAsync(Runnable task, long initialDelay, long period) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, initialDelay, period);
    }
}
