// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.command;

/**
 * Handles a command.
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
