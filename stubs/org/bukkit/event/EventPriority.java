// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.event;

/**
 * The order in which handlers are called, lowest first.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
