/*
 * Runs two servers on one MariaDB database with the same table prefix, and checks that a change
 * made on either server reaches the other's /balance. Withdrawals are decided from the database
 * row, not from what a server last heard. This server connects through a Relay, so closing the
 * relay cuts the database off from this server alone. A second test opens two ChangeFeeds on the
 * database directly, checking that signals arrive in commit order and that a rolled-back one
 * causes a resync.
 */
package co.callavan.xmoney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xmoney.core.db.ChangeFeed;
import co.callavan.xmoney.core.db.Database;
import co.callavan.xmoney.core.db.NetworkSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Servers sharing one MariaDB database: each sees the others' changes, and the database decides withdrawals. */
class NetworkTest {

    @TempDir
    Path folder;
    @TempDir
    Path otherFolder;

    @Test
    void serversOnOneDatabaseSeeEachOthersChangesAndTheDatabaseDecides() throws Exception {
        // The shared prefix makes both servers use the same tables.
        String prefix = TestServer.prefix();
        TestServer.useMySql(folder, prefix, true);
        TestServer.useMySql(otherFolder, prefix, true);
        // The Essentials data exists only in the other server's folder, so only that server has
        // something to import.
        Path essentials = Files.createDirectories(otherFolder.resolve("plugins/Essentials/userdata"));
        Files.writeString(essentials.resolve(TestServer.id("Dave") + ".yml"), "money: '42.5'\nlast-account-name: Dave\n");
        try (Relay relay = new Relay(); TestServer.Other other = new TestServer.Other(otherFolder)) {
            // This server reaches the database through the relay's port instead of connecting to
            // 3306 directly.
            TestServer.edit(folder, "port: 3306", "port: " + relay.socket.getLocalPort());
            other.await("Done (");
            try (TestServer server = TestServer.start(folder)) {
                for (String name : List.of("Alice", "Bob", "Dave")) server.run("join " + name);
                other.run("join Alice");
                other.run("join Bob");
                other.run("eco give Alice 100");
                other.await("Gave Alice $100.00");
                // `shows` retries because the other server's change reaches this one after a
                // delay.
                shows(server, "Alice", "$100.00");
                other.run("Alice: /pay Bob 25");
                other.await("Sent $25.00 to Bob");
                shows(server, "Bob", "$25.00");
                other.run("xmoney import essentials confirm");
                other.await("Imported 1 balances");
                shows(server, "Dave", "$42.50");
                server.run("xmoney status");
                server.await("Console", "MySQL (localhost:" + relay.socket.getLocalPort()
                    + "/xmoney_test), shared with other servers (experimental)");

                // The other server spent it; this one hasn't heard yet. The database says no.
                Database database = server.plugin().store().database();
                // Writing straight to the table bypasses this server, which still believes Alice
                // has 75. As the reply shows, 50000 in the column is $5.00, and the $10 pay is
                // checked against that stored amount.
                StorageTest.rows(database, "UPDATE {p}balances SET balance = 50000 WHERE uuid = ?", TestServer.id("Alice").toString());
                server.run("Alice: /pay Bob 10");
                server.await("Alice", "You don't have $10.00. You have $5.00.");

                // Another server's change lands while a set waits for the row: the set reads it and goes through.
                try (Connection held = database.connect(); var give = held.prepareStatement(
                    database.sql("UPDATE {p}balances SET balance = balance + 10000 WHERE uuid = ?"))) {
                    held.setAutoCommit(false);
                    give.setString(1, TestServer.id("Alice").toString());
                    give.executeUpdate();
                    server.run("eco set Alice 5");
                    // The pause lets the set reach the locked row before the commit releases it.
                    // The set then ends at $5.00 (50000) whatever the held transaction added.
                    TestServer.sleep(300);
                    held.commit();
                }
                server.await("Console", "Set Alice's balance to $5.00.");

                // The database is away for this server alone: nothing is taken.
                relay.close();
                server.run("Alice: /pay Bob 1");
                server.await("Alice", "The bank can't be reached right now. Nothing was sent");
                // The refused pay leaves the balance this server shows unchanged.
                shows(server, "Alice", "$5.00");
                // A connection made without the relay confirms the stored row still holds 50000.
                assertEquals(List.of("50000"), StorageTest.rows(StorageTest.mysql(prefix),
                    "SELECT balance FROM {p}balances WHERE uuid = ?", TestServer.id("Alice").toString()));
            }
        }
    }

    @Test
    void theFeedHandsOnOtherServersSignalsInOrderAndResyncsOnALostOne() throws Exception {
        Database database = StorageTest.mysql(TestServer.prefix());
        // The two feeds on one database act as two servers. None of the expected lists contains an
        // "own" entry, so a feed never hands its own signals to its subscribers.
        NetworkSettings on = new NetworkSettings(true);
        ChangeFeed mine = ChangeFeed.open(database, on, Logger.getLogger("mine"));
        ChangeFeed theirs = ChangeFeed.open(database, on, Logger.getLogger("theirs"));
        List<String> heard = new CopyOnWriteArrayList<>();
        mine.subscribe("t", signal -> heard.add("own " + signal.payload()));
        theirs.subscribe("t", signal -> heard.add(signal.payload()));
        theirs.onResync(() -> heard.add("resync"));
        // The server is started only so the feeds can run on its tasks.
        try (TestServer server = TestServer.start(folder);
             Connection first = database.connect(); Connection second = database.connect()) {
            mine.start(server.plugin().tasks());
            theirs.start(server.plugin().tasks());
            first.setAutoCommit(false);
            // Signal 1 is published inside a transaction that stays open, while 2 commits at once
            // on the other connection.
            mine.publish(first, "t", "1");
            mine.publish(second, "t", "2");
            // 2 waits for the row before it, which may still commit.
            TestServer.sleep(1000);
            // Nothing arrives while 1 is uncommitted, even though 2 is already committed: signals
            // are handed on only in order.
            assertEquals(List.of(), heard);
            first.commit();
            until(heard, List.of("1", "2"));
            // "lost" is rolled back, leaving a gap. The subscriber gets a resync before 3.
            mine.publish(first, "t", "lost");
            first.rollback();
            mine.publish(second, "t", "3");
            until(heard, List.of("1", "2", "resync", "3"));
        } finally {
            mine.close();
            theirs.close();
        }
    }

    private static void until(List<String> heard, List<String> expected) {
        // Polls every 50 ms until the list equals the expected one exactly, failing with what was
        // heard once TestServer.WAIT runs out.
        for (long end = System.nanoTime() + TestServer.WAIT.toNanos(); !heard.equals(expected); TestServer.sleep(50)) {
            assertTrue(System.nanoTime() < end, "Heard " + heard);
        }
    }

    /** Within a second or two, the player's /balance shows the amount. */
    private static void shows(TestServer server, String player, String amount) {
        // Two-second deadline. Each round runs /balance and looks only at the last line the player
        // received.
        long end = System.nanoTime() + 2_000_000_000L;
        while (true) {
            server.run(player + ": /balance");
            String last = server.server.sent(player).getLast();
            if (last.endsWith("Balance: " + amount)) return;
            assertTrue(System.nanoTime() < end, player + " still sees " + last);
            TestServer.sleep(100);
        }
    }

    /** A relay to MariaDB for one server: closing it takes the database away from that server alone. */
    static final class Relay implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, which the test then writes into config.yml.
         */
        final ServerSocket socket = new ServerSocket(0);
        private final List<Socket> open = new CopyOnWriteArrayList<>();

        Relay() throws IOException {
            // For each incoming connection, a new connection to MariaDB on 3306 is opened and
            // bytes are copied both ways. The loop ends when closing the listener makes accept
            // throw.
            Thread.ofVirtual().start(() -> {
                try {
                    while (true) {
                        Socket in = socket.accept();
                        Socket out = new Socket("localhost", 3306);
                        pipe(in, out);
                        pipe(out, in);
                    }
                } catch (IOException closed) {
                    // the relay was closed
                }
            });
        }

        private void pipe(Socket from, Socket to) {
            // Both sockets of a pair are recorded, one by each pipe, so close can cut both
            // directions of every connection.
            open.add(from);
            Thread.ofVirtual().start(() -> {
                try (from; to) {
                    // Copies until one side ends, then closes both sockets.
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ignored) {
                    // either side went away
                }
            });
        }

        @Override
        public void close() throws IOException {
            // Closing the listener stops new connections, and closing every recorded socket breaks
            // the ones already open, so the server's existing connections fail as well.
            socket.close();
            for (Socket s : open) s.close();
        }
    }
}
