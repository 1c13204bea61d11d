// Stand-in server, not an API type: a player of the stand-in server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * A player with fixed permissions who keeps the messages and block changes sent to it. Its UUID
 * comes from its name, as on an offline-mode server, so a player who comes back keeps it.
 */
public class StandInPlayer implements Player {

    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<SentBlock> sentBlocks = Collections.synchronizedList(new ArrayList<>());
    private volatile Location location;
    private volatile boolean online = true;

    public StandInPlayer(String name, Location location, String... permissions) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.permissions = Set.of(permissions);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uniqueId; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    @Override
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public void sendBlockChange(Location at, BlockData data) {
        sentBlocks.add(new SentBlock(at.getBlockX(), at.getBlockY(), at.getBlockZ(), data.getMaterial()));
    }

    /** Moves the player without calling an event. */
    public void setLocation(Location location) { this.location = location; }

    void setOnline(boolean online) { this.online = online; }

    /** The messages sent to this player, in order. */
    public List<String> messages() { return messages; }

    /** The block changes sent to this player, in order. */
    public List<SentBlock> sentBlocks() { return sentBlocks; }

    /** One block change as the player's client would show it. */
    public record SentBlock(int x, int y, int z, Material material) {}
}
