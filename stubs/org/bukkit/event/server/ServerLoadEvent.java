// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.event.server;

import org.bukkit.event.Event;

/**
 * The server has finished starting up.
 */
public class ServerLoadEvent extends Event {
}
