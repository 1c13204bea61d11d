package de.torvavex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torvavex.Harness;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInPlayer.SentBlock;
import standin.StandInWorld;

class ChunkListenerTest {

    @TempDir
    Path dir;

    /**
     * The change expected for the ore at 8,5,8, which the stone fill surrounds on every side:
     * stone is sent in its place.
     */
    private static final SentBlock BURIED_HIDDEN = new SentBlock(8, 5, 8, Material.STONE);

    /** A buried diamond ore at 8,5,8 and one open to the air at 3,10,3, in chunk 0,0. */
    private static void placeOres(StandInWorld world) {
        world.fill(0, 0, 0, 15, 10, 15, Material.STONE);
        world.getBlockAt(8, 5, 8).setType(Material.DIAMOND_ORE);
        // Layer 10 is the top of the fill and nothing is placed above it, so this ore is expected
        // never to appear in any player's changes.
        world.getBlockAt(3, 10, 3).setType(Material.DIAMOND_ORE);
    }

    @Test
    void chunkLoadHidesWhatNearbyPlayersCannotSee() throws Exception {
        Harness h = new Harness(dir);
        placeOres(h.world);
        StandInPlayer steve = h.server.addPlayer("Steve", h.world.at(3.5, 11, 5.5));
        StandInPlayer alex = h.server.addPlayer("Alex", h.world.at(4.5, 11, 5.5), "torvavex.bypass");
        // Far stands at block x 48, in chunk 3, while the ores are all in chunk 0.
        StandInPlayer far = h.server.addPlayer("Far", h.world.at(48.5, 11, 0.5));

        h.fire(new ChunkLoadEvent(h.world.getChunkAt(0, 0)));
        h.server.runUntilIdle();

        assertEquals(List.of(BURIED_HIDDEN), steve.sentBlocks());
        assertEquals(List.of(), alex.sentBlocks());
        assertEquals(List.of(), far.sentBlocks());
    }

    @Test
    void onlyTheDimensionsOwnBlocksInConfiguredEnabledWorlds() throws Exception {
        Harness h = new Harness(dir);
        StandInWorld nether = h.server.createWorld("world_nether", World.Environment.NETHER);
        placeOres(nether);
        // In the nether only this debris comes back, as stone; the buried diamond ore beside it is
        // not sent.
        nether.getBlockAt(9, 5, 8).setType(Material.ANCIENT_DEBRIS);
        StandInPlayer inNether = h.server.addPlayer("Nether", nether.at(3.5, 11, 5.5));
        h.fire(new ChunkLoadEvent(nether.getChunkAt(0, 0)));
        h.server.runUntilIdle();
        assertEquals(List.of(new SentBlock(9, 5, 8, Material.STONE)), inNether.sentBlocks());

        // Each of these harnesses gets a pair of config fragments, and in both the loaded chunk
        // sends Steve nothing.
        Harness disabled = new Harness(dir.resolve("disabled"), "enabled: true\n    # mode", "enabled: false\n    # mode");
        Harness unconfigured = new Harness(dir.resolve("unconfigured"), "  default:", "  other:");
        for (Harness each : List.of(disabled, unconfigured)) {
            placeOres(each.world);
            StandInPlayer steve = each.server.addPlayer("Steve", each.world.at(3.5, 11, 5.5));
            each.fire(new ChunkLoadEvent(each.world.getChunkAt(0, 0)));
            each.server.runUntilIdle();
            assertEquals(List.of(), steve.sentBlocks());
        }
    }

    @Test
    void eachPlayersRequestForAChunkOfAWorldIsItsOwnWork() throws Exception {
        Harness h = new Harness(dir);
        StandInWorld second = h.server.createWorld("world_two", World.Environment.NORMAL);
        placeOres(h.world);
        placeOres(second);
        List<StandInPlayer> players = List.of(h.server.addPlayer("Steve", h.world.at(3.5, 11, 5.5)),
                h.server.addPlayer("Alex", h.world.at(4.5, 11, 5.5)),
                h.server.addPlayer("Sam", second.at(3.5, 11, 5.5)));

        h.fire(new ChunkLoadEvent(h.world.getChunkAt(0, 0)));
        h.fire(new ChunkLoadEvent(second.getChunkAt(0, 0)));
        h.server.runUntilIdle();

        // Two players in one chunk and one in the same chunk of another world each get the buried
        // ore exactly once.
        for (StandInPlayer player : players) assertEquals(List.of(BURIED_HIDDEN), player.sentBlocks(), player.getName());
    }

    @Test
    void blocksBelowZeroAndAbove255AreHiddenWhereTheyAre() throws Exception {
        for (String async : List.of("true", "false")) {
            Harness h = new Harness(dir.resolve(async), "async_processing: true", "async_processing: " + async);
            h.world.fill(0, -40, 0, 15, 10, 15, Material.STONE);
            // The high ore sits at the centre of this 3x3x3 box, and the deep one inside the fill
            // down to -40, so both are enclosed.
            h.world.fill(4, 299, 4, 6, 301, 6, Material.STONE);
            h.world.getBlockAt(8, -30, 8).setType(Material.DEEPSLATE_DIAMOND_ORE);
            h.world.getBlockAt(5, 300, 5).setType(Material.DIAMOND_ORE);
            StandInPlayer steve = h.server.addPlayer("Steve", h.world.at(3.5, 11, 5.5));
            h.fire(new ChunkLoadEvent(h.world.getChunkAt(0, 0)));
            h.server.runUntilIdle();
            // Compared as sets, so the order in which the two changes arrive does not matter.
            assertEquals(Set.of(new SentBlock(8, -30, 8, Material.STONE), new SentBlock(5, 300, 5, Material.STONE)),
                    Set.copyOf(steve.sentBlocks()), "async_processing: " + async);
        }
    }

    @Test
    void enteringAChunkProcessesItOnceForThatPlayer() throws Exception {
        Harness h = new Harness(dir);
        placeOres(h.world);
        // Block x 20 lies in chunk 1 (20 >> 4), beside the ores' chunk 0, so the first move stays
        // in chunk 1.
        StandInPlayer steve = h.server.addPlayer("Steve", h.world.at(20.5, 11, 5.5));
        move(h, steve, 20.5, 5.5, 21.5);
        assertEquals(List.of(), steve.sentBlocks());

        move(h, steve, 16.5, 5.5, 15.5);
        List<SentBlock> onEntry = List.copyOf(steve.sentBlocks());
        assertTrue(onEntry.contains(BURIED_HIDDEN));
        // Leaving chunk 0 and coming back must add nothing to what the first entry sent.
        move(h, steve, 15.5, 5.5, 16.5);
        move(h, steve, 16.5, 5.5, 15.5);
        assertEquals(onEntry, steve.sentBlocks());
    }

    /** Moves the player along x at height 11, calling PlayerMoveEvent as the server does. */
    private static void move(Harness h, StandInPlayer player, double fromX, double z, double toX) {
        Location to = h.world.at(toX, 11, z);
        h.fire(new PlayerMoveEvent(player, h.world.at(fromX, 11, z), to));
        // The location changes only after the handlers have run, so they still see the player at
        // the start of the move.
        player.setLocation(to);
        h.server.runUntilIdle();
    }
}
