package de.torvavex.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.torvavex.Harness;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class RaytraceEngineTest {

    @TempDir
    Path dir;

    /**
     * Per mode, whether each ore is hidden from a player standing on a stone patch: one open to
     * the air in plain sight, one buried, one beside an air pocket inside the stone, and one in
     * the open beyond max_ray_distance.
     */
    @Test
    void eachModeHidesWhatItCannotSee() throws Exception {
        Map<EngineMode, boolean[]> expected = Map.of(
                EngineMode.PROXIMITY, new boolean[] {false, true, false, false},
                EngineMode.RAYTRACE, new boolean[] {false, true, true, true},
                EngineMode.HYBRID, new boolean[] {false, true, true, true});
        for (Map.Entry<EngineMode, boolean[]> mode : expected.entrySet()) {
            Harness h = new Harness(dir.resolve(mode.getKey().name()), "mode: HYBRID", "mode: " + mode.getKey());
            StandInPlayer steve = h.stonePatchWithPlayer("Steve", 3.5, 5.5);
            h.world.getBlockAt(12, 6, 12).setType(Material.AIR);
            Block[] ores = {
                h.world.getBlockAt(3, 10, 3), h.world.getBlockAt(8, 5, 8),
                h.world.getBlockAt(12, 5, 12), h.world.getBlockAt(3, 10, 80)
            };
            for (int i = 0; i < ores.length; i++) {
                ores[i].setType(Material.DIAMOND_ORE);
                boolean hidden = h.plugin.getRaytraceEngine().shouldObfuscate(steve, ores[i], Set.of(Material.DIAMOND_ORE));
                assertEquals(mode.getValue()[i], hidden, mode.getKey() + " ore " + i);
            }
        }
    }
}
