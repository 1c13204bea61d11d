// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit;

/**
 * A 16x16 column of a world; two chunks of one world at one position are equal.
 */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
