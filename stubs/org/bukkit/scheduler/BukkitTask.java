// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.scheduler;

/**
 * A task handed to the {@link BukkitScheduler}.
 */
public interface BukkitTask {
}
