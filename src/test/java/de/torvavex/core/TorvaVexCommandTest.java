/*
 * Drives the torvavex command as a player holding torvavex.admin who stands on a stone patch.
 * Reload must put edited config.yml in force and empty the cache. Status and debug report settings
 * and counters, and bypasslist names online bypassers. Help, refusal and tab completion depend on
 * the argument and on the sender's permission, and the axr alias reaches the same command.
 */
package de.torvavex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.torvavex.Harness;
import de.torvavex.cache.RayResultCache;
import de.torvavex.engine.EngineMode;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class TorvaVexCommandTest {

    @TempDir
    Path dir;

    Harness h;
    StandInPlayer admin;

    /**
     * Each test gets a fresh server with the default config, with the admin standing at (3.5, 11,
     * 3.5) above the stone.
     */
    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir);
        admin = h.stonePatchWithPlayer("Admin", 3.5, 3.5, "torvavex.admin");
    }

    /**
     * Clears earlier messages first, so the list returned holds only this command's replies.
     */
    private List<String> run(StandInPlayer sender, String line) {
        sender.messages().clear();
        h.server.dispatchCommand(sender, line);
        return sender.messages();
    }

    private static boolean has(List<String> messages, String text) {
        return messages.stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void reloadPutsTheEditedConfigInForce() throws Exception {
        Block buried = h.world.getBlockAt(8, 5, 8);
        buried.setType(Material.DIAMOND_ORE);
        // One decision for a buried ore fills exactly one cache entry, which reload must drop.
        h.plugin.getRaytraceEngine().shouldObfuscate(admin, buried, Set.of(Material.DIAMOND_ORE));
        RayResultCache cache = h.plugin.getRayResultCache();
        assertEquals(1, cache.size());

        // Edits the mode, steps, TTL and the world's enabled flag, and removes EMERALD_ORE from
        // the overworld list. The enabled edit includes the following comment line so that it hits
        // the world section and no other enabled key.
        h.editConfig("mode: HYBRID", "mode: PROXIMITY", "ray_steps: 12", "ray_steps: 20",
                "cache_ttl_ticks: 4", "cache_ttl_ticks: 1", "enabled: true\n    # mode", "enabled: false\n    # mode",
                "    - EMERALD_ORE\n", "");
        assertTrue(has(run(admin, "torvavex reload"), "Configuration reloaded successfully."));

        assertEquals(EngineMode.PROXIMITY, h.plugin.getTorvaVexConfig().getEngineMode());
        assertEquals(20, h.plugin.getTorvaVexConfig().getRaySteps());
        assertFalse(h.plugin.getTorvaVexConfig().getWorldConfig("world").isEnabled());
        // The four default overworld ores minus the removed one leave three.
        assertEquals(3, h.plugin.getTorvaVexConfig().getProtectedBlocks("overworld").size());
        assertEquals(0, cache.size());
        // The new TTL of 1 tick holds for the same cache object, so an entry put after reload is
        // gone two ticks later.
        cache.put("key", true);
        h.ticks(2);
        assertNull(cache.get("key"));
    }

    @Test
    void statusShowsSettingsAndCounters() {
        // Loading chunk 0,0 with one buried ore starts the scan, and running until idle lets that
        // work finish before the counters are read.
        h.world.getBlockAt(8, 5, 8).setType(Material.DIAMOND_ORE);
        h.fire(new ChunkLoadEvent(h.world.getChunkAt(0, 0)));
        h.server.runUntilIdle();

        List<String> lines = run(admin, "torvavex status");
        assertTrue(has(lines, "Platform:    " + ChatColor.WHITE + "Bukkit 1.21.4-R0.1-SNAPSHOT"));
        assertTrue(has(lines, "Engine mode: " + ChatColor.WHITE + "HYBRID"));
        assertTrue(has(lines, "Cache size:  " + ChatColor.WHITE + "1 entries"));
        assertTrue(has(lines, "Cache TTL:   " + ChatColor.WHITE + "4 ticks"));
        assertTrue(has(lines, "Blocks hidden:  " + ChatColor.WHITE + "1"));
        assertTrue(has(lines, "Chunks scanned: " + ChatColor.WHITE + "24"));
        assertTrue(has(lines, "Rays cast:"));
        assertTrue(has(lines, "Cache hits:"));
    }

    @Test
    void debugReportsTheSettingAndHowToChangeIt() throws Exception {
        List<String> lines = run(admin, "torvavex debug");
        // Debug is off by default and the command cannot toggle it; the reply only points to
        // config.yml and reload.
        assertTrue(has(lines, "Debug mode is currently: " + ChatColor.RED + "DISABLED"));
        assertTrue(has(lines, "change 'debug.enabled' in config.yml and run /torvavex reload"));

        h.editConfig("debug:\n  enabled: false", "debug:\n  enabled: true");
        run(admin, "torvavex reload");
        assertTrue(has(run(admin, "torvavex debug"), ChatColor.GREEN + "ENABLED"));
    }

    @Test
    void bypassListNamesOnlinePlayersWithBypass() {
        assertTrue(has(run(admin, "torvavex bypasslist"), "No online players have bypass permission."));

        StandInPlayer alex = h.server.addPlayer("Alex", h.world.at(0, 11, 0), "torvavex.bypass");
        // Runs through the axr alias, and Alex is counted once he joins with torvavex.bypass.
        List<String> lines = run(admin, "axr bypasslist");
        assertTrue(has(lines, "Players with bypass (1):"));
        assertTrue(has(lines, "- " + ChatColor.WHITE + "Alex"));

        // After Alex quits the list is empty again, so only online players count.
        h.server.quit(alex);
        assertTrue(has(run(admin, "torvavex bypasslist"), "No online players have bypass permission."));
    }

    @Test
    void helpForNoOrUnknownArgumentAndRefusalWithoutPermission() {
        // Both no argument and an unknown one print the help listing.
        assertTrue(has(run(admin, "torvavex"), "/axr reload"));
        assertTrue(has(run(admin, "torvavex frobnicate"), "/axr bypasslist"));

        StandInPlayer guest = h.server.addPlayer("Guest", h.world.at(0, 11, 0));
        String prefix = ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "TorvaVex" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;
        // A sender without the admin permission gets exactly one prefixed refusal and nothing
        // else.
        assertEquals(List.of(prefix + ChatColor.RED + "You do not have permission."), List.copyOf(run(guest, "torvavex status")));
    }

    @Test
    void tabCompletionByPrefixForAdminsOnly() {
        // Subcommands are offered in a fixed order and filtered by prefix without regard to case,
        // so 'D' gives debug. Nothing is offered after the first argument, and nothing at all to
        // senders without permission.
        assertEquals(List.of("reload", "status", "debug", "bypasslist"), h.server.tabComplete(admin, "torvavex "));
        assertEquals(List.of("debug"), h.server.tabComplete(admin, "axr D"));
        assertEquals(List.of(), h.server.tabComplete(admin, "torvavex status "));

        StandInPlayer guest = h.server.addPlayer("Guest", h.world.at(0, 11, 0));
        assertEquals(List.of(), h.server.tabComplete(guest, "torvavex "));
    }
}
