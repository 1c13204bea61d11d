package de.torvavex.engine;

import de.torvavex.cache.RayResultCache;
import de.torvavex.config.TorvaVexConfig;
import de.torvavex.config.WorldConfig;
import de.torvavex.core.TorvaVexPlugin;
import de.torvavex.util.ServerCapabilities;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Core obfuscation engine.
 *
 * <p>Decides whether a protected block should be visible to a given player.
 * The engine supports three modes: RAYTRACE, PROXIMITY, and HYBRID.
 *
 * <p>Section processing can be run off the main thread via
 * {@link #processChunkSectionAsync}.
 *
 * <p>Statistics use atomic counters.
 */
public class RaytraceEngine {

    private final TorvaVexPlugin plugin;
    private TorvaVexConfig config;
    private final RayResultCache cache;
    private final ServerCapabilities caps;

    /** Dedicated thread pool for engine work (created in {@link #initialize()}). */
    private ForkJoinPool workerPool;

    // Statistics
    private final AtomicLong totalRaysCast       = new AtomicLong();
    private final AtomicLong totalBlocksHidden    = new AtomicLong();
    private final AtomicLong totalChunksScanned   = new AtomicLong();
    private final AtomicLong cacheHits            = new AtomicLong();

    // Neighbour offsets: all 6 faces of a block
    private static final int[][] NEIGHBORS_6 = {
            {1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}
    };

    // Offset of the extra ray origins around the eye position
    private static final double EYE_SPREAD = 0.30; // sample 7 rays from eye

    public RaytraceEngine(TorvaVexPlugin plugin, TorvaVexConfig config,
                          RayResultCache cache, ServerCapabilities caps) {
        this.plugin = plugin;
        this.config = config;
        this.cache = cache;
        this.caps = caps;
    }

    /** Initialises the worker pool. */
    public void initialize() {
        int threads = config.getThreadPoolSize();
        // A value of zero or less means automatic: cores minus one, with a minimum of 1. Example:
        // 8 cores → 7 threads.
        if (threads <= 0) {
            threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        }
        // asyncMode=true gives FIFO order for submitted tasks; the null handler leaves uncaught
        // worker errors to default handling.
        this.workerPool = new ForkJoinPool(threads, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
        plugin.getLogger().info("[TorvaVex] Engine initialized with " + threads + " worker threads.");
    }

    /** Shuts down the worker pool gracefully. */
    public void shutdown() {
        if (workerPool != null && !workerPool.isShutdown()) {
            workerPool.shutdown();
            try {
                // The pool waits at most 5 s. Tasks still running are not cancelled, and an
                // interrupt is re-flagged for the caller.
                workerPool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Called on plugin reload to pick up new config. */
    public void reload(TorvaVexConfig newConfig) {
        // Cached decisions were computed under the old config, so they are all dropped.
        this.config = newConfig;
        cache.invalidateAll();
    }

    // =========================================================================
    // Block-level obfuscation decision
    // =========================================================================

    /**
     * Determines whether a single block should be obfuscated for a given player.
     *
     * <p>This is the hot-path method; it must be fast.
     *
     * @param player              the player who will receive the chunk
     * @param block               the block to evaluate
     * @param protectedMaterials  set of materials to hide
     * @return {@code true} if the block should be replaced with a decoy
     */
    public boolean shouldObfuscate(Player player, Block block, Set<Material> protectedMaterials) {
        // Fast-path: skip if block material is not in protected set
        if (!protectedMaterials.contains(block.getType())) return false;

        // Fast-path: skip if player has bypass permission
        if (player.hasPermission("torvavex.bypass")) return false;

        // Check cache
        String cacheKey = buildCacheKey(player, block);
        // A cache hit returns before the world-config check below.
        Boolean cached = cache.get(cacheKey);
        if (cached != null) {
            cacheHits.incrementAndGet();
            return cached;
        }

        // Compute
        WorldConfig worldCfg = config.getWorldConfig(block.getWorld().getName());
        // A missing or disabled world config returns false without caching it.
        if (worldCfg == null || !worldCfg.isEnabled()) return false;

        boolean hide = computeObfuscation(player, block, worldCfg.getMode());

        cache.put(cacheKey, hide);

        // Only fresh computations are counted; cache hits do not add to totalBlocksHidden.
        if (hide) totalBlocksHidden.incrementAndGet();

        return hide;
    }

    /**
     * Batch-evaluates all blocks in a chunk section for a player.
     *
     * @param player       the viewing player
     * @param chunk        the Bukkit chunk (must already be loaded/generated)
     * @param sectionY     the vertical section index (-1 = y -16 to -1, 0 = y 0-15, 1 = y 16-31, …)
     * @param protectedMaterials  materials to check
     * @return the set of hidden block positions, each packed as
     *         (lx &amp; 0xF) &lt;&lt; 12 | (lz &amp; 0xF) &lt;&lt; 8 | (ly &amp; 0xFF), ly being 0-15
     *         within the section
     */
    public Set<Integer> processChunkSection(Player player, Chunk chunk,
                                             int sectionY,
                                             Set<Material> protectedMaterials) {
        // At low TPS the whole section is skipped, so nothing in it is hidden.
        if (shouldSkipForTps()) {
            return Collections.emptySet();
        }

        Set<Integer> hiddenPositions = new HashSet<>();
        WorldConfig worldCfg = config.getWorldConfig(chunk.getWorld().getName());
        if (worldCfg == null || !worldCfg.isEnabled()) return hiddenPositions;

        int baseY = sectionY << 4; // sectionY * 16
        int processed = 0;
        // Example: maxBlocksPerTick 2048 on Folia with foliaMaxTasksPerTick 64 gives min(2048,
        // 1024) = 1024 of the section's 4096 blocks.
        int limit = Math.min(config.getMaxBlocksPerTick(),
                caps.isFolia() ? config.getFoliaMaxTasksPerTick() * 16 : Integer.MAX_VALUE);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int ly = 0; ly < 16; ly++) {
                    // The post-increment stops after exactly limit evaluations. Because y is the
                    // innermost loop, higher lx columns are the ones left unscanned. A cut-short
                    // section still counts as scanned.
                    if (processed++ >= limit) {
                        // Block limit reached; stop scanning this section
                        totalChunksScanned.incrementAndGet();
                        return hiddenPositions;
                    }

                    int worldX = (chunk.getX() << 4) + lx;
                    int worldY = baseY + ly;
                    int worldZ = (chunk.getZ() << 4) + lz;

                    Block block = chunk.getWorld().getBlockAt(worldX, worldY, worldZ);
                    if (protectedMaterials.contains(block.getType())
                            && shouldObfuscate(player, block, protectedMaterials)) {
                        // The stored y is the local 0–15 offset; the caller adds the section base.
                        hiddenPositions.add(encodePos(lx, ly, lz));
                    }
                }
            }
        }

        totalChunksScanned.incrementAndGet();
        return hiddenPositions;
    }

    /**
     * Submits section processing to the worker pool.
     *
     * @return a completable future that resolves to the hidden position set
     */
    public CompletableFuture<Set<Integer>> processChunkSectionAsync(Player player,
                                                                     Chunk chunk,
                                                                     int sectionY,
                                                                     Set<Material> protectedMaterials) {
        // This needs initialize() to have run first; supplyAsync throws NullPointerException when
        // the executor is null.
        return CompletableFuture.supplyAsync(
                () -> processChunkSection(player, chunk, sectionY, protectedMaterials),
                workerPool
        );
    }

    // =========================================================================
    // Core computation
    // =========================================================================

    private boolean computeObfuscation(Player player, Block block, EngineMode mode) {
        return switch (mode) {
            // PROXIMITY ignores the player's position: any protected block with no transparent
            // neighbour is hidden.
            case PROXIMITY  -> !hasAdjacentTransparent(block);
            case RAYTRACE   -> !isVisibleByRaytrace(player, block);
            case HYBRID     -> {
                // Quick proximity pre-check: if not adjacent to anything transparent
                // it's buried — hide immediately without ray-cast
                if (!hasAdjacentTransparent(block)) yield true;
                // Otherwise, do the more expensive ray-trace
                yield !isVisibleByRaytrace(player, block);
            }
        };
    }

    // =========================================================================
    // Proximity check (PROXIMITY + HYBRID pre-filter)
    // =========================================================================

    /**
     * Returns {@code true} if any of the 6 cardinal neighbours of the block is
     * "transparent" (i.e., the block face is exposed and could be seen by a player).
     *
     * <p>Each neighbour's {@link Block#getType()} is checked with
     * {@link #isTransparent(Material)}.
     */
    private boolean hasAdjacentTransparent(Block block) {
        World world = block.getWorld();
        int x = block.getX(), y = block.getY(), z = block.getZ();

        // The loop returns at the first transparent neighbour, so it makes at most 6 block
        // lookups.
        for (int[] d : NEIGHBORS_6) {
            Block neighbour = world.getBlockAt(x + d[0], y + d[1], z + d[2]);
            if (isTransparent(neighbour.getType())) return true;
        }
        return false;
    }

    /**
     * Determines whether a material allows a player to see behind/through it.
     * We conservatively treat all non-occluding materials as transparent.
     */
    private boolean isTransparent(Material mat) {
        return mat.isAir()
                || !mat.isOccluding()
                || mat == Material.WATER
                || mat == Material.LAVA
                || mat == Material.GLASS
                || mat == Material.GLASS_PANE;
    }

    // =========================================================================
    // Ray-trace check
    // =========================================================================

    /**
     * Casts rays from the player's eye position toward the block center.
     *
     * <p>Each ray is sampled at a fixed number of evenly spaced steps.
     *
     * <p>Returns {@code true} if ANY ray is unobstructed (block is visible).
     * Rays are cast from multiple points around the eye.
     */
    private boolean isVisibleByRaytrace(Player player, Block block) {
        Location eye = player.getEyeLocation();
        double distSq = eye.distanceSquared(block.getLocation().add(0.5, 0.5, 0.5));

        // Out of configured max distance — treat as not visible
        int maxDist = config.getMaxRayDistance();
        // Squared distances are compared to avoid a square root. Example: maxDist 64 → limit 4096.
        // Beyond this distance, RAYTRACE and HYBRID hide the block.
        if (distSq > (double) maxDist * maxDist) return false;

        int steps = config.getRaySteps();

        // Cast rays from multiple eye points to catch edge cases
        for (double[] off : RAY_ORIGINS_OFFSET) {
            double ox = eye.getX() + off[0];
            double oy = eye.getY() + off[1];
            double oz = eye.getZ() + off[2];

            if (castRay(block.getWorld(), ox, oy, oz,
                    block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5, steps)) {
                // totalRaysCast adds the configured step count per ray, whether or not the ray
                // stopped early.
                totalRaysCast.addAndGet(steps);
                return true; // visible via at least one ray
            }

            totalRaysCast.addAndGet(steps);
        }

        return false; // all rays blocked
    }

    /**
     * Ray origin offsets relative to eye: center + 6 axis offsets.
     * Total = 7 rays per block.
     */
    private static final double[][] RAY_ORIGINS_OFFSET = {
            {0,            0,    0},     // center
            { EYE_SPREAD,  0,    0},     // +x
            {-EYE_SPREAD,  0,    0},     // -x
            {0,            EYE_SPREAD, 0}, // +y
            {0,           -EYE_SPREAD, 0}, // -y
            {0,            0,    EYE_SPREAD}, // +z
            {0,            0,   -EYE_SPREAD}, // -z
    };

    /**
     * Casts a single sampled ray from (ox, oy, oz) toward (tx, ty, tz).
     *
     * @return {@code true} if the ray reaches the target without hitting an opaque block
     */
    private boolean castRay(World world,
                             double ox, double oy, double oz,
                             double tx, double ty, double tz,
                             int steps) {
        // Per-step increment. Example: a target 10 blocks away with 20 steps moves 0.5 blocks per
        // step. With steps of 0 or 1 no point is sampled and the ray counts as clear.
        double dx = (tx - ox) / steps;
        double dy = (ty - oy) / steps;
        double dz = (tz - oz) / steps;

        double cx = ox, cy = oy, cz = oz;
        int tbx = (int) Math.floor(tx), tby = (int) Math.floor(ty), tbz = (int) Math.floor(tz);

        // Samples run from i=1 to steps-1, so the target centre is never tested. A sample inside
        // the target block has reached it, so the target's own opacity never blocks its ray.
        for (int i = 1; i < steps; i++) { // skip i=0 (player's own space)
            cx += dx; cy += dy; cz += dz;

            int bx = (int) Math.floor(cx);
            int by = (int) Math.floor(cy);
            int bz = (int) Math.floor(cz);
            if (bx == tbx && by == tby && bz == tbz) return true;

            Material mat = world.getBlockAt(bx, by, bz).getType();
            // Only occluding blocks stop a ray, so rays pass through glass, water and other
            // non-occluding blocks.
            if (mat.isOccluding() && !mat.isAir()) {
                return false; // blocked — ray ended here
            }
        }
        return true; // reached target — block is visible
    }

    // =========================================================================
    // TPS check
    // =========================================================================

    /**
     * Returns {@code true} if processing should be skipped due to low TPS.
     * Only meaningful on Paper/Purpur/Folia which expose {@code getTPS()}.
     */
    private boolean shouldSkipForTps() {
        // Platforms without getTPS() never skip.
        if (!caps.isPaper() && !caps.isPurpur() && !caps.isFolia()) return false;

        try {
            // Uses reflection to call Paper's server.getTPS() to avoid NoSuchMethodError on Spigot
            Method m = Bukkit.getServer().getClass()
                    .getMethod("getTPS");
            // tps[0] is the shortest averaging window in the array returned by getTPS().
            double[] tps = (double[]) m.invoke(Bukkit.getServer());
            if (tps != null && tps.length > 0 && tps[0] < config.getSkipBelowTps()) {
                return true;
            }
        } catch (Exception ignored) {
            // TPS not available — don't skip
        }
        return false;
    }

    // =========================================================================
    // Key helpers
    // =========================================================================

    private String buildCacheKey(Player player, Block block) {
        // The player part is the same hex form that BlockListener and ChunkListener drop by prefix.
        // The world comes last, so their player and x:y prefixes still match.
        return Long.toHexString(player.getUniqueId().getLeastSignificantBits())
                + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ()
                + ":" + block.getWorld().getName();
    }

    /**
     * Encodes a chunk-local block position into a single int.
     * Layout: (lx & 0xF) << 12 | (lz & 0xF) << 8 | (ly & 0xFF)
     */
    private int encodePos(int lx, int ly, int lz) {
        // Example: lx=3, lz=5, ly=6 → (3<<12)|(5<<8)|6 = 13574. Only the low 8 bits of ly are
        // kept, more than the 0–15 of a section needs.
        return ((lx & 0xF) << 12) | ((lz & 0xF) << 8) | (ly & 0xFF);
    }

    // =========================================================================
    // Statistics accessors
    // =========================================================================

    public long getTotalRaysCast()      { return totalRaysCast.get(); }
    public long getTotalBlocksHidden()  { return totalBlocksHidden.get(); }
    public long getTotalChunksScanned() { return totalChunksScanned.get(); }
    public long getCacheHits()          { return cacheHits.get(); }
    /**
     * Returns 0 until initialize() has created the pool.
     */
    public int  getThreadCount()        { return workerPool == null ? 0 : workerPool.getParallelism(); }
}
