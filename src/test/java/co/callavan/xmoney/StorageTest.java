/*
 * Checks storage on SQLite, the default, and on MariaDB, reached through mysql, which skips a test
 * when that server can't be opened unless XMONEY_TEST_MYSQL is set. Servers restart on one folder
 * to show that balances and history persist and that the schema table records its migration once.
 * A wrong login or port must leave the server up with no economy, and pruning must remove only
 * rows older than the cutoff. Database.sql and migrate are also tested directly, and rows runs raw
 * SQL on either engine.
 */
package co.callavan.xmoney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.callavan.xmoney.api.XMoneyApi;
import co.callavan.xmoney.core.db.Database;
import co.callavan.xmoney.core.db.DatabaseException;
import co.callavan.xmoney.core.db.SchemaStep;
import co.callavan.xmoney.core.db.StorageSettings;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Where balances are kept: SQLite by default, or MySQL/MariaDB; tables made once, old rows pruned. */
class StorageTest {

    @TempDir
    Path folder;

    @Test
    void sqliteMakesItsTablesOnceAndKeepsBalancesAndHistory() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            server.run("eco give Alice 10");
            server.await("Console", "Gave Alice $10.00");
        }
        // A network needs MySQL: refused on SQLite, and the server runs alone.
        TestServer.edit(folder, "alone.\n  enabled: false", "alone.\n  enabled: true");
        try (TestServer server = TestServer.start(folder)) {
            // Refused with a log line; the server goes on alone and its SQLite data is intact.
            server.awaitLog("a network needs a shared MySQL or MariaDB database");
            server.run("balance Alice");
            server.await("Console", "Alice's balance: $10.00");
            server.run("eco history Alice");
            server.await("Console", "History of Alice: 1 changes");
            server.await("Console", "+$10.00 given by Console");
            server.run("xmoney status");
            assertEquals("» Storage: SQLite (plugins/xMoney/money.db)", server.await("Console", "Storage:"));
            // One schema row: the tables were made on the first start and not again on the second.
            assertEquals(List.of("1"), rows(server.plugin().store().database(), "SELECT version FROM {p}schema"));
        }
    }

    @Test
    void mysqlKeepsBalancesAcrossRestarts() throws Exception {
        String prefix = TestServer.prefix();
        TestServer.useMySql(folder, prefix, false);
        try (TestServer server = TestServer.start(folder)) {
            server.awaitLog("Loaded 0 accounts from MySQL (localhost:3306/xmoney_test).");
            server.run("join Alice");
            server.run("eco give Alice 10");
            server.await("Console", "Gave Alice $10.00");
        }
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            server.run("Alice: /balance");
            server.await("Alice", "Balance: $10.00");
            server.run("xmoney status");
            assertEquals("» Storage: MySQL (localhost:3306/xmoney_test)", server.await("Console", "Storage:"));
            // Read through the test's own connection, under the same prefix the server used.
            assertEquals(List.of("1"), rows(mysql(prefix), "SELECT version FROM {p}schema"));
        }
    }

    @Test
    void aMySqlServerItCantUseLeavesNoEconomyAndTheServerRunning() {
        TestServer.useMySql(folder, TestServer.prefix(), false);
        TestServer.edit(folder, "password: xmoney", "password: wrong");
        noEconomy("refused user 'xmoney': check storage.mysql username and password in config.yml.");
        // The edits add up: the first run has a wrong password, the second also has port 1.
        TestServer.edit(folder, "port: 3306", "port: 1");
        noEconomy("Can't reach MySQL at localhost:1: check storage.mysql host and port in config.yml");
    }

    private void noEconomy(String problem) {
        try (TestServer server = TestServer.start(folder)) {
            server.awaitLog(problem);
            // The server still finishes starting, but xMoney registers none of the three services.
            server.awaitLog("Done (");
            assertNull(Bukkit.getServicesManager().getRegistration(XMoneyApi.class));
            assertNull(Bukkit.getServicesManager().getRegistration(Economy.class));
            assertNull(Bukkit.getServicesManager().getRegistration(net.milkbowl.vault2.economy.Economy.class));
        }
    }

    @ParameterizedTest(name = "on MySQL: {0}")
    @ValueSource(booleans = {false, true})
    void pruningDeletesOnlyRowsOlderThanKeepDays(boolean onMySql) throws Exception {
        if (onMySql) TestServer.useMySql(folder, TestServer.prefix(), false);
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            server.run("eco give Alice 1");
            server.run("eco give Alice 2");
            server.await("Console", "Gave Alice $2.00");
            server.saved();
            Database database = server.plugin().store().database();
            // Backdates every row stored so far, the gifts of 1 and 2, to time 1000; the gift of 3
            // made after stays current.
            rows(database, "UPDATE {p}transactions SET time = 1000");
            server.run("eco give Alice 3");
            server.await("Console", "Gave Alice $3.00");
            // The cutoff is a year back, so only the rows at time 1000 fall before it.
            server.plugin().ledger().prune(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365));
            server.saved();
            // Only the gift of 3 is left, its amount held as 30000.
            assertEquals(List.of("30000"), rows(database, "SELECT amount FROM {p}transactions"));
        }
    }

    @Test
    void placeholdersFollowTheEngineAndStepsRunOnceInOrder() throws Exception {
        String table = "CREATE TABLE {p}t (id {rowid}, n INT){table}";
        // On MySQL {p} becomes the prefix, {rowid} an auto-increment BIGINT key and {table} the
        // InnoDB and utf8mb4_bin suffix.
        assertEquals("CREATE TABLE x_t (id BIGINT PRIMARY KEY AUTO_INCREMENT, n INT) ENGINE=InnoDB DEFAULT CHARSET="
            + "utf8mb4 COLLATE=utf8mb4_bin", mysql("x_").sql(table));
        StorageSettings settings = new StorageSettings(StorageSettings.Type.SQLITE, "x_", null);
        Database sqlite = Database.open(settings, folder.resolve("a/money.db"));
        // SQLite's own autoincrement key, and {table} adds nothing.
        assertEquals("CREATE TABLE x_t (id INTEGER PRIMARY KEY AUTOINCREMENT, n INT)", sqlite.sql(table));

        // Listed out of order: step 1 makes the table step 2 inserts into, so migrate must run
        // steps by version.
        List<SchemaStep> steps = new ArrayList<>(List.of(SchemaStep.of(2, "two", "INSERT INTO {p}t (n) VALUES (2)"),
            SchemaStep.of(1, "one", table)));
        sqlite.migrate(steps);
        // The second run applies nothing, leaving one 2 row, checked below.
        sqlite.migrate(steps);
        steps.add(SchemaStep.of(3, "three", "INSERT INTO {p}t (n) VALUES (3)"));
        steps.add(SchemaStep.of(4, "broken", "INSERT INTO {p}t (n) VALUES (4)", "INSERT INTO nowhere VALUES (1)"));
        // Step 3 applies; step 4's second statement fails, so migrate throws, step 4's first
        // insert is undone and version 4 isn't recorded.
        assertThrows(DatabaseException.class, () -> sqlite.migrate(steps));
        assertEquals(List.of("2", "3"), rows(sqlite, "SELECT n FROM {p}t ORDER BY id"));
        assertEquals(List.of("1", "2", "3"), rows(sqlite, "SELECT version FROM {p}schema ORDER BY version"));
        // Pruning gives pages back, which SQLite allows only when set before the first table.
        assertEquals(List.of("2"), rows(sqlite, "PRAGMA auto_vacuum"));
    }

    /** The test MariaDB as the plugin opens it, under a table prefix. */
    static Database mysql(String prefix) throws DatabaseException {
        try {
            return Database.open(new StorageSettings(StorageSettings.Type.MYSQL, prefix, new StorageSettings.MySql(
                "localhost", 3306, "xmoney_test", "xmoney", "xmoney", "useSSL=false&allowPublicKeyRetrieval=true")), null);
        } catch (DatabaseException e) {
            // Without XMONEY_TEST_MYSQL this aborts the test as skipped; with it set, the failure
            // is rethrown and the test fails.
            Assumptions.assumeTrue(System.getenv("XMONEY_TEST_MYSQL") != null, e.getMessage());
            throw e;
        }
    }

    /** Runs a statement; a query gives the first column of its rows. */
    static List<String> rows(Database database, String sql, Object... values) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = database.connect();
             var statement = connection.prepareStatement(database.sql(sql))) {
            // JDBC parameters count from 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            // execute is true only when a result set came back, so an update gives an empty list.
            if (statement.execute()) {
                ResultSet set = statement.getResultSet();
                while (set.next()) rows.add(set.getString(1));
            }
        }
        return rows;
    }
}
