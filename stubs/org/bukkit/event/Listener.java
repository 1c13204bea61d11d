// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.event;

/**
 * Marks a class whose {@link EventHandler} methods receive events.
 */
public interface Listener {
}
