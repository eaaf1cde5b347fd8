/*
 * Runs two servers one after the other on the same folder: the first moves money between two
 * players, the second must load both accounts from money.db and show the same balances.
 */
package co.callavan.xmoney;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin in the stand-in server: it answers commands and keeps balances across a restart. */
class ServerTest {

    @TempDir
    Path folder;

    @Test
    void answersCommandsAndKeepsBalancesAcrossARestart() {
        try (TestServer server = TestServer.start(folder)) {
            // A fresh folder starts with no accounts.
            server.awaitLog("Loaded 0 accounts from SQLite (plugins/xMoney/money.db).");
            server.run("join Alice");
            server.run("join Bob");
            server.run("eco give Alice 100");
            server.await("Console", "Gave Alice $100.00");
            server.run("Alice: /pay Bob 25");
            server.await("Alice", "Sent $25.00 to Bob. You have $75.00 left.");
            server.run("Bob: /balance");
            server.await("Bob", "Balance: $25.00");
        }
        assertTrue(Files.exists(folder.resolve("plugins/xMoney/config.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/xMoney/money.db")));
        try (TestServer server = TestServer.start(folder)) {
            // Alice and Bob from the first run; Alice doesn't join this time, so her account comes
            // from the file.
            server.awaitLog("Loaded 2 accounts");
            server.run("join Bob");
            server.run("Bob: /balance");
            server.await("Bob", "Balance: $25.00");
            server.run("Bob: /balance Alice");
            // Another player's balance needs a permission that a non-op lacks; once op, the lookup
            // by name ignores case.
            server.await("Bob", "permission");
            server.run("op Bob");
            server.run("Bob: /balance alice");
            server.await("Bob", "Alice's balance: $75.00");
        }
    }
}
