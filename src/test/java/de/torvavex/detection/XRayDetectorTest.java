/*
 * Checks the mining detector fed by BlockBreakEvent. Enough breaks of one ore group raise one
 * alert, which is logged, sent to players with torvavex.notify and appended to the detection log
 * file. The alert also runs the configured console commands with their placeholders filled. The
 * detector stays silent when detection is off or the miner has torvavex.bypass.
 */
package de.torvavex.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torvavex.Harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class XRayDetectorTest {

    @TempDir
    Path dir;

    private static final String ALERT = "Steve \u00a7cmay be using X-Ray";

    /** The player breaks one block of each given type, each at 3,2,12. */
    private static void mine(Harness h, StandInPlayer player, Material... ores) {
        // Reuses one spot by setting the ore, firing the break and clearing it to air, since
        // firing the event does not itself remove the block.
        for (Material ore : ores) {
            Block block = h.world.getBlockAt(3, 2, 12);
            block.setType(ore);
            h.fire(new BlockBreakEvent(block, player));
            block.setType(Material.AIR);
        }
        // The queue is drained once after all breaks, so any scheduled detection work has finished
        // before the checks.
        h.server.runUntilIdle();
    }

    @Test
    void reachingAThresholdAlertsEveryWhere() throws Exception {
        Harness h = new Harness(dir, "on_detection_commands: []", "on_detection_commands: ['kick %player% %world% %x% %y% %z%']");
        StandInPlayer steve = h.server.addPlayer("Steve", h.world.at(0, 3, 12));
        StandInPlayer staff = h.server.addPlayer("Staff", h.world.at(0, 3, 14), "torvavex.notify");

        // Four diamond breaks stay below the threshold; the fifth alerts with a count of 5.
        mine(h, steve, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE);
        assertEquals(0, h.logged(ALERT));
        mine(h, steve, Material.DIAMOND_ORE);

        assertEquals(1, h.logged(ALERT + " \u00a77| Category: \u00a7ediamond \u00a77| Count/min: \u00a7e5"));
        assertEquals(1, staff.messages().size());
        assertTrue(steve.messages().isEmpty());
        List<String> file = Files.readAllLines(dir.resolve("detections.log"));
        assertEquals(1, file.size());
        assertTrue(file.get(0).endsWith("ALERT player=Steve uuid=" + steve.getUniqueId()
                + " category=diamond count=5 world=world x=3 y=2 z=12"), file.get(0));
        // The placeholders become the name, world and block coordinates. The test server has no
        // kick command, so the console reports it unknown, which shows the command ran once as
        // console.
        assertEquals(List.of("Unknown command: kick Steve world 3 2 12"), h.server.getConsoleSender().messages());
    }

    @Test
    void nothingWhenDetectionIsOffOrThePlayerBypasses() throws Exception {
        Harness off = new Harness(dir.resolve("off"), "detection:\n  enabled: true", "detection:\n  enabled: false");
        StandInPlayer steve = off.server.addPlayer("Steve", off.world.at(0, 3, 12));
        Harness bypass = new Harness(dir.resolve("bypass"));
        StandInPlayer bypasser = bypass.server.addPlayer("Steve", bypass.world.at(0, 3, 12), "torvavex.bypass");

        for (Harness h : List.of(off, bypass)) {
            StandInPlayer player = h == off ? steve : bypasser;
            mine(h, player, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE,
                    Material.DIAMOND_ORE);
            assertEquals(0, h.logged(ALERT));
            // Neither case writes a detection log file at all.
            assertFalse(Files.exists(h.dir.resolve("detections.log")));
        }
    }

    @Test
    void groupsCountApartAndRestartAfterAnAlert() throws Exception {
        Harness h = new Harness(dir, "notify_staff: true", "notify_staff: false", "log_to_file: true", "log_to_file: false");
        StandInPlayer steve = h.server.addPlayer("Steve", h.world.at(0, 3, 12));
        StandInPlayer staff = h.server.addPlayer("Staff", h.world.at(0, 3, 14), "torvavex.notify");

        // Diamond and deepslate diamond share the diamond group, while emerald and stone count
        // apart. The group reaches four here, and the fifth break, a deepslate ore, alerts.
        mine(h, steve, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.EMERALD_ORE, Material.EMERALD_ORE,
                Material.DEEPSLATE_DIAMOND_ORE, Material.DIAMOND_ORE, Material.STONE);
        assertEquals(0, h.logged(ALERT));
        mine(h, steve, Material.DEEPSLATE_DIAMOND_ORE);
        assertEquals(1, h.logged("Category: \u00a7ediamond"));

        // After an alert the count starts over, so four more diamonds raise no second alert. With
        // staff notice and file logging off, staff get nothing and no file appears.
        mine(h, steve, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE, Material.DIAMOND_ORE);
        assertEquals(1, h.logged(ALERT));
        assertTrue(staff.messages().isEmpty());
        assertFalse(Files.exists(dir.resolve("detections.log")));
    }
}
