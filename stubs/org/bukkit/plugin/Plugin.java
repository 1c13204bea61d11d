// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.plugin;

/**
 * A plug-in loaded by the server.
 */
public interface Plugin {
}
