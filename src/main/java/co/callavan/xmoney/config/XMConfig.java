/*
 * Declares the economy plugin's whole configuration as one immutable record, with nested records
 * that group the theme, messages, currency, balance limits, commands, ledger, storage, network and
 * update-check settings. DEFAULTS builds a complete instance with every field filled in. SPEC then
 * hands the record class and DEFAULTS to a ConfigSpec builder, together with a header and a
 * version number. Static fields initialise in textual order, so DEFAULTS has to stay above SPEC.
 * The single method, errorMessages, satisfies XenaConfig by reaching into the messages group.
 */
package co.callavan.xmoney.config;

import co.callavan.xmoney.core.ErrorMessages;
import co.callavan.xmoney.core.UpdateCheckerSettings;
import co.callavan.xmoney.core.XenaConfig;
import co.callavan.xmoney.core.command.Toggle;
import co.callavan.xmoney.core.config.Comment;
import co.callavan.xmoney.core.config.ConfigSpec;
import co.callavan.xmoney.core.config.Range;
import co.callavan.xmoney.core.db.NetworkSettings;
import co.callavan.xmoney.core.db.StorageSettings;
import co.callavan.xmoney.core.text.Message;
import co.callavan.xmoney.core.text.TextStyle;
import co.callavan.xmoney.core.text.Theme;
import co.callavan.xmoney.money.Money;

import java.util.List;

/**
 * The plugin's config, as a record. Numbers carry a {@code @Range} that bounds
 * the values they accept.
 */
public record XMConfig(
    @Comment({
        "The look xMoney's messages share. The default messages use these as tags, so changing",
        "a colour here restyles them all. Write a style as MiniMessage tags: <gray>,",
        "<#10AC79>, or <gold><bold>."
    }) Theme theme,
    @Comment("What players and staff are told.") Messages messages,
    @Comment({
        "How money looks. Other plugins show it this way too, through Vault's format. Changes",
        "apply on /xmoney reload."
    }) CurrencySettings currency,
    @Comment({
        "What a player has the first time they join. Players who already have an account keep", "theirs."
    }) @Range(min = 0, max = Money.MAX_WHOLE) double startingBalance,
    @Comment({
        "The most one account can hold. Payments that would take a balance over it are refused.",
        "At most 100,000,000,000,000."
    }) @Range(min = 1, max = Money.MAX_WHOLE) double maxBalance,
    @Comment({
        "Each command can be turned off (enabled: false, so another plugin can have its name),",
        "given other aliases, or need another permission. A blank permission lets everyone use it."
    }) Commands commands,
    @Comment("The ledger: every change to every balance, for /eco history.") LedgerSettings ledger,
    @Comment({
        "Where balances and the ledger are kept. sqlite needs nothing set up. Changes apply on a",
        "restart; balances aren't copied from one to the other."
    }) StorageSettings storage,
    @Comment({
        "For several servers sharing balances through one MySQL or MariaDB database. Every",
        "server must use the same storage settings and table-prefix. Applies on a restart.",
        "Experimental in 1.0: a withdrawal is decided by the shared database, so a shop's Vault",
        "call waits for it on the server thread (see network-wait-ms), and while the database",
        "is away, withdrawals are refused. Money is never lost or made either way."
    }) NetworkSettings network,
    @Comment({
        "On a network: the longest, in milliseconds, a withdrawal made on a server thread (a",
        "shop's Vault call) waits for the shared database to take it up. If it hasn't, it's",
        "refused and nothing is taken. At most 250, so a slow database can't stall the server.",
        "Commands and xMoney's API don't hold a server thread, so they wait up to 5 seconds."
    }) @Range(min = 1, max = 250) int networkWaitMs,
    @Comment("Tells you when a new version is out.") UpdateCheckerSettings updateChecker) implements XenaConfig {

    // The permission that the default /eco entry in DEFAULTS requires. The per-action permissions
    // named on Commands.eco, such as xmoney.eco.give, extend this same string.
    public static final String ECO = "xmoney.eco";

    // XenaConfig asks for ErrorMessages, but this record has no top-level error field. The shared
    // error texts therefore live inside the messages group, next to the plugin's other messages,
    // and are returned from there.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    // Currency display settings. For the amount 1234.5, the defaults (symbol "$", 2 decimals,
    // format "{symbol}{amount}", separators "," and ".") render "$1,234.50". The entries in
    // shortSuffixes are read by position: index 0 is thousands and index 3 is trillions, so the
    // default list gives 1,200 as 1.2k. Reordering the list changes which unit each suffix stands
    // for.
    public record CurrencySettings(
        @Comment("The currency's name for one, and for more than one.") String singular,
        String plural,
        String symbol,
        @Comment({
            "Decimal places: 2 for cents, 0 for whole coins. At most 4. Amounts are shown with",
            "these, and amounts typed into commands may have at most this many. Other plugins' amounts keep",
            "4 places, so a payment split in two costs what it would whole. Lowering it later",
            "keeps the parts of balances it no longer shows."
        }) @Range(min = 0, max = 4) int decimals,
        @Comment({
            "How an amount is written. {amount} is the number, {symbol} the symbol, and {name}",
            "the singular or plural name: \"{amount} {name}\" gives \"12.50 dollars\"."
        }) String format,
        @Comment("Put between thousands, as in 1,000,000. Blank for none.") String thousandsSeparator,
        String decimalSeparator,
        @Comment("The short form's thousands, millions, billions and trillions, as in 1.2k.") List<String> shortSuffixes) {
    }

    // One entry per player or staff command. Each entry type implements Toggle and carries
    // enabled, aliases and permission. Some entries add their own extra settings on top of those
    // three.
    public record Commands(
        @Comment("/balance [player]: a player's balance. Someone else's needs permission-others.") Balance balance,
        @Comment("/pay <player> <amount>: send money to another player, online or not.") Pay pay,
        @Comment("/baltop [page]: the richest players.") Baltop baltop,
        @Comment({
            "/eco give|take|set|reset|history: staff commands. Each part has its own permission:",
            "xmoney.eco.give, .take, .set, .reset and .history."
        }) Eco eco) {
    }

    // The permission field gates checking your own balance, and its default is blank, so everyone
    // can do it. The permissionOthers field separately gates looking up another player, and its
    // default is "xmoney.balance.others".
    public record Balance(boolean enabled, List<String> aliases, String permission, String permissionOthers)
        implements Toggle {
    }

    // The range on minimum allows 0, but the default is 0.01, which is one cent at the default 2
    // decimals. The confirmAbove check is inclusive: at 1000, a payment of 1000 asks for
    // confirmation and a payment of 999.99 does not. The default of 0 turns confirmation off.
    public record Pay(boolean enabled, List<String> aliases, String permission,
                      @Comment("The least one payment can be.") @Range(min = 0, max = Money.MAX_WHOLE) double minimum,
                      @Comment("Payments of this much or more ask the player to confirm first. 0 never asks.") @Range(min = 0, max = Money.MAX_WHOLE) double confirmAbove)
        implements Toggle {
    }

    // The perPage value is held between 1 and 50, and its default is 10. The default aliases give
    // the command two extra names.
    public record Baltop(boolean enabled, List<String> aliases, String permission,
                         @Range(min = 1, max = 50) int perPage) implements Toggle {
    }

    // The /eco command has a single permission here, and its default is ECO. The give, take, set,
    // reset and history actions each also have their own permission.
    public record Eco(boolean enabled, List<String> aliases, String permission) implements Toggle {
    }

    // The keepDays value ranges from 0 to 100000, and its default is 365. A value of 0 turns
    // pruning off instead of deleting every row.
    public record LedgerSettings(@Comment({
        "Delete ledger rows older than this many days, checked at startup and once a day. 0",
        "keeps them all. Balances never depend on old rows."
    }) @Range(min = 0, max = 100000) int keepDays) {
    }

    // The import messages are stored under the name imports because import is a reserved word in
    // Java and can't be used as a record component name. The error group in this record is the one
    // that errorMessages returns.
    public record Messages(ErrorMessages error, @Comment("/balance.") BalanceMessages balance,
                           @Comment("/pay.") PayMessages pay, @Comment("/baltop.") BaltopMessages baltop,
                           @Comment("/eco and /eco history.") EcoMessages eco,
                           @Comment("/xmoney import.") ImportMessages imports,
                           @Comment("Amounts typed into commands.") AmountMessages amount) {
    }

    // All three messages get a <player> or <balance> placeholder, or both. The unknown message is
    // used when the typed name matches nobody who has played, and its <player> value is the raw
    // text that was typed.
    public record BalanceMessages(
        @Comment("Your own. <balance> is formatted, as is every amount in messages.") Message own,
        @Comment("Someone else's. <player> is their name.") Message other,
        @Comment("Nobody by that name has played here. <player> is the name typed.") Message unknown) {
    }

    // The self message has no placeholders, and its default tells the payer they can't pay
    // themselves. The unavailable message only applies when balances are shared over a network and
    // the database doesn't answer within the wait time. In that case nothing leaves the payer's
    // account.
    public record PayMessages(
        @Comment("To the payer. <amount>, <player>, and <balance>: what they have left.") Message sent,
        @Comment("To whoever is paid, if they're online. <amount>, <player>: who paid.") Message received,
        Message self,
        @Comment("Below the minimum. <minimum>.") Message tooLittle,
        @Comment("The payer hasn't got it. <amount>, <balance>.") Message notEnough,
        @Comment({
            "A payment of confirm-above or more asks first. <command> runs it, confirmed; put it",
            "in a click."
        }) Message confirm,
        @Comment("It would take them over max-balance. <player>.") Message limit,
        @Comment("Another plugin refused it.") Message cancelled,
        @Comment("On a network, the shared database didn't answer in time. Nothing was sent.") Message unavailable) {
    }

    // The empty message replaces the header and lines when nobody has a balance to list. The
    // default footer wraps each link in a has_previous or has_next tag, so the "« Previous" link
    // only shows when there is an earlier page, and likewise for "Next »".
    public record BaltopMessages(
        @Comment("Above the list. <total> is every player's money added up, <count> how many players.") Message header,
        @Comment("One player. <rank>, <player>, <balance>.") Message line,
        Message empty,
        @Comment("Below a page, when there's more than one. <page>, <pages>, and <next>/<previous>: the commands.") Message footer) {
    }

    // The taken, set and reset messages use the same <player>, <amount> and <balance> placeholders
    // as given. The history messages come into play in a set order: working while the rows load,
    // then historyHeader, then one historyLine per change, then historyFooter. A historyLine's
    // <change> value is built from changeIn or changeOut, and its <what> value is built from
    // words. The default historyFooter is a separate copy of the baltop footer, so editing one
    // leaves the other unchanged.
    public record EcoMessages(
        @Comment("<amount>, <player>, and <balance>: what they have now.") Message given,
        Message taken,
        Message set,
        Message reset,
        @Comment("/eco take for more than they have. <player>, <balance>.") Message notEnough,
        @Comment("It would take them over max-balance. <player>.") Message limit,
        @Comment("Another plugin refused it.") Message cancelled,
        @Comment("On a network, the shared database didn't answer in time. Nothing changed.") Message unavailable,
        @Comment("Sent while the history is read from the database.") Message working,
        @Comment("Above a page of history. <player>, <count>: how many changes in all.") Message historyHeader,
        @Comment({
            "One change. <ago>: how long ago, <change>: + or - the amount, <what>: what it was,",
            "<balance>: the balance after."
        }) Message historyLine,
        @Comment("The player has no history.") Message historyEmpty,
        Message historyFooter,
        @Comment("How <change> looks when money came in, and when it went out. <amount>.") Message changeIn,
        Message changeOut,
        @Comment("The words <what> shows for each kind of change. <other>: the other player, <source>: who did it, <reason>.") Words words) {
    }

    // Holds one phrase per kind of ledger change, and each phrase fills the <what> slot of a
    // history line. The start phrase takes no placeholder. The paidTo and paidBy phrases name the
    // other player through <other>. The given, taken, set and imported phrases name whoever made
    // the change through <source>. A plugin's change uses plugin when it has no reason and
    // pluginReason when it does, so "Shop: refund" comes from "<source>: <reason>".
    public record Words(
        String start,
        String paidTo,
        String paidBy,
        String given,
        String taken,
        String set,
        @Comment("A plugin's change, without and with a reason.") String plugin,
        String pluginReason,
        String imported) {
    }

    // An import shows its messages in a set order. First comes dryRun, whose <command> runs the
    // confirmed import. If accounts have changed since, overwrite follows, and its <command>
    // forces the import anyway. The import ends with done, or with nothing or failed. The running
    // message is the refusal sent when another import is already under way. The reading message is
    // sent while the other plugin's data loads.
    public record ImportMessages(
        @Comment({
            "A dry run: what an import would do, changing nothing. <source>, <count> accounts,",
            "<total>: their money added up, <skipped> that can't be imported, <command>: the import, confirmed."
        }) Message dryRun,
        @Comment("<count> balances set from <source>, <skipped> skipped.") Message done,
        @Comment("There's nothing to import. <source>, <reason>.") Message nothing,
        @Comment("The other plugin's data couldn't be read. <source>, <reason>.") Message failed,
        Message running,
        Message reading,
        @Comment({
            "Some of the accounts have changed in xMoney since (payments, /eco, other plugins), and",
            "importing would set them back. <count> of them, <source>, <command>: the import anyway."
        }) Message overwrite) {
    }

    // The tooPrecise message fires when an amount has more decimals than currency.decimals allows.
    // At 2 decimals, 1.005 is refused and 1.05 is accepted. The default invalid text offers 1.5k
    // as an example, which relies on the short suffixes being accepted as input.
    public record AmountMessages(
        @Comment("Not a number. <amount> is what was typed.") Message invalid,
        @Comment("More decimals than the currency has. <decimals>.") Message tooPrecise,
        @Comment("Past the most an account can hold.") Message tooLarge) {
    }

    // The arguments follow the record's component order exactly, since that order is the record
    // constructor's signature. The 0 sets startingBalance and 1_000_000_000_000d sets maxBalance.
    // The 50 sets networkWaitMs, which falls inside its 1 to 250 range. The default messages use
    // <prefix>, <highlight>, <success> and <error> as tags, which the Theme built first is meant
    // to supply, so a colour change in the theme restyles every message that uses that tag.
    public static final XMConfig DEFAULTS = new XMConfig(
        new Theme("<#10AC79>»</#10AC79> ", TextStyle.parse("<gray>"),
            TextStyle.parse("<#10AC79>"), TextStyle.parse("<#5EE08A>"), TextStyle.parse("<#FF6B6B>")),
        new Messages(
            ErrorMessages.DEFAULTS,
            new BalanceMessages(
                Message.of("<prefix>Balance: <highlight><balance>"),
                Message.of("<prefix><highlight><player></highlight>'s balance: <highlight><balance>"),
                Message.of("<prefix><error><highlight><player></highlight> has never played here.")),
            new PayMessages(
                Message.of("<prefix><success>Sent</success> <highlight><amount></highlight> to <highlight><player></highlight>. You have <balance> left."),
                Message.of("<prefix><success>Received</success> <highlight><amount></highlight> from <highlight><player></highlight>."),
                Message.of("<prefix><error>You can't pay yourself."),
                Message.of("<prefix><error>The least you can send is <highlight><minimum></highlight>."),
                Message.of("<prefix><error>You don't have <highlight><amount></highlight>. You have <balance>."),
                Message.of(
                    "<prefix>Send <highlight><amount></highlight> to <highlight><player></highlight>? "
                        + "<click:run_command:'<command>'><hover:show_text:'<command>'>"
                        + "<success>[Confirm]</success></hover></click>"),
                Message.of("<prefix><error><highlight><player></highlight> can't hold that much."),
                Message.of("<prefix><error>That payment was refused."),
                Message.of("<prefix><error>The bank can't be reached right now. Nothing was sent; try again in a moment.")),
            new BaltopMessages(
                Message.of("<prefix>Richest players. <gray>All <count>: <total>"),
                Message.of("<gray>#<rank></gray> <highlight><player></highlight> <balance>"),
                Message.of("<prefix>Nobody has any money yet."),
                Message.of("<gray>Page <page> of <pages></gray>"
                    + "<has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'>"
                    + "<highlight>« Previous</highlight></hover></click></has_previous>"
                    + "<has_next> <click:run_command:'<next>'><hover:show_text:'<next>'>"
                    + "<highlight>Next »</highlight></hover></click></has_next>")),
            new EcoMessages(
                Message.of("<prefix><success>Gave</success> <highlight><player></highlight> <amount>. They have <balance>."),
                Message.of("<prefix><success>Took</success> <amount> from <highlight><player></highlight>. They have <balance>."),
                Message.of("<prefix><success>Set</success> <highlight><player></highlight>'s balance to <balance>."),
                Message.of("<prefix><success>Reset</success> <highlight><player></highlight>'s balance to <balance>."),
                Message.of("<prefix><error><highlight><player></highlight> only has <balance>."),
                Message.of("<prefix><error><highlight><player></highlight> can't hold that much."),
                Message.of("<prefix><error>Another plugin refused that change."),
                Message.of("<prefix><error>The shared database can't be reached right now. Nothing changed."),
                Message.of("<prefix><gray>Looking..."),
                Message.of("<prefix>History of <highlight><player></highlight>: <count> changes"),
                Message.of("<gray><ago> ago</gray> <change> <what> <gray>→ <balance>"),
                Message.of("<prefix><highlight><player></highlight> has no history."),
                Message.of("<gray>Page <page> of <pages></gray>"
                    + "<has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'>"
                    + "<highlight>« Previous</highlight></hover></click></has_previous>"
                    + "<has_next> <click:run_command:'<next>'><hover:show_text:'<next>'>"
                    + "<highlight>Next »</highlight></hover></click></has_next>"),
                Message.of("<success>+<amount></success>"),
                Message.of("<error>-<amount></error>"),
                new Words("starting balance", "paid <other>", "from <other>", "given by <source>",
                    "taken by <source>", "set by <source>", "<source>", "<source>: <reason>",
                    "imported from <source>")),
            new ImportMessages(
                Message.of("<prefix><highlight><source></highlight> has <highlight><count></highlight> "
                    + "balances, <total> in all (<skipped> can't be imported). Importing sets each of "
                    + "those players' balance here to theirs. <click:run_command:'<command>'>"
                    + "<hover:show_text:'<command>'><success>[Import]</success></hover></click>"),
                Message.of("<prefix><success>Imported</success> <highlight><count></highlight> "
                    + "balances from <source>. <skipped> skipped."),
                Message.of("<prefix><error>Nothing to import from <source>: <reason>"),
                Message.of("<prefix><error>Couldn't read <source>: <reason>"),
                Message.of("<prefix><error>An import is already running."),
                Message.of("<prefix><gray>Reading <source>..."),
                Message.of("<prefix><error><highlight><count></highlight> of these accounts have "
                    + "changed here since, and importing sets them back to <source>'s balances. "
                    + "<click:run_command:'<command>'><hover:show_text:'<command>'>"
                    + "<error>[Import anyway]</error></hover></click>")),
            new AmountMessages(
                Message.of("<prefix><error><highlight><amount></highlight> isn't an amount. Try 250, 12.5 or 1.5k."),
                Message.of("<prefix><error>Amounts have at most <highlight><decimals></highlight> decimals."),
                Message.of("<prefix><error>That's more than an account can hold."))),
        new CurrencySettings("dollar", "dollars", "$", 2, "{symbol}{amount}", ",", ".",
            List.of("k", "M", "B", "T")),
        0,
        1_000_000_000_000d,
        new Commands(
            new Balance(true, List.of("bal", "money"), "", "xmoney.balance.others"),
            new Pay(true, List.of(), "", 0.01, 0),
            new Baltop(true, List.of("balancetop", "moneytop"), "", 10),
            new Eco(true, List.of("economy"), ECO)),
        new LedgerSettings(365),
        StorageSettings.defaults("xmoney_"),
        NetworkSettings.DEFAULTS,
        50,
        UpdateCheckerSettings.DEFAULTS);

    // Static fields initialise from top to bottom, so DEFAULTS is already built when it is passed
    // here. Moving SPEC above DEFAULTS would hand the builder null as its defaults. The values
    // from DEFAULTS are the ones that header promises as fallbacks for bad entries.
    public static final ConfigSpec<XMConfig> SPEC = ConfigSpec.builder(XMConfig.class, DEFAULTS)
        .header(
            "xMoney: the economy, and Vault, in one plugin.",
            "Docs: https://docs.example/xmoney/configuration/",
            "",
            "Apply changes with /xmoney reload. A bad value falls back to its default with a",
            "warning in the console; xMoney never stops over config. Messages are MiniMessage:",
            "https://docs.example/start/formatting/")
        .version(1)
        .build();
}
