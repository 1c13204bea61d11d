// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

/**
 * A connected player.
 */
public interface Player extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    /** The location of the player's eyes, 1.62 blocks above the feet. */
    Location getEyeLocation();

    World getWorld();

    boolean isOnline();

    /** Shows this player another block at a location, leaving the world as it is. */
    void sendBlockChange(Location location, BlockData data);
}
