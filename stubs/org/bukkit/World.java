// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A world of blocks.
 */
public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    List<Player> getPlayers();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    Chunk getChunkAt(int x, int z);

    /** The dimension a world belongs to. */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
