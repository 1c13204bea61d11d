package de.torvavex.engine;

import de.torvavex.config.TorvaVexConfig;
import de.torvavex.config.WorldConfig;
import de.torvavex.core.TorvaVexPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manages per-chunk obfuscation requests for a specific player.
 *
 * <p>Determines which blocks in a chunk should be hidden for a player and
 * produces the map of block replacements to send.</p>
 *
 * <p>Thread-safety: each player's work is independent. A lightweight
 * lock per player, world and chunk prevents processing the same request
 * twice concurrently.</p>
 */
public class ChunkObfuscator {

    private final TorvaVexPlugin plugin;
    private final RaytraceEngine engine;
    private final TorvaVexConfig config;

    /**
     * Per-chunk processing locks to avoid double-processing when one
     * player's requests for the same chunk of one world race each other.
     * Key: "playerUUID:worldName:" + (long) (chunkX << 32 | chunkZ)
     */
    private final ConcurrentHashMap<String, ReentrantLock> chunkLocks = new ConcurrentHashMap<>();

    public ChunkObfuscator(TorvaVexPlugin plugin, RaytraceEngine engine, TorvaVexConfig config) {
        this.plugin = plugin;
        this.engine = engine;
        this.config = config;
    }

    /**
     * Obfuscates an entire chunk for the given player.
     *
     * <p>Iterates the chunk in vertical sections and decides for each
     * protected block whether the player can see it. Blocks that should be
     * hidden are returned in the result map.</p>
     *
     * @param player the player who will receive the chunk data
     * @param chunk  the Bukkit chunk
     * @return map of (x, y, z) → replacement Material; empty if nothing to hide
     */
    public Map<BlockPos, Material> obfuscateChunk(Player player, Chunk chunk) {
        World world = chunk.getWorld();
        WorldConfig worldCfg = config.getWorldConfig(world.getName());
        // A missing or disabled world config means nothing is hidden in this chunk.
        if (worldCfg == null || !worldCfg.isEnabled()) {
            return Collections.emptyMap();
        }

        // Any environment other than NETHER or THE_END uses the overworld block list.
        String dimension = getDimension(world);
        Set<Material> protectedBlocks = config.getProtectedBlocks(dimension);
        if (protectedBlocks.isEmpty()) {
            return Collections.emptyMap();
        }

        Material replacement = worldCfg.getReplacementBlock();
        String lockKey = player.getUniqueId() + ":" + world.getName() + ":" + chunkKey(chunk.getX(), chunk.getZ());

        // Lock per player, world and chunk to avoid processing the same request twice
        ReentrantLock lock = config.isChunkLocking()
                ? chunkLocks.computeIfAbsent(lockKey, k -> new ReentrantLock())
                : null;

        // tryLock does not wait. If another thread holds this player's chunk, this request returns
        // an empty map instead of blocking.
        if (lock != null && !lock.tryLock()) {
            return Collections.emptyMap();
        }

        try {
            return processChunkInternal(player, chunk, world, protectedBlocks, replacement);
        } finally {
            if (lock != null) {
                lock.unlock();
                // Clean up the lock entry once unlocked and no one is waiting
                if (!lock.hasQueuedThreads()) {
                    // The two-argument remove deletes the entry only if it still maps to this same
                    // lock instance.
                    chunkLocks.remove(lockKey, lock);
                }
            }
        }
    }

    private Map<BlockPos, Material> processChunkInternal(Player player, Chunk chunk,
                                                          World world,
                                                          Set<Material> protectedBlocks,
                                                          Material replacement) {
        // A concurrent map is needed because async section callbacks write to it from worker
        // threads.
        Map<BlockPos, Material> result = new ConcurrentHashMap<>();

        // We process the chunk in vertical 16-block sections
        // with optional async support via CompletableFuture
        int minY = getMinY(world);
        int maxY = world.getMaxHeight();
        // Example: minY -64 and maxY 320 give 384 >> 4 = 24 sections. A range that is not a
        // multiple of 16 loses the remainder.
        int totalSections = (maxY - minY) >> 4; // 16 blocks per section

        if (config.isAsyncProcessing()) {
            List<CompletableFuture<Void>> futures = new ArrayList<>(totalSections);

            for (int sec = 0; sec < totalSections; sec++) {
                final int baseY = minY + (sec << 4);

                CompletableFuture<Void> future = engine
                        .processChunkSectionAsync(player, chunk, baseY >> 4, protectedBlocks)
                        .thenAccept(hiddenPositions -> {
                            // hiddenPositions encodes (lx, ly, lz) as packed by the engine
                            for (int encoded : hiddenPositions) {
                                // This decoding mirrors RaytraceEngine.encodePos: bits 12–15 hold
                                // lx, bits 8–11 hold lz, and bits 0–7 hold the y within the section.
                                int lx = (encoded >> 12) & 0xF;
                                int ly = encoded & 0xFF;
                                int lz = (encoded >> 8) & 0xF;
                                int worldX = (chunk.getX() << 4) + lx;
                                int worldY = baseY + ly;
                                int worldZ = (chunk.getZ() << 4) + lz;
                                result.put(new BlockPos(worldX, worldY, worldZ), replacement);
                            }
                        });
                futures.add(future);
            }

            // Wait for all sections with a timeout to avoid blocking indefinitely
            try {
                // The wait is capped at 2 s for all sections together; sections that have not
                // finished by then add nothing before the map is returned.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .get(2, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException
                    | ExecutionException e) {
                // Timeouts, interrupts and section failures are all silent unless debug is on, and
                // all of them are reported as a timeout.
                if (config.isDebugEnabled()) {
                    plugin.getLogger().warning("[TorvaVex] Chunk processing timed out at "
                            + chunk.getX() + "," + chunk.getZ());
                }
            }

        } else {
            // Synchronous processing
            for (int sec = 0; sec < totalSections; sec++) {
                int baseY = minY + (sec << 4);
                // Without async processing, each section is evaluated on the calling thread, one
                // after another.
                Set<Integer> hidden = engine.processChunkSection(player, chunk, baseY >> 4, protectedBlocks);
                int worldX, worldZ;
                for (int encoded : hidden) {
                    int lx = (encoded >> 12) & 0xF;
                    int ly = encoded & 0xFF;
                    int lz = (encoded >> 8) & 0xF;
                    worldX = (chunk.getX() << 4) + lx;
                    worldZ = (chunk.getZ() << 4) + lz;
                    result.put(new BlockPos(worldX, baseY + ly, worldZ), replacement);
                }
            }
        }

        return result;
    }

    private String getDimension(World world) {
        return switch (world.getEnvironment()) {
            case NETHER  -> "nether";
            case THE_END -> "end";
            default      -> "overworld";
        };
    }

    /**
     * Returns the minimum Y for the world, or 0 if the server does not
     * provide {@code getMinHeight()}.
     */
    private int getMinY(World world) {
        try {
            return world.getMinHeight();
        } catch (NoSuchMethodError e) {
            return 0; // Fallback for servers without getMinHeight()
        }
    }

    private long chunkKey(int cx, int cz) {
        // Masking stops a negative cz from sign-extending over cx. Example: (-1, 2) →
        // 0xFFFFFFFF00000002.
        return (((long) cx & 0xFFFFFFFFL) << 32) | ((long) cz & 0xFFFFFFFFL);
    }

    // =========================================================================
    // Inner type
    // =========================================================================

    /** Simple immutable world position key. */
    public static final class BlockPos {
        public final int x, y, z;

        public BlockPos(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BlockPos b)) return false;
            return x == b.x && y == b.y && z == b.z;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal positions always hash alike.
            int h = x;
            h = 31 * h + y;
            h = 31 * h + z;
            return h;
        }

        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }
    }
}
