/*
 * Checks that cached hide decisions stay fresh. Entries expire after the four-tick TTL, and a
 * break or place by a player drops that player's entries near the block. Quitting clears the
 * player's entries and mining count. Steve stands at (3.5, 11, 3.5), Alex at (5.5, 11, 5.5), and a
 * diamond ore sits buried at (8, 5, 8).
 */
package de.torvavex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.torvavex.Harness;
import de.torvavex.cache.RayResultCache;
import de.torvavex.engine.RaytraceEngine;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Keeping cached decisions fresh (J5). */
class BlockListenerTest {

    @TempDir
    Path dir;

    Harness h;
    StandInPlayer steve;
    StandInPlayer alex;
    Block ore;

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir);
        steve = h.stonePatchWithPlayer("Steve", 3.5, 3.5);
        alex = h.server.addPlayer("Alex", h.world.at(5.5, 11, 5.5));
        ore = h.world.getBlockAt(8, 5, 8);
        ore.setType(Material.DIAMOND_ORE);
    }

    /**
     * Makes one decision for this player and the buried ore, stored in the shared cache.
     */
    private void decide(StandInPlayer player) {
        h.plugin.getRaytraceEngine().shouldObfuscate(player, ore, Set.of(Material.DIAMOND_ORE));
    }

    @Test
    void decisionsExpireAfterTheTtl() {
        RaytraceEngine engine = h.plugin.getRaytraceEngine();
        decide(steve);
        // Four ticks later the entry still serves a hit; one more tick and it has expired, so the
        // hit count stays at 1.
        h.ticks(4);
        decide(steve);
        assertEquals(1, engine.getCacheHits());
        h.ticks(1);
        decide(steve);
        assertEquals(1, engine.getCacheHits());
    }

    @Test
    void breakOrPlaceDropsThatPlayersDecisionsAroundTheBlock() {
        RayResultCache cache = h.plugin.getRayResultCache();
        decide(steve);
        decide(alex);
        Block beside = h.world.getBlockAt(9, 6, 8);
        // Steve breaking a block one step off the ore drops only Steve's entry and leaves Alex's.
        h.fire(new BlockBreakEvent(beside, steve));
        h.server.runUntilIdle();
        assertEquals(1, cache.size());

        decide(alex);
        // Alex places a block at (8, 5, 3), five blocks from the ore along z, which is still near
        // enough to drop Alex's entry.
        Block sameColumn = h.world.getBlockAt(8, 5, 3);
        sameColumn.setType(Material.STONE);
        h.fire(new BlockPlaceEvent(sameColumn, alex));
        h.server.runUntilIdle();
        assertEquals(0, cache.size());
    }

    @Test
    void aPlayerWhoQuitsLeavesNothingBehind() {
        // Four diamond breaks give Steve a count just below an alert.
        for (int i = 0; i < 4; i++) {
            Block mined = h.world.getBlockAt(1, 2, 1);
            mined.setType(Material.DIAMOND_ORE);
            h.fire(new BlockBreakEvent(mined, steve));
        }
        h.server.runUntilIdle();
        decide(steve);
        decide(alex);

        // Quitting removes Steve's decision and leaves Alex's one entry. A fifth break after
        // rejoining raises no alert, so the count did not survive the quit.
        h.server.quit(steve);
        assertEquals(1, h.plugin.getRayResultCache().size());

        StandInPlayer back = h.server.addPlayer("Steve", h.world.at(3.5, 11, 3.5));
        Block mined = h.world.getBlockAt(1, 2, 1);
        mined.setType(Material.DIAMOND_ORE);
        h.fire(new BlockBreakEvent(mined, back));
        h.server.runUntilIdle();
        assertEquals(0, h.logged("may be using X-Ray"));
    }
}
