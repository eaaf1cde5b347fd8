/*
 * Drives a real test server through console commands and through lines of the form "Name:
 * /command" that run as that player, then checks the exact replies each one receives. Each test
 * starts a fresh server in its own folder with the named players joined, and edits config.yml
 * where it needs other settings. `config` applies those edits with /xmoney reload. The tests cover
 * /balance, /pay with its confirm step, the balance top list and its pages, each /eco part and its
 * own permission, history paging, /xmoney status, commands turned off or renamed, tab completion,
 * and the colours the theme gives to each piece of a message.
 */
package co.callavan.xmoney;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands and /eco, /xmoney as players and the console use them. */
class CommandsTest {

    /**
     * JUnit gives each test a new folder, so config edits and saved balances from one test never
     * reach the next.
     */
    @TempDir
    Path folder;

    /**
     * Players join in the order given. The caller owns the returned server and closes it, which
     * every test here does with try-with-resources.
     */
    private TestServer start(String... players) {
        TestServer server = TestServer.start(folder);
        for (String player : players) server.run("join " + player);
        return server;
    }

    /** Changes config.yml and applies it with /xmoney reload. */
    private void config(TestServer server, String from, String to) {
        // One reload applies every earlier TestServer.edit as well, so a group of edits only needs
        // this helper for its last one (the /pay test relies on this).
        TestServer.edit(folder, from, to);
        assertTrue(server.run("xmoney reload").contains("Reloaded config.yml."));
    }

    @Test
    void balanceShowsYoursAndOthersWithPermission() {
        try (TestServer server = start("Alice", "Bob")) {
            server.run("eco give Alice 12");
            // All three labels are the same command, so each gives the same $12.00 reply.
            for (String label : List.of("balance", "bal", "money")) {
                server.run("Alice: /" + label);
                server.await("Alice", "Balance: $12.00");
            }
            server.run("Alice: /balance Bob");
            server.await("Alice", "You don't have permission");
            server.run("perm Alice xmoney.balance.others true");
            // The lookup ignores case: "bob" finds the account, and the reply uses the stored name
            // "Bob".
            server.run("Alice: /balance bob");
            server.await("Alice", "Bob's balance: $0.00");
            server.run("Alice: /balance Nobody");
            server.await("Alice", "Nobody has never played here.");
            // The console has no balance of its own, so a bare /balance from it is refused.
            server.run("balance");
            server.await("Console", "Only players can do that.");
        }
    }

    @Test
    void payRefusesBadPaymentsSendsAndAsksToConfirmLargeOnes() {
        try (TestServer server = start("Alice", "Bob")) {
            server.run("eco give Alice 5000");
            // Each row holds the arguments after /pay and the reply expected. The rows cover
            // paying yourself, going below the minimum, a non-number, three decimals, more than
            // Alice holds ($9,999 against $5,000) and a missing amount.
            String[][] refused = {
                {"Alice 1", "You can't pay yourself."},
                {"Bob 0", "The least you can send is $0.01."},
                {"Bob abc", "abc isn't an amount."},
                {"Bob 1.234", "Amounts have at most 2 decimals."},
                {"Bob 9999", "You don't have $9,999.00. You have $5,000.00."},
                {"Bob", "Usage: /pay <player> <amount>"}};
            for (String[] pay : refused) {
                server.run("Alice: /pay " + pay[0]);
                server.await("Alice", pay[1]);
            }
            // "2k" is read as 2,000, which leaves 5,000 − 2,000 = 3,000.
            server.run("Alice: /pay Bob 2k");
            server.await("Alice", "Sent $2,000.00 to Bob. You have $3,000.00 left.");
            server.await("Bob", "Received $2,000.00 from Alice.");

            // This edit is not applied on its own; the reload on the next line applies both the
            // new minimum and the confirm threshold.
            TestServer.edit(folder, "minimum: 0.01", "minimum: 5");
            config(server, "confirm-above: 0", "confirm-above: 100");
            server.run("Alice: /pay Bob 4.99");
            server.await("Alice", "The least you can send is $5.00.");
            // 99.99 is under the threshold of 100, so it is sent without asking, leaving 3,000 −
            // 99.99 = 2,900.01.
            server.run("Alice: /pay Bob 99.99");
            server.await("Alice", "You have $2,900.01 left.");
            // An amount of exactly 100 already asks for confirmation, so the threshold takes in
            // amounts equal to it.
            server.run("Alice: /pay Bob 100");
            server.await("Alice", "Send $100.00 to Bob? [Confirm]");
            String click = server.await("Alice", "(click: ");
            // The line reads "(click: <command>)". Cutting off the prefix and the closing bracket
            // leaves the command a click would run.
            String command = click.substring("(click: ".length(), click.length() - 1);
            // The confirm command carries the amount written with two decimals and ends in
            // "confirm".
            assertEquals("/pay Bob 100.00 confirm", command);
            server.run("Alice: " + command);
            // 2,900.01 − 100 = 2,800.01.
            server.await("Alice", "Sent $100.00 to Bob. You have $2,800.01 left.");
            server.await("Bob", "Received $100.00 from Alice.");
        }
    }

    @Test
    void baltopRanksPagesAndClampsThePage() {
        try (TestServer server = start("Alice", "Bob", "Carol")) {
            // The money is given in the order Bob, Alice, Carol, so the ranking below can't come
            // from the order of joining or giving.
            server.run("eco give Bob 20");
            server.run("eco give Alice 30");
            server.run("eco give Carol 10");
            server.run("Alice: /baltop");
            // `sent` holds every line Alice received, so this checks the whole reply: the header
            // total of 30 + 20 + 10 = 60, with no page line while everything fits.
            assertEquals(List.of("» Richest players. All 3: $60.00", "#1 Alice $30.00", "#2 Bob $20.00",
                "#3 Carol $10.00"), server.server.sent("Alice"));

            // With two per page, the three accounts take two pages. The "Next" link repeats
            // whichever label was typed.
            config(server, "per-page: 10", "per-page: 2");
            server.run("Bob: /balancetop");
            assertEquals(List.of("» Richest players. All 3: $60.00", "#1 Alice $30.00", "#2 Bob $20.00",
                "Page 1 of 2 Next »", "(click: /balancetop 2)"), server.server.sent("Bob"));
            // Page 9 is past the end and is shown as page 2, the last. Only Carol remains there,
            // with her overall rank #3.
            server.run("Carol: /moneytop 9");
            assertEquals(List.of("» Richest players. All 3: $60.00", "#3 Carol $10.00",
                "Page 2 of 2 « Previous", "(click: /moneytop 1)"), server.server.sent("Carol"));
            // Page 0 is not moved up to page 1 but refused with the allowed range.
            server.run("Carol: /baltop 0");
            server.await("Carol", "0 isn't a whole number from 1 to 2147483647.");
        }
    }

    @Test
    void ecoPartsEachNeedTheirOwnPermission() {
        try (TestServer server = start("Alice", "Bob")) {
            // Bob joined before this change, so he still starts at $0.00. Only the reset uses the
            // new $25.
            config(server, "starting-balance: 0", "starting-balance: 25");
            // xmoney.eco alone is not enough. Each loop first shows the part refused, then grants
            // xmoney.eco.<part> (the first word of the arguments) and retries through the /economy
            // alias: 0 + 10 = 10, 10 − 4 = 6, set to 7, reset to 25.
            server.run("perm Alice xmoney.eco true");
            String[][] parts = {
                {"give Bob 10", "Gave Bob $10.00. They have $10.00."},
                {"take Bob 4", "Took $4.00 from Bob. They have $6.00."},
                {"set Bob 7", "Set Bob's balance to $7.00."},
                {"reset Bob", "Reset Bob's balance to $25.00."}};
            for (String[] part : parts) {
                server.run("Alice: /eco " + part[0]);
                server.await("Alice", "You don't have permission");
                server.run("perm Alice xmoney.eco." + part[0].split(" ")[0] + " true");
                server.run("Alice: /economy " + part[0]);
                server.await("Alice", part[1]);
            }
            // Bob has 25 after the reset, so taking 26 is refused rather than leaving him below
            // zero.
            server.run("Alice: /eco take Bob 26");
            server.await("Alice", "Bob only has $25.00.");
            // This is one more than the configured max-balance of 1000000000000.
            server.run("Alice: /eco set Bob 1000000000001");
            server.await("Alice", "Bob can't hold that much.");
            // The limit need not be a whole number: 1000.75 is over 1000.5.
            config(server, "max-balance: 1000000000000", "max-balance: 1000.5");
            server.run("Alice: /eco set Bob 1000.75");
            server.await("Alice", "Bob can't hold that much.");
            server.run("Alice: /eco");
            server.await("Alice", "Usage: /eco <give|take|set|reset|history>");
        }
    }

    @Test
    void historyListsChangesNewestFirstTenAPage() {
        try (TestServer server = start("Alice", "Bob", "Carol")) {
            // Alice gets 100 and then nine gives of 1, reaching 109. The pay of 30 leaves 79 and
            // the take of 5 leaves 74, which makes 12 changes.
            server.run("eco give Alice 100");
            for (int i = 0; i < 9; i++) server.run("eco give Alice 1");
            server.run("Alice: /pay Bob 30");
            // Waiting for Alice's reply keeps the pay ahead of the take that follows, and the
            // newest-first order below depends on that.
            server.await("Alice", "Sent");
            server.run("eco take Alice 5");
            server.run("eco history Alice");
            server.await("Console", "History of Alice: 12 changes");
            String newest = server.await("Console", " ago ");
            // Each line is the time since the change, the signed amount, who made it and the
            // balance after it.
            assertTrue(newest.matches("\\d+s ago -\\$5\\.00 taken by Console → \\$74\\.00"), newest);
            server.await("Console", "s ago -$30.00 paid Bob → $79.00");
            // The tenth line on page 1 is the last +1 give, which ends at 109. Ten changes fit on
            // a page.
            server.await("Console", "s ago +$1.00 given by Console → $109.00");
            server.await("Console", "Page 1 of 2 Next »");
            server.await("Console", "(click: /eco history Alice 2)");
            // Page 2 holds the other two changes: the first +1 (to 101) and the opening +100.
            // "alice" in lower case still finds her.
            server.run("eco history alice 5");
            server.await("Console", "s ago +$1.00 given by Console → $101.00");
            server.await("Console", "s ago +$100.00 given by Console → $100.00");
            server.await("Console", "Page 2 of 2 « Previous");
            server.await("Console", "(click: /eco history Alice 1)");
            // The payee's history records the receipt from Alice.
            server.run("eco history Bob");
            server.await("Console", "s ago +$30.00 from Alice → $30.00");
            server.run("eco history Carol");
            server.await("Console", "Carol has no history.");
        }
    }

    @Test
    void statusTellsStorageAccountsMoneyAndSaves() {
        try (TestServer server = start("Alice", "Bob")) {
            // Nothing has changed yet on a fresh server.
            assertTrue(server.run("xmoney status").contains("Saved since startup: 0 changes."));
            server.run("eco give Alice 5");
            server.await("Console", "Gave Alice");
            // Each step is saved before the next. The give is one change and the pay two, one per
            // account, which makes the 3 reported below.
            server.saved();
            server.run("Alice: /pay Bob 2");
            server.await("Alice", "Sent");
            server.saved();
            String status = server.run("xmoney status");
            // Players hold $5.00 in all because the pay only moved money between the two accounts.
            assertTrue(status.matches("""
                » Storage: SQLite \\(plugins/xMoney/money.db\\)
                Accounts: 2. Players hold \\$5.00
                Saved since startup: 3 changes. Waiting: 0.
                Last save: \\d+ changes in [\\d.]+ ms
                Problem: none"""), status);
        }
    }

    @Test
    void configTurnsCommandsOffRenamesAliasesAndSetsPermissions() {
        try (TestServer server = start("Alice")) {
            // The "bal" alias is replaced by "purse", so /purse works and /bal becomes unknown.
            TestServer.edit(folder, "      - \"bal\"\n", "      - \"purse\"\n");
            TestServer.edit(folder, "  pay:\n    enabled: true", "  pay:\n    enabled: false");
            // The trailing "per-page" pins this edit to the top list's permission line and not to
            // another command's.
            config(server, "permission: \"\"\n    per-page", "permission: \"top.use\"\n    per-page");
            server.run("Alice: /purse");
            server.await("Alice", "Balance: $0.00");
            // A command turned off answers the same way as a removed alias.
            for (String gone : List.of("bal", "pay Bob 1")) {
                server.run("Alice: /" + gone);
                server.await("Alice", "Unknown command.");
            }
            server.run("Alice: /baltop");
            server.await("Alice", "You don't have permission");
            server.run("perm Alice top.use true");
            server.run("Alice: /baltop");
            server.await("Alice", "#1 Alice $0.00");
        }
    }

    @Test
    void tabCompletesNamesSubcommandsAndSourcesOnlyWithPermission() {
        try (TestServer server = start("Alice", "Bob", "Bella")) {
            CommandSender alice = Bukkit.getPlayerExact("Alice");
            // Names are matched case-insensitively against "b". /pay needs no extra permission, so
            // both names are offered.
            assertEquals(List.of("Bob", "Bella"), complete("pay", alice, "b"));
            // Other players' names are only offered once the player may look at their balances.
            assertEquals(List.of(), complete("balance", alice, "b"));
            assertEquals(List.of(), complete("eco", alice, ""));
            assertEquals(List.of(), complete("xmoney", alice, ""));
            server.run("perm Alice xmoney.balance.others true");
            assertEquals(List.of("Bob", "Bella"), complete("bal", alice, "B"));
            server.run("perm Alice xmoney.eco true");
            server.run("perm Alice xmoney.eco.take true");
            // Only the /eco parts the player holds permission for are offered.
            assertEquals(List.of("take"), complete("eco", alice, ""));
            // Nothing is completed after "give", a part Alice may not use.
            assertEquals(List.of(), complete("eco", alice, "give", ""));
            // The part name is matched ignoring case, and the next argument completes player names
            // starting with "a".
            assertEquals(List.of("Alice"), complete("economy", alice, "TAKE", "a"));
            server.run("op Alice");
            // An op holds every permission, so every part and every import source is offered.
            assertEquals(List.of("give", "take", "set", "reset", "history"), complete("eco", alice, ""));
            assertEquals(List.of("import", "status", "reload"), complete("xmoney", alice, ""));
            assertEquals(List.of("essentials", "cmi", "vault"), complete("xmoney", alice, "import", ""));
            assertEquals(List.of("cmi"), complete("xmoney", alice, "import", "C"));
        }
    }

    private static List<String> complete(String label, CommandSender sender, String... args) {
        // Looks the command up under the given label and asks it directly, bypassing the chat
        // command path.
        return Bukkit.getCommandMap().getKnownCommands().get(label).tabComplete(sender, label, args);
    }

    @Test
    void messagesTakeTheThemeAndNamesStayPlainText() {
        try (TestServer server = start("Alice", "Bob")) {
            server.run("eco give Alice 12");
            server.run("op Alice");
            server.run("Alice: /pay Bob 2");
            server.await("Alice", "Sent");
            // The name contains MiniMessage tags. The reply keeps them as plain characters instead
            // of turning Bob red.
            server.run("Alice: /balance <red>Bob</red>");
            server.await("Alice", "<red>Bob</red> has never played here.");
            List<Component> sent = server.server.components("Alice");
            // <prefix>, <success>, the line's own gray, <highlight>; then <highlight> inside <error>.
            assertEquals(List.of("#10AC79", "#5EE08A", "#AAAAAA", "#10AC79"),
                colors(sent.get(0), "»", "Sent", " to ", "$2.00"));
            // The tagged name is one text piece in the highlight colour, followed by the error
            // colour for the rest.
            assertEquals(List.of("#10AC79", "#FF6B6B"), colors(sent.get(1), "<red>Bob</red>", " has never played here."));
        }
    }

    /** The colour each text piece is shown in, inherited from the pieces around it. */
    private static List<String> colors(Component line, String... texts) {
        // `walk` flattens the component tree into a map from each text to its fully inherited
        // style. If two pieces have the same text, the one visited last wins. A text with no
        // colour anywhere up its chain is reported as "none".
        Map<String, Style> pieces = new HashMap<>();
        walk(line, Style.empty(), pieces);
        return Stream.of(texts).map(text -> {
            Style style = pieces.get(text);
            assertNotNull(style, text + " isn't a piece of " + line);
            return style.color() == null ? "none" : style.color().asHexString();
        }).toList();
    }

    private static void walk(Component component, Style around, Map<String, Style> pieces) {
        // Merging puts the component's own style over its parent's, so a colour set on a child
        // overrides the one it inherits. Children are walked depth first with that merged style.
        Style style = around.merge(component.style());
        if (component instanceof TextComponent text) pieces.put(text.content(), style);
        for (Component child : component.children()) walk(child, style, pieces);
    }
}
