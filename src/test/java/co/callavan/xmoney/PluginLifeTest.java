/*
 * Starts servers on a temporary folder to follow the plugin from enable to disable: how config.yml
 * is read, repaired and rewritten, when accounts open, what /xmoney reload changes and what it
 * keeps, when the prune module runs, and what shutdown leaves behind. Private state such as the
 * module map, the metrics object and the join listeners is read by reflection through field. Extra
 * plugins are compiled from source text and packed into plugins/ so they enable and disable around
 * xMoney.
 */
package co.callavan.xmoney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xmoney.api.XMoneyApi;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.XenaPlugin;
import co.callavan.xmoney.core.config.Comment;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bstats.MetricsBase;
import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin's life: enabling with its config, accounts on joining, /xmoney reload, pruning, disabling. */
class PluginLifeTest {

    @TempDir
    Path folder;

    @Test
    void enablesWithItsConfigWrittenAndBadValuesFallingBack() throws Exception {
        // Written before start with one value out of range and one that isn't a number, so both
        // must be logged and fall back to their defaults.
        Path config = Files.createDirectories(folder.resolve("plugins/xMoney")).resolve("config.yml");
        Files.writeString(config, "network-wait-ms: 900\nstarting-balance: lots\n");
        // A bStats file holding only logSentData, so serverUuid and enabled found in it later can
        // only have come from bStats at start.
        Path bStats = Files.createDirectories(folder.resolve("plugins/bStats")).resolve("config.yml");
        Files.writeString(bStats, "logSentData: false\n");
        try (TestServer server = TestServer.start(folder)) {
            server.awaitLog("config.yml: network-wait-ms is 900, which is outside 1 to 250; using the default, 50.");
            server.awaitLog("config.yml: starting-balance is \"lots\", which isn't a number; using the default, 0.");
            server.awaitLog("Loaded 0 accounts from SQLite");
            XMoney plugin = server.plugin();
            // Both bad keys fell back and every other key was absent, so the whole config equals
            // the defaults.
            assertEquals(XMConfig.DEFAULTS, plugin.config());
            assertEquals(plugin, Bukkit.getServicesManager().getRegistration(XMoneyApi.class).getPlugin());
            assertEquals("$1.50", Bukkit.getServicesManager().load(Economy.class).format(1.5));
            server.run("join Alice");
            server.run("Alice: /balance");
            server.await("Alice", "Balance: $0.00");
            // metrics is declared on XenaPlugin and metricsBase on Metrics, so each read names its
            // declaring class.
            Object metrics = field(field(plugin, XenaPlugin.class, "metrics"), Metrics.class, "metricsBase");
            assertEquals(35421, field(metrics, MetricsBase.class, "serviceId"));
        }
        // Read after close: the file on disk now carries the header, the defaults in place of the
        // bad values, and every key.
        String text = Files.readString(config);
        assertTrue(text.startsWith("# xMoney: the economy, and Vault, in one plugin.\n"), text);
        assertTrue(text.contains("\nnetwork-wait-ms: 50\n") && text.contains("\nstarting-balance: 0\n"), text);
        keysUnderComments(XMConfig.class, "", text);
        // bStats ran (it wrote its id into the owner's file) and was told to send nothing.
        String metrics = Files.readString(bStats);
        assertTrue(metrics.contains("serverUuid") && metrics.contains("enabled: false"), metrics);
    }

    // Every part of the record as a kebab-case key, right under its @Comment lines.
    private static void keysUnderComments(Class<?> type, String indent, String text) {
        for (RecordComponent part : type.getRecordComponents()) {
            // The block opens with a newline so a key matches only at the start of a line, never
            // inside a longer key.
            StringBuilder block = new StringBuilder("\n");
            Comment comment = part.getAnnotation(Comment.class);
            for (String line : comment == null ? new String[0] : comment.value()) {
                // An empty comment line is expected as a bare #, any other as # and a space.
                block.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            // camelCase to kebab-case: a hyphen goes before each capital that follows a lowercase
            // letter, then all is lowercased, so keepDays becomes keep-days.
            block.append(indent).append(part.getName().replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase()).append(':');
            assertTrue(text.contains(block), block.toString());
            // Nested records are checked below their parent with two more spaces of indent.
            if (part.getType().isRecord()) keysUnderComments(part.getType(), indent + "  ", text);
        }
    }

    @Test
    void opensAccountsForPlayersJoiningAndThoseOnlineAtEnable() throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("plugins/xMoney")).resolve("config.yml"),
            "starting-balance: 25\n");
        // Early's jar is in plugins/ before start, so Early is online before xMoney enables and
        // must still get the starting balance of 25.
        early();
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            server.run("Early: /balance");
            server.await("Early", "Balance: $25.00");
            server.run("Alice: /balance");
            server.await("Alice", "Balance: $25.00");
        }
    }

    /**
     * A plugin in plugins/, so enabled before xMoney, that joins "Early" meanwhile; disabled after
     * xMoney, it tells the console whether xMoney's placeholders are still there.
     */
    private void early() {
        // TestServer.plugin gives a directory whose contents the jar tool below packs into
        // plugins/.
        Path early = TestServer.plugin(folder.resolve("sources"), "Early", "Early", """
            import org.bukkit.Bukkit;
            public class Early extends org.bukkit.plugin.java.JavaPlugin {
                public void onEnable() {
                    ((co.callavan.standin.StandInServer) Bukkit.getServer()).join("Early");
                }
                public void onDisable() {
                    Bukkit.getConsoleSender().sendMessage(net.kyori.adventure.text.Component.text("After xMoney: "
                        + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(null, "%xmoney_balance%")));
                }
            }
            """);
        // The JDK's jar tool: -cf writes the named jar, and -C with the directory and . adds its
        // contents at the jar's root.
        ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
            "-cf", folder.resolve("plugins/early.jar").toString(), "-C", early.toString(), ".");
    }

    @Test
    void reloadAppliesTheEditedConfigAndKeepsModulesRunning() {
        try (TestServer server = TestServer.start(folder)) {
            XMoney plugin = server.plugin();
            // Taken before reload; reload must keep this one listener instead of registering
            // another.
            List<?> joins = joinListeners(plugin);
            server.run("join Alice");
            server.run("Alice: /xmoney reload");
            server.await("Alice", "You don't have permission to do that.");
            // Four edits to the file on disk, all picked up by one reload: a new symbol, a command
            // section turned off, a cash alias beside money, and a starting balance of 5.
            TestServer.edit(folder, "symbol: \"$\"", "symbol: \"€\"");
            TestServer.edit(folder, "enabled: true\n    aliases: []", "enabled: false\n    aliases: []");
            TestServer.edit(folder, "- \"money\"", "- \"money\"\n      - \"cash\"");
            TestServer.edit(folder, "starting-balance: 0", "starting-balance: 5");
            server.run("op Alice");
            server.run("Alice: /xmoney reload");
            server.await("Alice", "Reloaded config.yml.");
            server.run("Alice: /cash");
            server.await("Alice", "Balance: €0.00");
            server.run("Alice: /pay Bob 1");
            // The section turned off above is the one for /pay, so the command is gone.
            server.await("Alice", "Unknown command");
            server.run("join Bob");
            server.run("Bob: /balance");
            // Bob's account opens after reload, so it gets the new starting balance of 5; Alice's,
            // opened before, stays at 0.
            server.await("Bob", "Balance: €5.00");
            assertEquals(1, joins.size());
            assertEquals(joins, joinListeners(plugin));
        }
    }

    private static List<?> joinListeners(XMoney plugin) {
        // The listener objects behind every join handler this plugin instance registered, so the
        // lists show whether reload kept the same ones.
        return Arrays.stream(PlayerJoinEvent.getHandlerList().getRegisteredListeners())
            .filter(listener -> listener.getPlugin() == plugin).map(listener -> listener.getListener()).toList();
    }

    @Test
    void prunesOnlyWhileKeepDaysIsAboveZero() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            assertTrue(modules(server).containsKey("prune"));
            TestServer.edit(folder, "keep-days: 365", "keep-days: 0");
            server.run("xmoney reload");
            server.await("Console", "Reloaded config.yml.");
            assertFalse(modules(server).containsKey("prune"));
            TestServer.edit(folder, "keep-days: 0", "keep-days: 30");
            server.run("xmoney reload");
            server.await("Console", "Reloaded config.yml.");
            assertTrue(modules(server).containsKey("prune"));
        }
    }

    private static Map<?, ?> modules(TestServer server) throws Exception {
        // The plugin's modules by name, read from the field XenaPlugin declares.
        return (Map<?, ?>) field(server.plugin(), XenaPlugin.class, "modules");
    }

    @Test
    void stopsModulesAndCommandsAndSavesPendingChanges() throws Exception {
        // Early is disabled after xMoney and reports what %xmoney_balance% turns into by then.
        early();
        // Disabled just before xMoney, it pays Early 5,000 times.
        Path late = TestServer.plugin(folder.resolve("sources"), "Late", "Late", """
            import org.bukkit.Bukkit;
            public class Late extends org.bukkit.plugin.java.JavaPlugin {
                public void onDisable() {
                    var economy = Bukkit.getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
                    for (int i = 0; i < 5000; i++) economy.depositPlayer(Bukkit.getOfflinePlayer("Early"), 1);
                }
            }
            """);
        // Writer threads alive before this server starts; after close, no other may remain.
        Set<Thread> writers = writers();
        CommandMap commands;
        PluginManager manager;
        try (TestServer server = TestServer.start(folder, true, late)) {
            server.awaitLog("Loaded 0 accounts");
            commands = Bukkit.getCommandMap();
            manager = Bukkit.getPluginManager();
            // Closed inside the try so the console can be checked after shutdown; the try then
            // calls close a second time.
            server.close();
            // Early ran after xMoney's disable and got the placeholder back unreplaced, so
            // xMoney's expansion was gone.
            server.await("Console", "After xMoney: %xmoney_balance%");
        }
        // Both were kept from while the server ran: no command is left in the map and the reload
        // permission is unregistered.
        assertTrue(commands.getKnownCommands().isEmpty(), commands.getKnownCommands().toString());
        assertNull(manager.getPermission("xmoney.reload"));
        assertTrue(writers.containsAll(writers()), "xMoney's writer still runs");
        // A fresh start on the same folder shows that all 5,000 deposits of 1, made in Late's
        // disable just before xMoney's, reached money.db.
        try (TestServer server = TestServer.start(folder)) {
            server.run("Early: /balance");
            server.await("Early", "Balance: $5,000.00");
        }
    }

    private static Set<Thread> writers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("xMoney writer"))
            .collect(Collectors.toSet());
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        // getDeclaredField doesn't search superclasses, so type must be the class that declares
        // the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
