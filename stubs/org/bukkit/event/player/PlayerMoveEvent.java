// Stand-in for the Bukkit server API (no registry here serves it).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A player moves from one location to another.
 */
public class PlayerMoveEvent extends Event {

    private final Player player;
    private final Location from;
    private final Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        this.player = player;
        this.from = from;
        this.to = to;
    }

    public Player getPlayer() { return player; }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }
}
