/*
 * Checks the plug-in's lifecycle on a fresh server. Enabling logs the detected platform and ore
 * counts, starts worker threads, and registers the three listeners and the command. Disabling
 * shuts the worker pool and stops the metrics timer. The timer prints only when metrics are
 * enabled with a positive interval.
 */
package de.torvavex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torvavex.Harness;
import de.torvavex.listener.BlockListener;
import de.torvavex.listener.ChunkListener;
import de.torvavex.listener.TickListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.event.server.ServerLoadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class TorvaVexPluginTest {

    @TempDir
    Path dir;

    @Test
    void enableWiresEveryPartAndDisableShutsThePoolDown() throws Exception {
        Harness h = new Harness(dir);

        // The plug-in's data folder is TorvaVex inside the test folder.
        assertTrue(Files.isRegularFile(dir.resolve("TorvaVex/config.yml")));
        assertEquals(1, h.logged("[TorvaVex] Detected platform: Bukkit 1.21.4-R0.1-SNAPSHOT"));
        assertEquals(1, h.logged("Mode=HYBRID Ores(OW=4 Nether=1 End=0)"));
        assertTrue(h.plugin.getRaytraceEngine().getThreadCount() >= 1);
        // Exactly these three listener classes are registered and no other.
        assertEquals(Set.of(ChunkListener.class, BlockListener.class, TickListener.class),
                h.server.getPluginManager().listeners().stream().map(Object::getClass).collect(Collectors.toSet()));
        // The console, not only players, can run the command through the alias and get tab
        // completion.
        h.server.dispatchCommand(h.server.getConsoleSender(), "axr status");
        assertTrue(h.server.getConsoleSender().messages().stream().anyMatch(m -> m.contains("TorvaVex Status")));
        assertEquals(List.of("status"), h.server.tabComplete(h.server.getConsoleSender(), "torvavex st"));

        h.server.disablePlugin(h.plugin);
        StandInPlayer steve = h.stonePatchWithPlayer("Steve", 3.5, 3.5);
        // After disable, the worker pool refuses new chunk work by throwing
        // RejectedExecutionException instead of running it.
        assertThrows(RejectedExecutionException.class, () -> h.plugin.getRaytraceEngine()
                .processChunkSectionAsync(steve, h.world.getChunkAt(0, 0), 4, Set.of(Material.DIAMOND_ORE)));
    }

    @Test
    void serverLoadIsLogged() throws Exception {
        Harness h = new Harness(dir);
        h.fire(new ServerLoadEvent());
        assertEquals(1, h.logged("[TorvaVex] Server fully loaded. TorvaVex active."));
    }

    @Test
    void metricsArePrintedEveryIntervalUntilDisabled() throws Exception {
        // With an interval of 1 second, the report has appeared once within 20 ticks and twice
        // within 39. Each report also carries a worker thread line.
        Harness h = new Harness(dir, "print_stats_interval_seconds: 300", "print_stats_interval_seconds: 1");
        h.ticks(20);
        h.server.runUntilIdle();
        assertEquals(1, h.logged("Rays cast:"));
        h.ticks(19);
        h.server.runUntilIdle();
        assertEquals(2, h.logged("Rays cast:"));
        assertEquals(2, h.logged("Worker threads:"));

        // After disable, 40 more ticks add no report, so the timer ends with the plug-in.
        h.server.disablePlugin(h.plugin);
        h.ticks(40);
        h.server.runUntilIdle();
        assertEquals(2, h.logged("Rays cast:"));
    }

    @Test
    void noMetricsWhenOffOrIntervalNotPositive() throws Exception {
        // Metrics switched off and an interval of 0 both leave the log without stats across 40
        // ticks.
        Harness off = new Harness(dir.resolve("off"), "metrics:\n  enabled: true", "metrics:\n  enabled: false",
                "print_stats_interval_seconds: 300", "print_stats_interval_seconds: 1");
        Harness zero = new Harness(dir.resolve("zero"), "print_stats_interval_seconds: 300", "print_stats_interval_seconds: 0");
        for (Harness h : List.of(off, zero)) {
            h.ticks(40);
            h.server.runUntilIdle();
            assertEquals(0, h.logged("Rays cast:"));
        }
    }
}
