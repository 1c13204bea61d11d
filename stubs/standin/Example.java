// Stand-in server, not an API type: the example that does the server's part for TorvaVex.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts TorvaVex on the stand-in server: a stone patch with buried diamond ores (one below
 * y 0) and an open one beside a player, a chunk load, fast diamond mining, then console
 * commands from standard input.
 */
public final class Example {

    private Example() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        StandInWorld world = server.createWorld("world", World.Environment.NORMAL);
        world.fill(0, -40, 0, 15, 10, 15, Material.STONE);
        world.getBlockAt(8, 5, 8).setType(Material.DIAMOND_ORE);   // buried in stone
        world.getBlockAt(8, -30, 8).setType(Material.DEEPSLATE_DIAMOND_ORE);  // buried below y 0
        world.getBlockAt(3, 10, 3).setType(Material.DIAMOND_ORE);  // open to the air above
        StandInPlayer steve = server.addPlayer("Steve", world.at(3.5, 11, 5.5), "torvavex.notify");

        JavaPlugin plugin = server.loadPlugin(new File("plugins"));
        server.enablePlugin(plugin);
        server.getPluginManager().callEvent(new ServerLoadEvent());

        server.getPluginManager().callEvent(new ChunkLoadEvent(world.getChunkAt(0, 0)));
        server.runUntilIdle();
        System.out.println("Block changes sent to Steve (buried ores at 8,5,8 and 8,-30,8; open ore at 3,10,3):");
        steve.sentBlocks().forEach(b -> System.out.println("  " + b));

        System.out.println("Steve mines five diamond ores in a row:");
        for (int x = 10; x < 15; x++) {
            Block ore = world.getBlockAt(x, 2, 12);
            ore.setType(Material.DIAMOND_ORE);
            server.getPluginManager().callEvent(new BlockBreakEvent(ore, steve));
            ore.setType(Material.AIR);
        }
        server.runUntilIdle();

        System.out.println("Console ready: type commands such as 'torvavex status' or 'axr reload'; end input to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            server.dispatchCommand(server.getConsoleSender(), line.strip());
            server.runUntilIdle();
        }
        server.disablePlugin(plugin);
    }
}
