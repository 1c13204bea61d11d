// Stand-in server, not an API type: a world of the stand-in server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A world held in memory; every block not set is AIR.
 */
public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();

    public StandInWorld(StandInServer server, String name, Environment environment, int minHeight, int maxHeight) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public int getMinHeight() { return minHeight; }

    @Override
    public int getMaxHeight() { return maxHeight; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    /**
     * This only wraps the coordinates, unlike Bukkit, which loads or generates the chunk.
     */
    @Override
    public Chunk getChunkAt(int x, int z) { return new StandInChunk(this, x, z); }

    @Override
    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (StandInPlayer player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) here.add(player);
        }
        return here;
    }

    /** A location in this world. */
    public Location at(double x, double y, double z) { return new Location(this, x, y, z); }

    /** Sets every block of the box between two corners, both included. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) setType(x, y, z, type);
            }
        }
    }

    Material getType(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), type);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** A chunk position of a world; equal for one world and position. */
    record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }

        @Override
        public World getWorld() { return world; }
    }

    /** A block position of a world, read and written through the world. */
    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() { return world.getType(x, y, z); }

        /**
         * This only records the material; Bukkit's setType also applies physics to the block and
         * its neighbours.
         */
        @Override
        public void setType(Material type) { world.setType(x, y, z, type); }

        @Override
        public World getWorld() { return world; }

        @Override
        public int getX() { return x; }

        @Override
        public int getY() { return y; }

        @Override
        public int getZ() { return z; }

        @Override
        public Location getLocation() { return new Location(world, x, y, z); }
    }
}
