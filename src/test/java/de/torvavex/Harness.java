package de.torvavex;

import de.torvavex.core.TorvaVexPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.Event;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/**
 * Test helper: TorvaVex loaded from its plugin.yml and enabled on a fresh stand-in server, with
 * its data folder under a test's folder and config.yml edited as the test asks.
 */
public final class Harness {

    public final StandInServer server = new StandInServer();
    public final StandInWorld world = server.createWorld("world", World.Environment.NORMAL);
    public final TorvaVexPlugin plugin;
    public final Path dir;

    /**
     * Writes the default config.yml with each edit ("old text", "new text", ...) applied and the
     * detection log moved into {@code dir}, then enables the plug-in.
     */
    public Harness(Path dir, String... edits) throws IOException {
        this.dir = dir;
        plugin = (TorvaVexPlugin) server.loadPlugin(dir.toFile());
        String config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), config.replace("plugins/TorvaVex/logs/detections.log",
                dir.resolve("detections.log").toString().replace('\\', '/')));
        editConfig(edits);
        server.enablePlugin(plugin);
    }

    public Path configFile() {
        return plugin.getDataFolder().toPath().resolve("config.yml");
    }

    /** Replaces text in config.yml, pair by pair; each old text must be there. */
    public void editConfig(String... edits) throws IOException {
        String config = Files.readString(configFile());
        for (int i = 0; i < edits.length; i += 2) {
            if (!config.contains(edits[i])) throw new IllegalArgumentException("not in config.yml: " + edits[i]);
            config = config.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(configFile(), config);
    }

    /** A stone box around (0..15, 0..10, 0..15) with the player on top at (x, 11, z). */
    public StandInPlayer stonePatchWithPlayer(String name, double x, double z, String... permissions) {
        world.fill(0, 0, 0, 15, 10, 15, Material.STONE);
        return server.addPlayer(name, world.at(x, 11, z), permissions);
    }

    public void fire(Event event) {
        server.getPluginManager().callEvent(event);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /** How many logged lines contain the text. */
    public long logged(String text) {
        synchronized (server.log()) {
            return server.log().stream().filter(line -> line.contains(text)).count();
        }
    }
}
