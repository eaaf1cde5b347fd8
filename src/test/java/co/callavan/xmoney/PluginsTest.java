/*
 * Loads xMoney, sometimes beside plugins compiled from source by listener, and calls it as other
 * plugins would: through the legacy Vault and VaultUnlocked economies, Vault permissions,
 * PlaceholderAPI, XMoneyApi and its cancellable events. Most checks follow one account through
 * deposits, withdrawals and transfers and compare each balance with the sum so far; the rest check
 * refusal messages, rounding and formatting at the edges. Amounts compared as BigDecimal are built
 * with $ so their scale matches exactly.
 */
package co.callavan.xmoney;

import static net.milkbowl.vault.economy.EconomyResponse.ResponseType.*;
import static org.junit.jupiter.api.Assertions.*;

import co.callavan.xmoney.api.HistoryPage;
import co.callavan.xmoney.api.TransactionResult.Status;
import co.callavan.xmoney.api.XMoneyApi;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Other plugins calling xMoney: Vault, VaultUnlocked, PlaceholderAPI, the API and the events. */
class PluginsTest {

    @TempDir
    Path folder;

    /** Another plugin's jar whose main class is also a listener with these members. */
    private Path listener(String name, String members) {
        // The class goes in package p, named after the plugin; say writes to the console, where
        // tests wait for its lines.
        return TestServer.plugin(folder, name, "p." + name, """
            package p;
            import co.callavan.xmoney.api.*;
            import co.callavan.xmoney.api.event.*;
            import org.bukkit.Bukkit;
            import org.bukkit.event.*;
            public class %s extends org.bukkit.plugin.java.JavaPlugin implements Listener {
                public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }
                static void say(Object text) {
                    Bukkit.getConsoleSender().sendMessage(net.kyori.adventure.text.Component.text("" + text));
                }
                %s
            }""".formatted(name, members));
    }

    private static <T> T service(Class<T> type) {
        return Bukkit.getServicesManager().load(type);
    }

    private static BigDecimal $(String amount) {
        // BigDecimal.equals compares scale too, so $("10.00") and $("10") differ and each expected
        // value spells out the decimals the API returns.
        return new BigDecimal(amount);
    }

    @Test
    void legacyVaultEconomy() {
        Path shop = listener("Shop", """
            @EventHandler public void join(org.bukkit.event.player.PlayerJoinEvent e) {
                Bukkit.getServicesManager().load(net.milkbowl.vault.economy.Economy.class).depositPlayer(e.getPlayer(), 5);
            }""");
        // Shop's join handler deposits 5, so Alice starts at 5.
        try (TestServer server = TestServer.start(folder, true, shop)) {
            Player alice = server.server.join("Alice");
            Economy vault = service(Economy.class);
            assertEquals(5, vault.getBalance("Alice"));
            // The world argument doesn't change the account: still 5 in the nether.
            assertEquals(5, vault.getBalance(alice, "world_nether"));
            assertTrue(vault.has(alice, 5));
            // Found by a lowercase name; 5.01 is more than the 5 held.
            assertFalse(vault.has("alice", "world", 5.01));
            assertEquals(SUCCESS, vault.depositPlayer("Alice", "world", 10).type);
            // 5 plus the deposit of 10 is 15, and taking 3 leaves 12.
            EconomyResponse taken = vault.withdrawPlayer(alice, 3);
            assertEquals(3, taken.amount);
            assertEquals(12, taken.balance);
            // 12.01 is a cent more than held: refused with a reason and the balance stays 12.
            EconomyResponse tooMuch = vault.withdrawPlayer("Alice", 12.01);
            assertEquals(FAILURE, tooMuch.type);
            assertEquals("Insufficient funds", tooMuch.errorMessage);
            assertEquals(12, vault.getBalance(alice));
            // Rounded to two decimals, with thousands grouped.
            assertEquals("$1,234.57", vault.format(1234.567));
            OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
            // Bob never joined: no account until one is created, and a second create reports
            // false.
            assertFalse(vault.hasAccount(bob, "world"));
            assertTrue(vault.createPlayerAccount(bob, "world"));
            assertTrue(vault.hasAccount(bob));
            assertFalse(vault.createPlayerAccount(bob));
            // Accounts not tied to a player go by name, matched in any case: a second create fails
            // and TOWN_SPAWN finds the same account.
            assertTrue(vault.createPlayerAccount("town_Spawn"));
            assertFalse(vault.createPlayerAccount("town_spawn", "world"));
            assertEquals(SUCCESS, vault.depositPlayer("TOWN_SPAWN", 7).type);
            assertEquals(7, vault.getBalance("town_spawn"));
            assertEquals(NOT_IMPLEMENTED, vault.createBank("vault", alice).type);
            assertEquals(NOT_IMPLEMENTED, vault.bankDeposit("vault", 1).type);
            // History labels each change by its caller, the Shop's join deposit as Shop and the
            // test's own call as Vault, with the balance after each.
            server.run("eco history Alice");
            server.await("Console", "+$10.00 Vault → $15.00");
            server.await("Console", "+$5.00 Shop → $5.00");
        }
    }

    @Test
    void vaultUnlockedEconomy() {
        try (TestServer server = TestServer.start(folder)) {
            UUID alice = server.server.join("Alice").getUniqueId();
            UUID bob = server.server.join("Bob").getUniqueId();
            var vault = service(net.milkbowl.vault2.economy.Economy.class);
            // Calls name the calling plugin first; balances come back with two decimals here.
            assertEquals($("10.00"), vault.deposit("Shop", alice, $("10")).balance);
            assertEquals($("6.00"), vault.withdraw("Shop", alice, $("4")).balance);
            // Bob holds 0, so even 1 is refused.
            assertEquals("Insufficient funds", vault.withdraw("Shop", bob, $("1")).errorMessage);
            assertEquals($("20.00"), vault.set("Shop", bob, $("20")).balance);
            // Bob goes from 20 to 15 and Alice from 6 to 11; the response carries both new
            // balances.
            var moved = vault.transfer("Shop", bob, alice, $("5"));
            assertTrue(moved.transactionSuccess());
            assertEquals($("15.00"), moved.getBalances().get(bob));
            assertEquals($("11.00"), moved.getBalances().get(alice));
            // Alice holds exactly 11: that much may be withdrawn, a cent more may not.
            assertTrue(vault.canWithdraw("Shop", alice, $("11")).transactionSuccess());
            assertFalse(vault.canWithdraw("Shop", alice, $("11.01")).transactionSuccess());
            assertTrue(vault.canDeposit("Shop", alice, $("1000")).transactionSuccess());
            // A deposit of a trillion is refused, as is the Vault deposit of 1e12 in
            // vaultAmountsAndReasons.
            assertFalse(vault.canDeposit("Shop", alice, $("1000000000000")).transactionSuccess());
            // Only the plugin's own currency is known; one it doesn't know is refused with a
            // message.
            assertTrue(vault.hasCurrency("dollars"));
            assertFalse(vault.hasCurrency("euros"));
            assertEquals("Unknown currency", vault.deposit("Shop", alice, null, "euros", $("1")).errorMessage);
            // Renaming needs an existing account; history then finds Bob by his new name, his side
            // of the transfer showing as -5.
            assertTrue(vault.renameAccount(bob, "Robert"));
            assertFalse(vault.renameAccount(UUID.randomUUID(), "Nobody"));
            assertEquals("Robert", vault.getUUIDNameMap().get(bob));
            server.run("eco history Robert");
            server.await("Console", "-$5.00 Shop → $15.00");
        }
    }

    @Test
    void vaultPermissionsFromTheServer() {
        try (TestServer server = TestServer.start(folder)) {
            Permission permissions = service(Permission.class);
            Player alice = server.server.join("Alice");
            OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
            server.run("perm Alice shop.sell true");
            server.run("perm Bob xmoney.eco.give true");
            Bukkit.getPluginManager().addPermission(new org.bukkit.permissions.Permission("shop.newbie",
                org.bukkit.permissions.PermissionDefault.NOT_OP));
            // Bob is offline and not op: a NOT_OP default grants, and the perm grant given to him
            // is not reported.
            assertTrue(permissions.playerHas(null, bob, "shop.newbie"));
            // Alice is online, so her perm grant counts; shop.buy was never granted.
            assertTrue(permissions.has(alice, "shop.sell"));
            assertFalse(permissions.has(alice, "shop.buy"));
            assertFalse(permissions.playerHas(null, bob, "xmoney.eco.give"));
            assertFalse(permissions.playerHas(null, bob, "shop.sell"));
            // Once op, unregistered nodes such as shop.buy are granted, matching Bukkit's op
            // default for them, while NOT_OP nodes are denied; the world argument makes no
            // difference.
            server.run("op Alice");
            server.run("op Bob");
            assertTrue(permissions.has(alice, "shop.buy"));
            assertTrue(permissions.playerHas("world", bob, "xmoney.eco.give"));
            assertTrue(permissions.playerHas(null, bob, "shop.sell"));
            assertFalse(permissions.playerHas(null, bob, "shop.newbie"));
        }
    }

    @Test
    void theApi() {
        try (TestServer server = TestServer.start(folder)) {
            UUID alice = server.server.join("Alice").getUniqueId();
            UUID bob = server.server.join("Bob").getUniqueId();
            UUID nobody = UUID.randomUUID();
            XMoneyApi api = XMoneyApi.get();
            XMoney me = server.plugin();
            // 100 in, 30 out and 20 to Bob leave Alice with 50.
            assertEquals($("100.00"), api.deposit(me, alice, $("100"), "prize").join().balance());
            assertEquals(Status.SUCCESS, api.withdraw(me, alice, $("30"), "fee").join().status());
            assertEquals(Status.SUCCESS, api.transfer(me, alice, bob, $("20"), "gift").join().status());
            assertEquals($("50.00"), api.balance(alice));
            assertTrue(api.has(alice, $("50")));
            assertFalse(api.has(alice, $("50.01")));
            assertEquals(Status.INSUFFICIENT_FUNDS, api.withdraw(me, alice, $("51"), "").join().status());
            // Accounts that don't exist count as empty: refused for funds rather than as an error,
            // and none is created.
            assertEquals(Status.INSUFFICIENT_FUNDS, api.withdraw(me, nobody, $("1"), "").join().status());
            assertEquals(Status.INSUFFICIENT_FUNDS, api.transfer(me, nobody, bob, $("1"), "").join().status());
            assertEquals(Status.INVALID_AMOUNT, api.deposit(me, alice, $("-1"), "").join().status());
            assertEquals(Status.INVALID_AMOUNT, api.withdraw(me, alice, $("0"), "").join().status());
            assertEquals(Status.SAME_ACCOUNT, api.transfer(me, alice, alice, $("1"), "").join().status());
            assertEquals($("0.00"), api.balance(nobody));
            assertFalse(api.hasAccount(nobody));
            // Twelve payments of 1 to new accounts make 14 accounts: Alice, Bob and the twelve.
            for (int i = 1; i <= 12; i++) api.transfer(me, alice, UUID.randomUUID(), $("1"), "").join();
            // A page of 100 holds all 14; page 2 of size 10 starts at rank 11 and holds the last
            // 4.
            assertEquals(14, api.top(1, 100).size());
            assertEquals("Alice", api.top(1, 10).getFirst().name());
            assertEquals(11, api.top(2, 10).getFirst().rank());
            assertEquals(4, api.top(2, 10).size());
            // Alice's history counts only the 15 changes that succeeded, 3 at the start and 12
            // payments; in pages of 10, newest first, page 2 holds 5 and ends with the oldest, the
            // prize.
            HistoryPage first = api.history(alice, 1).join();
            HistoryPage second = api.history(alice, 2).join();
            assertEquals(15, first.total());
            assertEquals(10, first.entries().size());
            assertEquals("prize", second.entries().getLast().reason());
            assertEquals(5, second.entries().size());
            // A page past the end gives the last page.
            assertEquals(2, api.history(alice, 9).join().page());
            assertEquals("$1,234.50", api.format($("1234.5")));
            assertEquals("dollar", api.currency().singular());
            assertEquals(2, api.currency().decimals());
        }
    }

    @Test
    void eventsVetoAndReport() throws Exception {
        // Guard lets only GIVE through and, on each change, prints the kind, the new balance, that
        // player's stored row count and whether it runs on the main thread.
        Path guard = listener("Guard", """
            @EventHandler public void pre(PreTransactionEvent e) {
                e.setCancelled(e.kind() != TransactionKind.GIVE);
                say("pre " + e.kind());
            }
            @EventHandler public void changed(BalanceChangedEvent e) throws Exception {
                var money = (co.callavan.xmoney.XMoney) Bukkit.getPluginManager().getPlugin("xMoney");
                say("changed " + e.kind() + " " + e.balance() + " rows " + money.store().count(e.player())
                    + " main " + Bukkit.isPrimaryThread());
            }""");
        try (TestServer server = TestServer.start(folder, true, guard)) {
            UUID alice = server.server.join("Alice").getUniqueId();
            server.run("join Bob");
            server.run("eco give Alice 10");
            // One row already stored and not on the main thread, with the balance in four
            // decimals.
            server.await("Console", "changed GIVE 10.0000 rows 1 main false");
            server.run("Alice: /pay Bob 4");
            // Guard cancels the PAY, so nothing moves.
            server.await("Alice", "That payment was refused.");
            var vault = service(net.milkbowl.vault2.economy.Economy.class);
            // A Vault withdraw is cancelled the same way with its own message, and Alice still has
            // 10.
            assertEquals("Cancelled by another plugin", vault.withdraw("Shop", alice, $("1")).errorMessage);
            assertEquals($("10.00"), XMoneyApi.get().balance(alice));
            // An Essentials user file giving Carol 7, for the import to read.
            Path data = Files.createDirectories(folder.resolve("plugins/Essentials/userdata"));
            Files.writeString(data.resolve(TestServer.id("Carol") + ".yml"),
                "money: 7\nlast-account-name: Carol\n");
            server.run("xmoney import essentials confirm");
            server.await("Console", "Imported 1 balances");
            // 8 shows the import kept her 7; no IMPORT on the console means importing fired
            // neither event.
            server.run("eco give Carol 1");
            server.await("Console", "changed GIVE 8.0000");
            assertFalse(String.join("\n", server.server.sent("Console")).contains("IMPORT"));
        }
    }

    @Test
    void placeholders() {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            server.run("join Bob");
            server.run("eco give Alice 1234.5");
            server.run("eco give Bob 3");
            // Bob's balance three ways, then the top list; rank 9 doesn't exist and gives empty
            // text, and unknown or malformed placeholders stay as written.
            server.run("papi parse Bob %xmoney_balance% %xmoney_balance_raw% %xmoney_balance_short% "
                + "%xmoney_top_1_name% %xmoney_top_1_balance% %xmoney_top_9_name%. %xmoney_nope% %xmoney_top_x_name% %xmoney_top_1_nope%");
            server.await("Console", "$3.00 3.00 3 Alice $1,234.50 . %xmoney_nope% %xmoney_top_x_name% %xmoney_top_1_nope%");
        }
        // Restarted on the same folder with false: Alice's 1,234.50 was kept, placeholders stay
        // unreplaced and the log has no warning or error.
        try (TestServer server = TestServer.start(folder, false)) {
            Player alice = server.server.join("Alice");
            assertEquals("%xmoney_balance%", PlaceholderAPI.setPlaceholders(alice, "%xmoney_balance%"));
            server.run("eco give Alice 1");
            server.await("Console", "They have $1,235.50.");
            assertTrue(server.log().stream().noneMatch(line -> line.contains("SEVERE") || line.contains("WARNING")));
        }
    }

    @Test
    void vaultJarLeftInPlugins() throws Exception {
        // A Vault jar without its main class, so the server fails to load it.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(folder.resolve("plugins"))
            .resolve("Vault.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: Vault\nversion: 1.7\nmain: net.milkbowl.vault.Vault\n".getBytes());
        }
        try (TestServer server = TestServer.start(folder)) {
            server.awaitLog("Could not load plugin 'Vault.jar'");
            // xMoney points out the leftover jar and registers Vault's Economy itself.
            server.awaitLog("Vault.jar is in plugins/. xMoney provides the Vault and VaultUnlocked APIs itself");
            assertNotNull(service(Economy.class));
        }
    }

    /** Amounts at the Vault boundary: credits round down past the fourth decimal, debits up; each refusal says why. */
    @Test
    void vaultAmountsAndReasons() {
        try (TestServer server = TestServer.start(folder)) {
            Player alice = server.server.join("Alice");
            Economy vault = service(Economy.class);
            var unlocked = service(net.milkbowl.vault2.economy.Economy.class);
            // 1.23456 is credited as 1.2345; 0.1 + 0.2 is a double just above 0.3 and is credited
            // as 0.3.
            assertEquals(1.2345, vault.depositPlayer(alice, 1.23456).amount);
            assertEquals(0.3, vault.depositPlayer(alice, 0.1 + 0.2).amount);
            // A debit of 0.00001 takes 0.0001: 1.2345 + 0.3 - 0.0001 = 1.5344, and the next such
            // debit leaves 1.5343, returned with four decimals.
            assertEquals(0.0001, vault.withdrawPlayer(alice, 0.00001).amount);
            assertEquals($("1.5343"), unlocked.withdraw("Shop", alice.getUniqueId(), $("0.00001")).balance);
            assertEquals($("1.5343"), unlocked.getBalance("Shop", alice.getUniqueId()));
            assertTrue(vault.has(alice, 1.5343));
            // has isn't rounded: 1.53431 is more than held.
            assertFalse(vault.has(alice, 1.53431));
            assertEquals("$1.53", vault.format(vault.getBalance(alice)));
            // format refuses nothing: a negative amount keeps its sign after the symbol and NaN
            // shows as zero.
            assertEquals("$-5.00", vault.format(-5));
            assertEquals("$0.00", vault.format(Double.NaN));
            // Negative, not a number, infinite or too large: the same message for credits and
            // debits.
            for (double bad : new double[] {-1, Double.NaN, Double.POSITIVE_INFINITY, 1e15}) {
                assertEquals("Not a valid amount", vault.depositPlayer(alice, bad).errorMessage);
                assertEquals("Not a valid amount", vault.withdrawPlayer(alice, bad).errorMessage);
            }
            // 1e12 is a valid amount, but the balance after it would be too high.
            assertEquals("That would take the balance over the most it can hold",
                vault.depositPlayer(alice, 1e12).errorMessage);
            assertEquals("Can't transfer to the same account",
                unlocked.transfer("Shop", alice.getUniqueId(), alice.getUniqueId(), $("1")).errorMessage);
            // Withdrawing 0 from an unknown name succeeds and 1 fails, and neither makes an
            // account.
            assertEquals(SUCCESS, vault.withdrawPlayer("Nobody", 0).type);
            assertEquals("Insufficient funds", vault.withdrawPlayer("Nobody", 1).errorMessage);
            assertFalse(vault.hasAccount("Nobody"));
        }
    }
}
