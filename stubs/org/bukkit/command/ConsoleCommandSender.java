// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.command;

/**
 * The server console as a command sender.
 */
public interface ConsoleCommandSender extends CommandSender {
}
