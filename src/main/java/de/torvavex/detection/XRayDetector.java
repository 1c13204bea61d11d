package de.torvavex.detection;

import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.util.OreCategory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Optional, passive X-Ray detection module.
 *
 * <p>Tracks the rate at which each player breaks ore blocks, grouped into
 * material categories, and issues configurable staff alerts when
 * abnormal mining patterns are detected.</p>
 *
 * <p><b>Design principles:</b></p>
 * <ul>
 *   <li>Purely passive: never cancels or modifies gameplay events.</li>
 *   <li>Can be switched off via config.</li>
 *   <li>Minimal overhead: only runs on block-break events already fired by
 *       the server; no packet inspection or continuous polling.</li>
 * </ul>
 */
public class XRayDetector {

    /**
     * Holds only the plugin handle; config is read on each call, so changes apply without
     * rebuilding the detector.
     */
    private final TorvaVexPlugin plugin;

    /**
     * Per-player stats: key = UUID, value = map of category → recent break times.
     * Category examples: "diamond", "ancient_debris", "generic".
     * Using a simple sliding window over the last 60 seconds.
     */
    private final ConcurrentHashMap<UUID, PlayerOreStats> stats = new ConcurrentHashMap<>();

    public XRayDetector(TorvaVexPlugin plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // Event registration
    // =========================================================================

    /**
     * Called when a player breaks a block. Records the event and checks
     * thresholds if detection is enabled.
     *
     * @param player   player who broke the block
     * @param block    block that was broken
     */
    public void registerBlockBreak(Player player, Block block) {
        // When detection is off nothing is recorded, and stats from earlier breaks are kept.
        if (!plugin.getTorvaVexConfig().isDetectionEnabled()) return;

        // computeIfAbsent creates the entry atomically in the concurrent map; the name is captured
        // at the player's first recorded break only.
        PlayerOreStats ps = stats.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerOreStats(player.getName()));

        // Recording comes before the check so the current break already counts toward its
        // threshold.
        ps.record(block.getType(), block.getLocation());
        checkThresholds(player, ps);
    }

    /** Clears stats for a player to free memory. */
    public void clearPlayer(UUID uuid) {
        stats.remove(uuid);
    }

    // =========================================================================
    // Threshold checking
    // =========================================================================

    private void checkThresholds(Player player, PlayerOreStats ps) {
        Map<String, Integer> thresholds = plugin.getTorvaVexConfig().getAlertThresholds();

        // Categories are tried in the map's iteration order; the first one at or over its
        // threshold fires, and later ones wait for the next break.
        for (Map.Entry<String, Integer> entry : thresholds.entrySet()) {
            String category = entry.getKey();
            int threshold = entry.getValue();
            int count = ps.getCountLastMinute(category);

            // Example: with a "diamond" threshold of 5, the fifth diamond break within 60 s gives
            // count 5 and fires.
            if (count >= threshold) {
                fireAlert(player, ps, category, count);
                // Reset the counter for this category so we don't spam
                ps.resetCategory(category);
                return; // one alert per break event
            }
        }
    }

    // =========================================================================
    // Alert firing
    // =========================================================================

    private void fireAlert(Player player, PlayerOreStats ps, String category, int count) {
        // The § codes are Minecraft chat colour codes; the same string goes to the console log and
        // to staff.
        String message = "§c[TorvaVex] §7" + player.getName()
                + " §cmay be using X-Ray §7| Category: §e" + category
                + " §7| Count/min: §e" + count
                + " §7| Pos: §f" + formatLoc(ps.getLastLocation());

        // Log to server console
        plugin.getLogger().warning(message);

        // Notify online staff
        if (plugin.getTorvaVexConfig().isNotifyStaff()) {
            // Only online players holding torvavex.notify receive the alert.
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("torvavex.notify")) {
                    staff.sendMessage(message);
                }
            }
        }

        // Write to file
        if (plugin.getTorvaVexConfig().isLogToFile()) {
            // The write happens on an async task, so the alert path does not wait on disk.
            logToFile(player, category, count, ps.getLastLocation());
        }

        // Execute configured commands (sync via the scheduler)
        List<String> cmds = plugin.getTorvaVexConfig().getOnDetectionCommands();
        // Placeholders are resolved inside the sync task, so they read the player's last location
        // when the task runs, which may be a later break than the one that fired.
        if (!cmds.isEmpty()) {
            plugin.getSchedulerAdapter().runTask(() -> {
                for (String cmd : cmds) {
                    String resolved = cmd
                            .replace("%player%", player.getName())
                            .replace("%world%", player.getWorld().getName())
                            .replace("%x%", String.valueOf(ps.getLastLocation().getBlockX()))
                            .replace("%y%", String.valueOf(ps.getLastLocation().getBlockY()))
                            .replace("%z%", String.valueOf(ps.getLastLocation().getBlockZ()));
                    // Commands run as the console sender, independent of the detected player's
                    // permissions.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                }
            });
        }
    }

    private void logToFile(Player player, String category, int count,
                            Location loc) {
        // The file is opened, appended to and closed once per alert, off the main thread.
        plugin.getSchedulerAdapter().runTaskAsync(() -> {
            try {
                File f = new File(plugin.getTorvaVexConfig().getLogFile());
                File parent = f.getParentFile();
                // The result of mkdirs is not checked; if the directory cannot be created,
                // FileWriter throws an IOException that is caught below.
                if (parent != null) parent.mkdirs();
                // Append mode keeps earlier entries; try-with-resources closes the writer even if
                // formatting fails.
                try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                    // A new SimpleDateFormat is created per write because instances are not safe
                    // to share between threads.
                    String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    pw.println("[" + ts + "] ALERT"
                            + " player=" + player.getName()
                            + " uuid=" + player.getUniqueId()
                            + " category=" + category
                            + " count=" + count
                            + " world=" + loc.getWorld().getName()
                            + " x=" + loc.getBlockX()
                            + " y=" + loc.getBlockY()
                            + " z=" + loc.getBlockZ());
                }
            } catch (IOException e) {
                // A failed write is only logged; console and staff have already been notified.
                plugin.getLogger().warning("[TorvaVex] Failed to write detection log: " + e.getMessage());
            }
        });
    }

    private String formatLoc(Location loc) {
        // Falls back to "unknown" when no location has been recorded.
        if (loc == null) return "unknown";
        return loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    // =========================================================================
    // Internal stats per player
    // =========================================================================

    private static final class PlayerOreStats {
        private final String playerName;
        /** category → list of epoch-millis timestamps of break events */
        private final Map<String, List<Long>> breakTimes = new HashMap<>();
        private Location lastLocation;

        PlayerOreStats(String name) { this.playerName = name; }

        /**
         * Every broken block is recorded, not just ores, so "generic" counts all breaks. Example:
         * one diamond ore break adds one entry to "diamond" and one to "generic".
         */
        void record(Material mat, Location loc) {
            this.lastLocation = loc;
            String cat = OreCategory.of(mat);
            breakTimes.computeIfAbsent(cat, k -> new ArrayList<>())
                    .add(System.currentTimeMillis());
            // Also keep a generic bucket
            if (!cat.equals("generic")) {
                breakTimes.computeIfAbsent("generic", k -> new ArrayList<>())
                        .add(System.currentTimeMillis());
            }
        }

        /** Returns the number of break events for a category in the last 60 seconds. */
        int getCountLastMinute(String category) {
            List<Long> times = breakTimes.get(category);
            if (times == null) return 0;
            long now = System.currentTimeMillis();
            // Old entries are pruned only on read. Example: at now=100000, t=40000 (diff 60000) is
            // kept and t=39999 (diff 60001) is removed.
            times.removeIf(t -> now - t > 60_000L);
            return times.size();
        }

        void resetCategory(String category) {
            // The whole list is dropped, so the next break in this category starts counting from
            // 1.
            breakTimes.remove(category);
        }

        Location getLastLocation() { return lastLocation; }

        private String categorize(Material mat) {
            // Matching uses substrings of the enum name, so any material whose name contains
            // "diamond" counts as diamond. Checks run in order and the first match wins.
            String name = mat.name().toLowerCase();
            if (name.contains("diamond")) return "diamond";
            if (name.contains("ancient_debris")) return "ancient_debris";
            if (name.contains("emerald")) return "emerald";
            return "generic";
        }
    }
}
