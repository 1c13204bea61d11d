// Stand-in server, not an API type: one small in-memory Bukkit server for the example and tests.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A plain Bukkit server held in memory: worlds, players, a console, a plug-in loader that reads
 * plugin.yml from the class path, event calls, command dispatch and a tick-driven scheduler.
 * Creating one makes it the server that {@link Bukkit} answers for.
 */
public class StandInServer implements Server {

    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Console console = new Console();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public StandInServer() {
        Bukkit.setServer(this);
    }

    @Override
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() { return players; }

    @Override
    public Console getConsoleSender() { return console; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override
    public StandInScheduler getAsyncScheduler() { return scheduler; }

    /** Every line logged by a plug-in, as logged. */
    public List<String> log() { return log; }

    // =========================================================================
    // Worlds and players
    // =========================================================================

    /** A new empty world; heights -64 to 320 for the overworld, 0 to 256 otherwise. */
    public StandInWorld createWorld(String name, World.Environment environment) {
        return environment == World.Environment.NORMAL
                ? new StandInWorld(this, name, environment, -64, 320)
                : new StandInWorld(this, name, environment, 0, 256);
    }

    /** Joins a player at a location, holding the given permissions. */
    public StandInPlayer addPlayer(String name, Location location, String... permissions) {
        StandInPlayer player = new StandInPlayer(name, location, permissions);
        players.add(player);
        return player;
    }

    /** The player leaves: PlayerQuitEvent is called, then the player is offline. */
    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player);
    }

    // =========================================================================
    // Plug-ins
    // =========================================================================

    /**
     * Loads the plug-in whose plugin.yml is on the class path: makes its main class and gives it
     * a logger, its data folder under {@code pluginsFolder} and the commands it declares.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the class path");
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, settings) -> {
            PluginCommand command = new PluginCommand(label);
            own.put(label, command);
            commands.put(label, command);
            Object aliases = settings == null ? null : settings.get("aliases");
            List<?> aliasList = aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases);
            aliasList.forEach(alias -> commands.put(alias.toString(), command));
        });
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.init(newLogger(), new File(pluginsFolder, name), own);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make the main class of " + name, e);
        }
    }

    public void enablePlugin(JavaPlugin plugin) { plugin.onEnable(); }

    public void disablePlugin(JavaPlugin plugin) { plugin.onDisable(); }

    private Logger newLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
                System.out.println("[" + record.getLevel() + "] " + plain(record.getMessage()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    // =========================================================================
    // Commands
    // =========================================================================

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the command's tab completer offers for the last word of a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String partLine) {
        String[] words = partLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // =========================================================================
    // Ticks
    // =========================================================================

    /** One server tick: due sync tasks run on this thread, due async ones start on workers. */
    public void tick() { scheduler.tick(); }

    /** Ticks until no one-off task is waiting or running. */
    public void runUntilIdle() { scheduler.runUntilIdle(); }

    /** Waits, without ticking, until no async task is running. */
    public void awaitAsync() { scheduler.awaitAsync(); }

    static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    /**
     * The console: holds every permission, prints what it is sent and keeps it.
     */
    public static final class Console implements ConsoleCommandSender {

        private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(plain(message));
        }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }

        public List<String> messages() { return messages; }
    }
}
