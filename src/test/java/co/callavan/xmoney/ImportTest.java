/*
 * Tests /xmoney import for Essentials user files, a CMI SQLite database and another plugin's Vault
 * economy. Each test first runs the import with no source present, then creates the source's data
 * in the server folder. It then runs the import to get a summary and repeats it with "confirm" to
 * apply it, checking balances and history afterwards. Accounts that changed on this server after
 * the summary need an extra "overwrite" step. Only one import may run at a time.
 */
package co.callavan.xmoney;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /xmoney import from Essentials, CMI and another plugin's Vault economy. */
class ImportTest {

    @TempDir
    Path folder;

    @Test
    void importsFromEssentials() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("xmoney import essentials");
            server.await("Console", "Nothing to import from Essentials: there's no plugins/Essentials/userdata folder.");
            Path users = Files.createDirectories(folder.resolve("plugins/Essentials/userdata"));
            // Each file is named after a player's UUID. The balance is given as a quoted string, a
            // number, a negative amount and broken YAML.
            Files.writeString(users.resolve(TestServer.id("Dave") + ".yml"), "money: '12.5'\nlast-account-name: Dave\n");
            Files.writeString(users.resolve(TestServer.id("Erin") + ".yml"), "money: 30\nlast-account-name: Erin\n");
            Files.writeString(users.resolve(TestServer.id("Finn") + ".yml"), "money: '-5'\nlast-account-name: Finn\n");
            Files.writeString(users.resolve(TestServer.id("Gus") + ".yml"), "money: [1, \nlast-account-name: Gus\n");
            server.run("xmoney import essentials");
            // Dave's 12.5 plus Erin's 30 is 42.50. Finn's negative balance and Gus's unreadable
            // file are the two that can't be imported.
            server.await("Console", "Essentials has 2 balances, $42.50 in all (2 can't be imported).");
            server.await("Console", "(click: /xmoney import essentials confirm)");
            // Dave is paid here, so the import would set his balance back.
            server.run("join Dave");
            server.run("join Alice");
            server.run("eco give Alice 5");
            server.run("Alice: /pay Dave 1");
            server.await("Alice", "Sent $1.00 to Dave.");
            // Dave's balance changed after the summary, so a plain confirm stops and offers the
            // overwrite instead. His $1.00 stays as it is.
            server.run("xmoney import essentials confirm");
            server.await("Console", "1 of these accounts have changed here since");
            server.await("Console", "(click: /xmoney import essentials confirm overwrite)");
            server.run("balance Dave");
            server.await("Console", "Dave's balance: $1.00");
            server.run("xmoney import essentials confirm overwrite");
            // The overwrite replaces Dave's $1.00 with the imported $12.50. The result also goes
            // to the server log.
            server.await("Console", "Imported 2 balances from Essentials. 2 skipped.");
            server.awaitLog("Imported 2 balances from Essentials, 2 skipped.");
            server.run("balance Dave");
            server.await("Console", "Dave's balance: $12.50");
            // Each imported balance is recorded in history with its source; "erin" in lower case
            // finds Erin.
            server.run("eco history erin");
            server.await("Console", "imported from Essentials");
        }
    }

    @Test
    void importsFromCmi() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("xmoney import cmi");
            server.await("Console", "Nothing to import from CMI: there's no plugins/CMI/cmi.sqlite.db.");
            // xMoney's own Vault economy is no source.
            server.run("xmoney import vault");
            server.await("Console", "Nothing to import from Vault: no other plugin has registered a Vault economy.");
            Files.createDirectories(folder.resolve("plugins/CMI"));
            // Builds a database shaped like CMI's: a users table holding each player's UUID, name
            // and balance.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/CMI/cmi.sqlite.db"));
                 Statement sql = db.createStatement()) {
                sql.executeUpdate("CREATE TABLE users (id INTEGER PRIMARY KEY, player_uuid TEXT, username TEXT, Balance DOUBLE)");
                PreparedStatement insert = db.prepareStatement(
                    "INSERT INTO users (player_uuid, username, Balance) VALUES (?, ?, ?)");
                // Gina's 100.25 plus Hank's 7 is 107.25. Ivy's negative balance and the row whose
                // UUID is "x" are the two that can't be imported.
                for (Object[] row : new Object[][] {{TestServer.id("Gina"), "Gina", 100.25}, {TestServer.id("Hank"), "Hank", 7},
                    {TestServer.id("Ivy"), "Ivy", -3}, {"x", "Jo", 1}}) {
                    // Every value is bound through toString, so the UUIDs go in as text.
                    for (int i = 0; i < 3; i++) insert.setObject(i + 1, row[i].toString());
                    insert.executeUpdate();
                }
            }
            server.run("xmoney import cmi");
            server.await("Console", "CMI has 2 balances, $107.25 in all (2 can't be imported).");
            server.await("Console", "(click: /xmoney import cmi confirm)");
            server.run("xmoney import cmi confirm");
            server.await("Console", "Imported 2 balances from CMI. 2 skipped.");
            server.run("balance gina");
            server.await("Console", "Gina's balance: $100.25");
            server.run("eco history Hank");
            server.await("Console", "imported from CMI");
        }
    }

    /**
     * OtherEco answers every Vault call through a proxy. It has an account for everyone, and
     * getBalance blocks until GATE opens, giving -1.0 if ten seconds pass first. hashCode and
     * equals are answered from the proxy itself, and any other call returns "OtherEco".
     */
    @Test
    void importsFromAnotherPluginsVaultEconomyOneImportAtATime() throws Exception {
        // Another economy plugin; its balances are the length of each name, given out once GATE opens.
        Path other = TestServer.plugin(folder, "OtherEco", "other.OtherEco", """
            package other;
            import java.lang.reflect.Proxy;
            import java.util.concurrent.*;
            import net.milkbowl.vault.economy.Economy;
            import org.bukkit.OfflinePlayer;
            import org.bukkit.plugin.ServicePriority;
            import org.bukkit.plugin.java.JavaPlugin;
            public class OtherEco extends JavaPlugin {
                public static final CountDownLatch GATE = new CountDownLatch(1);
                @Override public void onEnable() {
                    Object economy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Economy.class},
                        (proxy, method, args) -> switch (method.getName()) {
                            case "hasAccount", "isEnabled" -> true;
                            case "getBalance" -> GATE.await(10, TimeUnit.SECONDS)
                                ? ((OfflinePlayer) args[0]).getName().length() : -1.0;
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            default -> "OtherEco";
                        });
                    getServer().getServicesManager().register(Economy.class, (Economy) economy, this, ServicePriority.Normal);
                }
            }
            """);
        // The server starts with OtherEco loaded next to xMoney.
        try (TestServer server = TestServer.start(folder, true, other)) {
            server.run("join Jack");
            server.run("join Kim");
            // The read stays blocked in getBalance, so this import is still running when the next
            // command arrives.
            server.run("xmoney import vault");
            server.await("Console", "Reading Vault...");
            // Any second import is refused while one runs, even from a different source.
            server.run("xmoney import essentials");
            server.await("Console", "An import is already running.");
            // OtherEco is built while the test runs, so its GATE field is reached through
            // reflection. Counting it down lets every waiting getBalance answer.
            Class<?> main = Bukkit.getPluginManager().getPlugin("OtherEco").getClass();
            ((CountDownLatch) main.getField("GATE").get(null)).countDown();
            // Jack's name gives 4 and Kim's gives 3, which makes 7. Both are read only because the
            // server knows them from joining.
            server.await("Console", "Vault has 2 balances, $7.00 in all (0 can't be imported).");
            server.run("xmoney import vault confirm");
            server.await("Console", "Imported 2 balances from Vault. 0 skipped.");
            server.run("balance jack");
            server.await("Console", "Jack's balance: $4.00");
        }
    }
}
