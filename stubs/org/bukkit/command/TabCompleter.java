// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.command;

import java.util.List;

/**
 * Suggests command arguments.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
