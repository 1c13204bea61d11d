/*
 * Checks how the configuration reads edited config.yml text. Numbers out of range are clamped.
 * Unknown mode and material names fall back to a default or are dropped with a log line. A world
 * section applies only to its exact world name, and every other world gets the default section.
 */
package de.torvavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torvavex.Harness;
import de.torvavex.engine.EngineMode;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorvaVexConfigTest {

    @TempDir
    Path dir;

    @Test
    void outOfRangeNumbersAreClamped() throws Exception {
        // Each value lies past a bound: 100 steps is clamped to 64, a distance of 8 rises to 16, a
        // TTL of 0 becomes 1, and a pool size of -3 ends at 0.
        TorvaVexConfig config = new Harness(dir, "ray_steps: 12", "ray_steps: 100",
                "max_ray_distance: 64", "max_ray_distance: 8", "cache_ttl_ticks: 4", "cache_ttl_ticks: 0",
                "thread_pool_size: 0", "thread_pool_size: -3").plugin.getTorvaVexConfig();
        assertEquals(64, config.getRaySteps());
        assertEquals(16, config.getMaxRayDistance());
        assertEquals(1, config.getCacheTtlTicks());
        assertEquals(0, config.getThreadPoolSize());
    }

    @Test
    void invalidNamesFallBackOrAreSkipped() throws Exception {
        // The first edit un-comments a world-level mode set to 'upward' and the second sets the
        // global mode to 'sideways'. Both end as HYBRID, yet the engine.mode message is logged
        // once. The list edit adds one unknown name, logged once, and a padded lower-case
        // EMERALD_ORE, and neither raises the count of four overworld ores.
        Harness h = new Harness(dir, "    # mode: HYBRID   (unset: engine.mode)", "    mode: upward",
                "mode: HYBRID", "mode: sideways",
                "replacement_block: STONE", "replacement_block: NOT_A_BLOCK",
                "    - EMERALD_ORE\n", "    - EMERALD_ORE\n    - MITHRIL_ORE\n    - ' emerald_ore'\n");
        TorvaVexConfig config = h.plugin.getTorvaVexConfig();
        assertEquals(EngineMode.HYBRID, config.getEngineMode());
        assertEquals(1, h.logged("[TorvaVex] Invalid engine.mode, defaulting to HYBRID"));
        WorldConfig world = config.getWorldConfig("world");
        assertEquals(EngineMode.HYBRID, world.getMode());
        assertEquals(Material.STONE, world.getReplacementBlock());
        assertEquals(1, h.logged("[TorvaVex] Unknown material in config: MITHRIL_ORE"));
        assertEquals(4, config.getProtectedBlocks("overworld").size());
    }

    @Test
    void listedWorldsUseTheirOwnSectionAndOthersTheDefault() throws Exception {
        TorvaVexConfig config = new Harness(dir, "mode: HYBRID", "mode: raytrace", "worlds:\n", """
                worlds:
                  mining:
                    enabled: false
                    mode: proximity
                    replacement_block: glass
                """).plugin.getTorvaVexConfig();
        WorldConfig mining = config.getWorldConfig("mining");
        assertFalse(mining.isEnabled());
        assertEquals(EngineMode.PROXIMITY, mining.getMode());
        assertEquals(Material.GLASS, mining.getReplacementBlock());
        // World names match with case: 'Mining' misses the 'mining' section and gets the section
        // named default.
        WorldConfig other = config.getWorldConfig("Mining");
        assertEquals("default", other.getWorldName());
        assertTrue(other.isEnabled());
        assertEquals(EngineMode.RAYTRACE, other.getMode());
        // The upper-case environment name THE_NETHER still finds the nether list with its single
        // ore.
        assertEquals(Set.of(Material.ANCIENT_DEBRIS), config.getProtectedBlocks("THE_NETHER"));

        // Renaming the default section leaves no fallback, so an unlisted world gets null.
        assertNull(new Harness(dir.resolve("none"), "  default:", "  other:").plugin.getTorvaVexConfig()
                .getWorldConfig("world"));
    }
}
