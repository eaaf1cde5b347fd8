// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A stand-in Paper server for xMoney's runs and tests: no worlds, entities or network, just the
 * host's part. It loads plugin jars (or class directories), runs one server thread and an async
 * pool, joins and quits players by name with offline-mode ids, ops them, runs console lines and
 * players' typed commands, and prints (and records) what everyone is sent as plain text.
 *
 * <p>Console lines: {@code join <name>}, {@code quit <name>}, {@code op <name>},
 * {@code deop <name>}, {@code perm <name> <node> <true|false>}, {@code <name>: /<command line>},
 * {@code stop}; any other line is a console command.
 *
 * <p>Run it with {@code java -jar paper-standin-server.jar [--without-placeholderapi]} in the
 * server folder, or in-process with {@link #start}.
 */
public final class StandInServer implements Server {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern TYPED = Pattern.compile("([A-Za-z0-9_]{1,16}):\\s*(/.*)");

    private final Logger log = Logger.getLogger("Server");
    private final Console.Install logging = new Console.Install();
    private final Path folder;
    private final boolean placeholderApi;
    private final Scheduler scheduler = new Scheduler(log);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInPluginManager plugins = new StandInPluginManager(log, scheduler, services);
    private final StandInCommandMap commands = new StandInCommandMap(log);
    private final StandInConsole console = new StandInConsole(this);
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    // Players seen (usercache.txt) and ops (ops.txt), id to name, in the order first seen.
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<UUID, String> ops = new LinkedHashMap<>();
    // Set with `perm`; kept for the server's life, across quits and joins.
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    // What each player (or "Console") was sent, by lower-case name; guarded by itself.
    private final Map<String, Inbox> inboxes = new LinkedHashMap<>();
    private volatile boolean stopped;

    private StandInServer(Path folder, boolean placeholderApi) {
        this.folder = folder.toAbsolutePath();
        this.placeholderApi = placeholderApi;
    }

    // --- running it ---

    /**
     * Runs the server in the working directory, reading console lines from stdin until
     * {@code stop} or the end of input.
     */
    public static void main(String[] args) throws IOException {
        boolean withPlaceholderApi = !List.of(args).contains("--without-placeholderapi");
        StandInServer server = start(Path.of(""), List.of(), withPlaceholderApi);
        // Ctrl+C stops it properly too, so balances and files are saved.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                server.log.log(Level.SEVERE, "The console line '" + line + "' failed", e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Starts a server in the folder: writes plugins/bStats/config.yml ({@code enabled: false}),
     * loads {@code plugins/*.jar} and the extra plugins (jars or class directories such as
     * target/classes), enables them and logs {@code Done}. Only one server runs at a time.
     *
     * @param placeholderApi whether the built-in PlaceholderAPI plugin is there
     */
    public static synchronized StandInServer start(Path folder, List<Path> extraPlugins, boolean placeholderApi) {
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("A server is already running: stop it first");
        }
        StandInServer server = new StandInServer(folder, placeholderApi);
        Bukkit.setServer(server);
        try {
            server.scheduler.call(() -> {
                server.boot(extraPlugins);
                return null;
            });
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    // On the server thread: files, plugins, Done.
    private void boot(List<Path> extraPlugins) throws IOException {
        long began = System.nanoTime();
        log.info("Starting the stand-in Paper server in " + folder);
        Path pluginsFolder = folder.resolve("plugins");
        Files.createDirectories(pluginsFolder);
        readPlayers(folder.resolve("usercache.txt"), known);
        readPlayers(folder.resolve("ops.txt"), ops);
        turnOffBStats(pluginsFolder.resolve("bStats").resolve("config.yml"));

        PlaceholderApiPlugin papi = placeholderApi ? new PlaceholderApiPlugin(pluginsFolder.toFile()) : null;
        if (papi != null) plugins.add(papi);

        List<Path> sources = new ArrayList<>(PluginFiles.jars(pluginsFolder));
        sources.addAll(extraPlugins);
        Set<String> taken = papi == null ? Set.of() : Set.of(papi.getName());
        for (PluginFiles.Found found : PluginFiles.find(sources, taken, log)) load(found, pluginsFolder);

        // Everything loaded first, then enabled in load order (the built-in PlaceholderAPI first).
        for (Plugin plugin : plugins.plugins()) plugins.enable(plugin);
        log.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
            (System.nanoTime() - began) / 1e9));
    }

    // Makes the plugin and runs its onLoad; a failure skips it.
    private void load(PluginFiles.Found found, Path pluginsFolder) {
        String name = found.name();
        log.info("Loading plugin " + name);
        PluginClassLoader loader = null;
        JavaPlugin plugin = null;
        try {
            loader = new PluginClassLoader(name, found.source().toUri().toURL(), getClass().getClassLoader(), loaders);
            loaders.add(loader);
            Class<?> main = Class.forName(found.description().getMain(), true, loader);
            plugin = JavaPlugin.create(main, this, found.description(),
                pluginsFolder.resolve(name).toFile(), Logger.getLogger(name));
            plugin.onLoad();
            plugins.add(plugin);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException target && target.getCause() != null
                ? target.getCause() : e;
            log.log(Level.SEVERE, "Could not load plugin '" + found.file() + "': " + cause, cause);
            if (plugin != null) JavaPlugin.forget(plugin);
            if (loader != null) {
                loaders.remove(loader);
                close(loader);
            }
        }
    }

    /**
     * Writes bStats' config with {@code enabled: false} before any plugin loads, as a server owner
     * would, so bStats sends nothing from here.
     */
    private static void turnOffBStats(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        List<String> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.startsWith("enabled:")) lines.add(line);
            }
        } else {
            lines.add("# bStats is off on this stand-in server: its runs and tests send nothing.");
            lines.add("serverUuid: \"" + UUID.randomUUID() + "\"");
            lines.add("logFailedRequests: false");
            lines.add("logSentData: false");
            lines.add("logResponseStatusText: false");
        }
        lines.add("enabled: false");
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /**
     * Stops the server: disables the plugins in reverse load order (onDisable, then their
     * listeners, services and tasks are dropped), ends the threads and clears Bukkit's server, so
     * another can start in the same JVM. Does nothing the second time.
     */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        log.info("Stopping the server");
        try {
            scheduler.call(() -> {
                List<Plugin> all = new ArrayList<>(plugins.plugins());
                for (Plugin plugin : all.reversed()) plugins.disable(plugin);
                online.forEach(StandInPlayer::left);
                online.clear();
                return null;
            });
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Stopping the plugins failed", e);
        }
        scheduler.shutdown();
        for (Plugin plugin : plugins.plugins()) {
            if (plugin instanceof JavaPlugin java) JavaPlugin.forget(java);
        }
        loaders.forEach(StandInServer::close);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        log.info("Server stopped");
        logging.remove();
    }

    private static void close(PluginClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignored) {
            // Only open jar handles are lost.
        }
    }

    // --- console lines ---

    /**
     * Runs one console line on the server thread and waits for it: {@code join <name>},
     * {@code quit <name>}, {@code op <name>}, {@code deop <name>},
     * {@code perm <name> <node> <true|false>}, {@code <name>: /<command line>}, {@code stop}, or
     * else a console command.
     *
     * @return what the console was sent while the line ran, one line per line
     */
    public String run(String line) {
        if (line.strip().equals("stop")) {
            stop();
            return "";
        }
        if (stopped) throw new IllegalStateException("The server has stopped");
        int before = sent(StandInConsole.NAME).size();
        scheduler.call(() -> {
            handle(line.strip());
            return null;
        });
        List<String> lines = sent(StandInConsole.NAME);
        return String.join("\n", lines.subList(Math.min(before, lines.size()), lines.size()));
    }

    // On the server thread.
    private void handle(String line) {
        if (line.isEmpty()) return;
        Matcher typed = TYPED.matcher(line);
        if (typed.matches()) {
            StandInPlayer player = online(typed.group(1));
            if (player == null) {
                log.warning(typed.group(1) + " is not online");
            } else {
                log.info(player.getName() + " issued server command: " + typed.group(2));
                commands.dispatch(player, typed.group(2));
            }
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                if (words.length == 2) {
                    joinNow(words[1]);
                    return;
                }
            }
            case "quit" -> {
                if (words.length == 2) {
                    quitNow(words[1]);
                    return;
                }
            }
            case "op", "deop" -> {
                if (words.length == 2) {
                    op(words[1], words[0].equals("op"));
                    return;
                }
            }
            case "perm" -> {
                if (words.length == 4 && (words[3].equalsIgnoreCase("true") || words[3].equalsIgnoreCase("false"))) {
                    permission(words[1], words[2], Boolean.parseBoolean(words[3]));
                    return;
                }
            }
            default -> {
            }
        }
        commands.dispatch(console, line);
    }

    /** Joins a player by name (fires PlayerJoinEvent on the server thread) and returns them. */
    public Player join(String name) {
        if (stopped) throw new IllegalStateException("The server has stopped");
        return scheduler.call(() -> joinNow(name));
    }

    private StandInPlayer joinNow(String name) {
        if (!NAME.matcher(name).matches()) throw new IllegalArgumentException("Not a player name: " + name);
        StandInPlayer already = online(name);
        if (already != null) {
            log.warning(already.getName() + " is already online");
            return already;
        }
        UUID id = offlineId(name);
        boolean before;
        synchronized (known) {
            before = known.containsKey(id);
            known.put(id, name);
        }
        savePlayers(folder.resolve("usercache.txt"), known);
        StandInPlayer player = new StandInPlayer(this, id, name, before);
        online.add(player);
        plugins.callEvent(new PlayerJoinEvent(player));
        log.info(name + " joined the game");
        return player;
    }

    private void quitNow(String name) {
        StandInPlayer player = online(name);
        if (player == null) {
            log.warning(name + " is not online");
            return;
        }
        online.remove(player);
        // From now on their entity tasks retire.
        player.left();
        log.info(player.getName() + " left the game");
    }

    private void op(String name, boolean op) {
        OfflinePlayer player = getOfflinePlayer(name);
        String shown = player.getName() == null ? name : player.getName();
        synchronized (ops) {
            if (op) ops.put(player.getUniqueId(), shown);
            else ops.remove(player.getUniqueId());
        }
        savePlayers(folder.resolve("ops.txt"), ops);
        console.sendMessage(Component.text(op ? "Made " + shown + " a server operator"
            : "Made " + shown + " no longer a server operator"));
    }

    private void permission(String name, String node, boolean value) {
        OfflinePlayer player = getOfflinePlayer(name);
        permissions.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
            .put(node.toLowerCase(Locale.ROOT), value);
        console.sendMessage(Component.text("Set " + node + " to " + value + " for " + name));
    }

    // --- players, permissions and what they are sent ---

    /** The offline-mode id of a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer online(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** The name last seen for the id, or null if the server never saw that player. */
    String knownName(UUID id) {
        synchronized (known) {
            return known.get(id);
        }
    }

    // The most recent id seen with that name (case ignored), or null.
    private UUID knownId(String name) {
        synchronized (known) {
            UUID found = null;
            for (Map.Entry<UUID, String> entry : known.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) found = entry.getKey();
            }
            return found;
        }
    }

    boolean isOp(UUID id) {
        synchronized (ops) {
            return ops.containsKey(id);
        }
    }

    /**
     * A player's permission: their own setting wins; else a registered permission's default;
     * else (unregistered) whether they are op.
     */
    boolean hasPermission(UUID id, String node) {
        Map<String, Boolean> own = permissions.get(id);
        Boolean set = own == null ? null : own.get(node.toLowerCase(Locale.ROOT));
        if (set != null) return set;
        Permission registered = plugins.getPermission(node);
        return registered != null ? registered.getDefault().getValue(isOp(id)) : isOp(id);
    }

    Scheduler scheduler() {
        return scheduler;
    }

    /**
     * Records and prints a message to a player or the console: {@code [Name] text}, one output
     * line per line, then {@code [Name] (click: /command)} for each click command in it.
     */
    void deliver(String name, Component message) {
        String plain = PlainTextComponentSerializer.plainText().serialize(message);
        List<String> lines = new ArrayList<>(plain.isEmpty() ? List.of("") : plain.lines().toList());
        Set<String> clicks = new LinkedHashSet<>();
        clicks(message, clicks);
        clicks.forEach(command -> lines.add("(click: " + command + ")"));
        synchronized (inboxes) {
            Inbox inbox = inboxes.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Inbox());
            inbox.components.add(message);
            inbox.lines.addAll(lines);
            // Printed under the same lock, so the output shows them in the order recorded.
            lines.forEach(line -> Console.print("[" + name + "] " + line));
        }
    }

    // Every run-command click in the component tree.
    private static void clicks(Component component, Set<String> found) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND
            && click.payload() instanceof ClickEvent.Payload.Text command) {
            found.add(command.value());
        }
        for (Component child : component.children()) clicks(child, found);
    }

    /** What one player (or the console, as "Console") was sent. */
    private static final class Inbox {
        final List<String> lines = new ArrayList<>();
        final List<Component> components = new ArrayList<>();
    }

    /**
     * The plain-text lines sent so far to the player (or "Console"), click lines included, oldest
     * first.
     */
    public List<String> sent(String name) {
        synchronized (inboxes) {
            Inbox inbox = inboxes.get(name.toLowerCase(Locale.ROOT));
            return inbox == null ? List.of() : List.copyOf(inbox.lines);
        }
    }

    /** The messages sent so far to the player (or "Console"), as sent. */
    public List<Component> components(String name) {
        synchronized (inboxes) {
            Inbox inbox = inboxes.get(name.toLowerCase(Locale.ROOT));
            return inbox == null ? List.of() : List.copyOf(inbox.components);
        }
    }

    /** The server folder (plugins/, usercache.txt, ops.txt). */
    public Path folder() {
        return folder;
    }

    // --- usercache.txt and ops.txt: one "<id> <name>" a line ---

    private static void readPlayers(Path file, Map<UUID, String> into) throws IOException {
        if (!Files.exists(file)) return;
        synchronized (into) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.strip().split("\\s+");
                if (parts.length != 2) continue;
                try {
                    into.put(UUID.fromString(parts[0]), parts[1]);
                } catch (IllegalArgumentException skipped) {
                    // Not a line we wrote.
                }
            }
        }
    }

    private void savePlayers(Path file, Map<UUID, String> players) {
        List<String> lines = new ArrayList<>();
        synchronized (players) {
            players.forEach((id, name) -> lines.add(id + " " + name));
        }
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save " + file.getFileName(), e);
        }
    }

    // --- Server ---

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandInOfflinePlayer(this, id, knownName(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = online(name);
        if (player != null) return player;
        UUID id = knownId(name);
        return id == null ? null : new StandInOfflinePlayer(this, id, knownName(id));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.keySet().stream().map(this::getOfflinePlayer).toArray(OfflinePlayer[]::new);
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    /** False: players have offline-mode ids. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }
}
