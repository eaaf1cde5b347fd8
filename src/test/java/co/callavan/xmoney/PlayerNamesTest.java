/*
 * Drives one server through joins, a quit and player commands to check that /pay, /eco give and
 * /balance find a player the server has seen, whether from an earlier join or only from
 * usercache.txt, by a name in any letter case, and that each command gives the same refusal for a
 * name never seen here.
 */
package co.callavan.xmoney;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands naming an offline player find them by name, in any case, if they have played here. */
class PlayerNamesTest {

    @TempDir
    Path folder;

    @Test
    void findsOfflinePlayersWhoPlayedHereByName() throws Exception {
        // Carol played here before xMoney came: the server knows her, xMoney has no account for her.
        UUID carol = TestServer.id("Carol");
        // Written before start, so the server knows Carol only from its cache, under the id
        // TestServer.id gives that name.
        Files.writeString(folder.resolve("usercache.txt"), carol + " Carol\n");
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Bob");
            server.run("quit Bob");
            server.run("join Alice");
            server.run("op Alice");
            server.run("eco give Alice 50");
            server.run("Alice: /pay cAROL 5");
            server.await("Alice", "Sent $5.00 to Carol.");
            server.run("Alice: /eco give CAROL 10");
            server.await("Alice", "Gave Carol $10.00");
            server.run("Alice: /balance carol");
            server.await("Alice", "Carol's balance: $15.00");
            server.run("Alice: /pay bOB 1");
            server.await("Alice", "Sent $1.00 to Bob.");
            for (String name : new String[] {"Zed", "no-one"}) {
                server.run("Alice: /pay " + name + " 1");
                server.await("Alice", name + " has never played here.");
                server.run("Alice: /balance " + name);
                server.await("Alice", name + " has never played here.");
                server.run("Alice: /eco give " + name + " 1");
                server.await("Alice", name + " has never played here.");
            }
            // 50 given, less 5 to Carol and 1 to Bob; the gift to Carol and every refused command
            // leave Alice's balance alone.
            server.run("Alice: /balance");
            server.await("Alice", "Balance: $44.00");
        }
    }
}
