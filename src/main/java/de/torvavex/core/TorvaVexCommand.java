/*
 * Handles the plugin's admin command and its tab completion. Both first check the torvavex.admin
 * permission. onCommand then dispatches on the first argument, ignoring case, to a handler that
 * sends chat messages and returns true, so Bukkit never prints its own usage text. Handlers read
 * state through the plugin at the moment of the call: reload asks the plugin to reload, and status
 * pulls live values from the engine, cache and config.
 */
package de.torvavex.core;

import de.torvavex.engine.RaytraceEngine;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TorvaVexCommand implements CommandExecutor, TabCompleter {

    /**
     * Ends with RESET so that each message's own colour codes start from a clean format.
     */
    private static final String PREFIX = ChatColor.DARK_GRAY + "[" + ChatColor.GOLD
            + "TorvaVex" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;

    private final TorvaVexPlugin plugin;

    public TorvaVexCommand(TorvaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the denial message stops Bukkit from also showing the command's
        // usage.
        if (!sender.hasPermission("torvavex.admin")) {
            sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        return switch (args[0].toLowerCase()) {
            case "reload"       -> cmdReload(sender);
            case "status"       -> cmdStatus(sender);
            case "debug"        -> cmdDebug(sender);
            case "bypasslist"   -> cmdBypassList(sender);
            // Unknown subcommands show the help text, and so does a missing one.
            default             -> { sendHelp(sender); yield true; }
        };
    }

    private boolean cmdReload(CommandSender sender) {
        // The success message is sent only if reload() returns; an exception thrown there
        // propagates before the message.
        plugin.reload();
        sender.sendMessage(PREFIX + ChatColor.GREEN + "Configuration reloaded successfully.");
        return true;
    }

    private boolean cmdStatus(CommandSender sender) {
        RaytraceEngine engine = plugin.getRaytraceEngine();
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "═══ TorvaVex Status ═══");
        sender.sendMessage(ChatColor.GRAY + "  Platform:    " + ChatColor.WHITE + plugin.getCapabilities().getPlatformName());
        sender.sendMessage(ChatColor.GRAY + "  Engine mode: " + ChatColor.WHITE + plugin.getTorvaVexConfig().getEngineMode());
        sender.sendMessage(ChatColor.GRAY + "  Threads:     " + ChatColor.WHITE + engine.getThreadCount());
        sender.sendMessage(ChatColor.GRAY + "  Ray steps:   " + ChatColor.WHITE + plugin.getTorvaVexConfig().getRaySteps());
        sender.sendMessage(ChatColor.GRAY + "  Max dist:    " + ChatColor.WHITE + plugin.getTorvaVexConfig().getMaxRayDistance() + " blocks");
        sender.sendMessage(ChatColor.GRAY + "  Cache size:  " + ChatColor.WHITE + plugin.getRayResultCache().size() + " entries");
        sender.sendMessage(ChatColor.GRAY + "  Cache TTL:   " + ChatColor.WHITE + plugin.getTorvaVexConfig().getCacheTtlTicks() + " ticks");
        sender.sendMessage(ChatColor.YELLOW + "═══ Counters (since startup) ═══");
        // %,d groups thousands by the default locale, e.g. 1234567 prints as 1,234,567; these
        // counters come from the engine and are cumulative.
        sender.sendMessage(ChatColor.GRAY + "  Rays cast:      " + ChatColor.WHITE + String.format("%,d", engine.getTotalRaysCast()));
        sender.sendMessage(ChatColor.GRAY + "  Blocks hidden:  " + ChatColor.WHITE + String.format("%,d", engine.getTotalBlocksHidden()));
        sender.sendMessage(ChatColor.GRAY + "  Chunks scanned: " + ChatColor.WHITE + String.format("%,d", engine.getTotalChunksScanned()));
        sender.sendMessage(ChatColor.GRAY + "  Cache hits:     " + ChatColor.WHITE + String.format("%,d", engine.getCacheHits()));
        return true;
    }

    /**
     * Only reports the current flag; changing it takes a config edit followed by a reload.
     */
    private boolean cmdDebug(CommandSender sender) {
        boolean current = plugin.getTorvaVexConfig().isDebugEnabled();
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Debug mode is currently: "
                + (current ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
        sender.sendMessage(ChatColor.GRAY + "  To toggle, change 'debug.enabled' in config.yml and run /torvavex reload");
        return true;
    }

    private boolean cmdBypassList(CommandSender sender) {
        // Only online players are listed, checked against torvavex.bypass at the moment of the
        // call.
        List<Player> bypassers = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("torvavex.bypass"))
                .collect(Collectors.toList());
        if (bypassers.isEmpty()) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + "No online players have bypass permission.");
        } else {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Players with bypass (" + bypassers.size() + "):");
            bypassers.forEach(p -> sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + p.getName()));
        }
        return true;
    }

    /**
     * The help text always names the commands under /axr, whatever label was actually typed.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(PREFIX + ChatColor.YELLOW + "Commands:");
        sender.sendMessage(ChatColor.GOLD + "  /axr reload" + ChatColor.GRAY + " - Reload configuration");
        sender.sendMessage(ChatColor.GOLD + "  /axr status" + ChatColor.GRAY + " - Show engine status & metrics");
        sender.sendMessage(ChatColor.GOLD + "  /axr debug" + ChatColor.GRAY + " - Show debug mode status");
        sender.sendMessage(ChatColor.GOLD + "  /axr bypasslist" + ChatColor.GRAY + " - List players bypassing protection");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("torvavex.admin")) return List.of();
        // Only the first argument is completed, by case-insensitive prefix: "st" gives status, and
        // an empty argument gives all four; later arguments get no suggestions.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            return Arrays.asList("reload", "status", "debug", "bypasslist").stream()
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
