package de.torvavex.listener;

import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.detection.XRayDetector;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles block-related events for the detection system.
 *
 * Registers block breaks for statistical analysis and clears caches
 * when blocks change near players.
 */
public class BlockListener implements Listener {

    private final TorvaVexPlugin plugin;
    private final XRayDetector detector;

    public BlockListener(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        this.detector = new XRayDetector(plugin);
    }

    /**
     * Monitors block breaks to feed the detector's statistical analysis.
     * Registers sensitive-block breaks and cleans relevant cache entries.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Bypass permission check
        if (player.hasPermission("torvavex.bypass")) return;

        // Detection enabled?
        if (!plugin.getTorvaVexConfig().isDetectionEnabled()) return;

        // Only analyse sensitive blocks
        if (isProtectedBlock(block.getType(), block)) {
            // Only breaks of blocks protected in this dimension are counted. The cache
            // invalidation below runs for any break that passes the bypass and detection checks.
            detector.registerBlockBreak(player, block);
        }

        // Invalidate cached ray entries near this position
        plugin.getSchedulerAdapter().runTaskAsync(() -> {
            // This prefix must match the one built in ChunkListener.clearPlayerData, or
            // disconnecting players leave stale cache entries.
            String prefix = Long.toHexString(player.getUniqueId().getLeastSignificantBits()) + ":";
            // Evict entries near this block by scanning a 3³ cube
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // Invalidation is by x:y prefix, covering every z in that column
                        plugin.getRayResultCache().invalidateByPrefix(prefix + (block.getX() + dx) + ":" + (block.getY() + dy) + ":");
                    }
                }
            }
        });
    }

    /**
     * Monitors block places that could change visibility.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // A block placement could expose previously hidden blocks.
        // Invalidate the cache for this area so the next ray trace is fresh.
        plugin.getSchedulerAdapter().runTaskAsync(() -> {
            String prefix = Long.toHexString(player.getUniqueId().getLeastSignificantBits()) + ":";
            // A placement clears only its own x:y column, while a break clears the 3×3 columns
            // around it.
            plugin.getRayResultCache().invalidateByPrefix(prefix + block.getX() + ":" + block.getY() + ":");
        });
    }

    /**
     * Drops a quitting player's detector stats.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        detector.clearPlayer(event.getPlayer().getUniqueId());
    }

    // ---- Internal helpers ----

    private boolean isProtectedBlock(Material material, Block block) {
        String dim = getDimension(block);
        return plugin.getTorvaVexConfig().getProtectedBlocks(dim).contains(material);
    }

    private String getDimension(Block block) {
        // Any environment other than NETHER and THE_END, custom ones included, uses the overworld
        // block list.
        return switch (block.getWorld().getEnvironment()) {
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
    }
}
