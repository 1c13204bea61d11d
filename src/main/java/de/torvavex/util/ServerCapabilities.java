/*
 * Probes the running server once at startup by checking for platform-specific classes and parsing
 * the Bukkit version string. It stores the results as flags, a display name and a numeric version
 * code. detect() must run before any getter: until then every flag is false, the name is null and
 * the version is 0. When a server matches several platforms, the name follows the first match in
 * the order Folia, Purpur, Paper, Spigot. The version-gated helpers compare their thresholds
 * against the stored code.
 */
package de.torvavex.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Detects server type and capabilities at startup.
 */
public class ServerCapabilities {

    private final JavaPlugin plugin;

    private boolean isFolia;
    private boolean isPaper;
    private boolean isPurpur;
    private boolean isSpigot;
    private boolean hasPaperChunkAPI;
    private boolean hasPacketListening;
    private boolean hasAsyncChunkLoad;
    private String platformName;
    private int serverVersion;

    public ServerCapabilities(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void detect() {
        // Detect server type by class existence
        isFolia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        isPurpur = classExists("org.purpurmc.purpur.PurpurConfig");
        // Either of two class names sets the Paper flag.
        isPaper = classExists("com.destroystokyo.paper.PaperConfig")
               || classExists("io.papermc.paper.configuration.GlobalConfiguration");
        isSpigot = classExists("org.spigotmc.SpigotConfig");

        // Detect Paper Chunk API
        hasPaperChunkAPI = classExists("io.papermc.paper.world.generation.CraftChunkData")
                        || classExists("com.destroystokyo.paper.event.block.BlockDestroyEvent");

        // Packet listening support
        hasPacketListening = isPaper || isPurpur || isFolia;

        // Async chunk loading (Paper)
        hasAsyncChunkLoad = isPaper || isPurpur || isFolia;

        // Parse server version
        String v = Bukkit.getBukkitVersion();
        // parseVersion catches every Exception, so this step cannot abort detect() and the getters
        // below still get values.
        this.serverVersion = parseVersion(v);

        // Set platform name
        if (isFolia) platformName = "Folia " + v;
        else if (isPurpur) platformName = "Purpur " + v;
        else if (isPaper) platformName = "Paper " + v;
        else if (isSpigot) platformName = "Spigot " + v;
        else platformName = "Bukkit " + v;

        plugin.getLogger().info("[TorvaVex] Detected platform: " + platformName);
        plugin.getLogger().info("[TorvaVex] Version code: " + serverVersion);
    }

    /** Parse "1.21.4" → 12104 (supports major.minor.patch) */
    private int parseVersion(String raw) {
        // Only the text before the first hyphen is used, so 1.21.4-R0.1-SNAPSHOT becomes 1.21.4.
        try {
            // Strip suffixes like "-R0.1-SNAPSHOT"
            String clean = raw.split("-")[0];
            String[] parts = clean.split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            // Minor and patch get two decimal digits each: 1.21.4 gives 10000 + 2100 + 4 = 12104,
            // and 1.21 gives 12100. A minor or patch of 100 or more would spill into the next
            // field.
            return major * 10000 + minor * 100 + patch;
        } catch (Exception e) {
            // A parse failure, such as a non-numeric part or an empty string, returns 11600.
            // hasNetherUpdate is then true and hasDeepslateOres and hasTrialChambers are false.
            return 11600; // default for 1.16
        }
    }

    private static boolean classExists(String className) {
        try {
            // Class.forName also initialises the class when it finds it. Only
            // ClassNotFoundException counts as absent, so other linkage errors propagate out of
            // detect().
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ---- Getters ----

    public boolean isFolia() { return isFolia; }
    public boolean isPaper() { return isPaper; }
    public boolean isPurpur() { return isPurpur; }
    public boolean isSpigot() { return isSpigot; }
    public boolean hasPaperChunkAPI() { return hasPaperChunkAPI; }
    public boolean hasPacketListening() { return hasPacketListening; }
    public boolean hasAsyncChunkLoad() { return hasAsyncChunkLoad; }
    public String getPlatformName() { return platformName; }
    public int getServerVersion() { return serverVersion; }

    /** Whether the server supports deepslate ores (1.18+) */
    public boolean hasDeepslateOres() { return serverVersion >= 11800; }

    /** Whether the server has the nether update (1.16+) */
    public boolean hasNetherUpdate() { return serverVersion >= 11600; }

    /** Whether the server has trial chambers (1.21+) */
    public boolean hasTrialChambers() { return serverVersion >= 12100; }
}
