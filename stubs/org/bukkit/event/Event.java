// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.event;

/**
 * Something that happened on the server, handed to listeners.
 */
public abstract class Event {
}
