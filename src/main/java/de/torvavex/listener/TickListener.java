package de.torvavex.listener;

import de.torvavex.core.TorvaVexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;

/**
 * Tick event listener for tasks that don't fit elsewhere.
 * Drives the ray result cache tick.
 */
public class TickListener implements Listener {

    private final TorvaVexPlugin plugin;

    public TickListener(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        // The timer starts in the constructor, so each instance schedules its own repeating tick.
        startTickTask();
    }

    /**
     * Both branches call tick() every tick after a one-tick delay. On Folia it runs on a worker
     * thread, elsewhere on the tick thread.
     */
    private void startTickTask() {
        // Call cache tick every tick
        if (plugin.getCapabilities().isFolia()) {
            // On Folia: run as an async timer
            plugin.getSchedulerAdapter().runTaskTimerAsync(
                () -> plugin.getRayResultCache().tick(),
                1L, 1L
            );
        } else {
            plugin.getSchedulerAdapter().runTaskTimer(
                () -> plugin.getRayResultCache().tick(),
                1L, 1L
            );
        }
    }

    /**
     * ServerLoadEvent cannot be cancelled, so ignoreCancelled is not needed here.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerLoad(ServerLoadEvent event) {
        // Log that TorvaVex is fully loaded
        plugin.getLogger().info("[TorvaVex] Server fully loaded. TorvaVex active.");
    }
}
