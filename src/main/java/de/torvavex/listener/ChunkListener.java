package de.torvavex.listener;

import de.torvavex.config.WorldConfig;
import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.engine.ChunkObfuscator;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Handles chunk loading and player chunk-entry events.
 *
 * Where packet listening is available, it handles applying the obfuscation;
 * otherwise this listener sends block-change packets.
 *
 * Flow:
 * 1. ChunkLoadEvent / chunk entry fires → schedule processing
 * 2. Obfuscator determines the hidden blocks
 * 3. Main thread: send block-change packets if needed
 */
public class ChunkListener implements Listener {

    private final TorvaVexPlugin plugin;
    private final ChunkObfuscator obfuscator;

    /** Track which chunks each player has been exposed to */
    private final ConcurrentHashMap<UUID, Set<Long>> processedChunks = new ConcurrentHashMap<>();

    public ChunkListener(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        this.obfuscator = new ChunkObfuscator(plugin, plugin.getRaytraceEngine(), plugin.getTorvaVexConfig());
    }

    /**
     * Fired when a chunk is loaded. Schedule obfuscation for nearby players.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        World world = chunk.getWorld();

        // Check if world has TorvaVex enabled
        WorldConfig wc = plugin.getTorvaVexConfig().getWorldConfig(world.getName());
        // A world with no config entry is treated the same as a disabled one.
        if (wc == null || !wc.isEnabled()) return;

        // Only process for players who are near this chunk
        for (Player player : world.getPlayers()) {
            if (player.hasPermission("torvavex.bypass")) continue;
            // The radius check compares x and z offsets separately, so a radius of 2 covers a 5×5
            // chunk square.
            if (!isChunkNearPlayer(player, chunk, 2)) continue;

            // Load-triggered processing does not add to processedChunks, so the player entering
            // this chunk later processes it again.
            scheduleChunkProcessing(player, chunk);
        }
    }

    /**
     * Fired when a player moves to a new chunk.
     * Schedules obfuscation for the entered chunk if not processed yet.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only chunk border crossings go on. Moves within one chunk leave here.
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) return;

        Player player = event.getPlayer();
        if (player.hasPermission("torvavex.bypass")) return;

        // Chunks already processed for this player
        Set<Long> tracked = processedChunks.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet());

        Chunk newChunk = event.getTo().getChunk();
        long key = chunkKey(newChunk.getX(), newChunk.getZ());
        if (!tracked.contains(key)) {
            tracked.add(key);
            scheduleChunkProcessing(player, newChunk);
        }
    }

    /**
     * Schedule chunk processing, async or on the main thread depending on config.
     */
    private void scheduleChunkProcessing(Player player, Chunk chunk) {
        if (plugin.getTorvaVexConfig().isAsyncProcessing()) {
            plugin.getSchedulerAdapter().runTaskAsync(() -> {
                processChunkForPlayer(player, chunk);
            });
        } else {
            plugin.getSchedulerAdapter().runTask(() -> {
                processChunkForPlayer(player, chunk);
            });
        }
    }

    /**
     * Process a chunk for a specific player.
     *
     * With packet listening, nothing further is sent here.
     * Without it, block-change packets are sent for hidden blocks.
     */
    private void processChunkForPlayer(Player player, Chunk chunk) {
        // The player may have left between scheduling and this task running.
        if (!player.isOnline()) return;

        // Raytrace and find hidden blocks
        Map<ChunkObfuscator.BlockPos, Material> hidden = obfuscator.obfuscateChunk(player, chunk);
        if (hidden.isEmpty()) return;

        // Determine replacement block type
        WorldConfig wc = plugin.getTorvaVexConfig().getWorldConfig(chunk.getWorld().getName());
        // STONE is used when the world config has gone missing since the task was scheduled.
        Material replacement = wc != null ? wc.getReplacementBlock() : Material.STONE;

        // Without packet listening we need manual block change packets
        if (!plugin.getCapabilities().hasPacketListening()) {
            applyViaBlockUpdates(player, chunk, hidden, replacement);
        }
    }

    /**
     * Send block-change packets to hide specific blocks.
     * This runs on the main thread (or region thread).
     */
    private void applyViaBlockUpdates(Player player, Chunk chunk, Map<ChunkObfuscator.BlockPos, Material> hidden,
            Material replacement) {
        plugin.getSchedulerAdapter().runTask(() -> {
            // This is checked again because the player can disconnect before this second task
            // runs.
            if (!player.isOnline()) return;

            for (Map.Entry<ChunkObfuscator.BlockPos, Material> entry : hidden.entrySet()) {
                ChunkObfuscator.BlockPos pos = entry.getKey();
                Block block = chunk.getWorld().getBlockAt(pos.x, pos.y, pos.z);

                // This changes only this player's client view; the world block stays as it is.
                // Every position gets the same replacement, and the map's Material values are not
                // used.
                player.sendBlockChange(block.getLocation(), replacement.createBlockData());
            }
        });
    }

    /**
     * Drops a quitting player's chunk records and cached decisions.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearPlayerData(event.getPlayer().getUniqueId());
    }

    /**
     * Clean up player data when they disconnect.
     */
    public void clearPlayerData(UUID uuid) {
        processedChunks.remove(uuid);
        // Clears every cached ray entry for the player, whatever the coordinates, using the same
        // prefix format as BlockListener.
        plugin.getRayResultCache().invalidateByPrefix(Long.toHexString(uuid.getLeastSignificantBits()) + ":");
    }

    // ---- Utility ----

    private boolean isChunkNearPlayer(Player player, Chunk chunk, int radiusChunks) {
        // The shift floors toward negative infinity, so block x=-1 maps to chunk -1. Integer
        // division by 16 would give 0.
        int px = player.getLocation().getBlockX() >> 4;
        int pz = player.getLocation().getBlockZ() >> 4;
        return Math.abs(px - chunk.getX()) <= radiusChunks
            && Math.abs(pz - chunk.getZ()) <= radiusChunks;
    }

    private long chunkKey(int cx, int cz) {
        // Masking stops cz's sign extension from overwriting cx's half. For example, cx=1, cz=-1
        // gives 0x00000001FFFFFFFF.
        return ((long) cx & 0xFFFFFFFFL) << 32 | ((long) cz & 0xFFFFFFFFL);
    }
}
