/*
 * Declares the admin /eco command and its five subcommands: give, take and set share one builder
 * that parses a player and an amount, reset sets a balance back to the bank's start value, and
 * history reads an account's past from the store page by page. Each subcommand's permission is
 * registered with an OP default before the parent command is registered. Amount changes all go
 * through apply(), which resolves the player, runs a ledger call that yields a future Outcome, and
 * picks the reply from the outcome's status. History waits for the ledger's pending saves, reads
 * counts and rows on the async executor, then formats each row with line() and what().
 */
package co.callavan.xmoney.command;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.Setup;
import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.command.Completions;
import co.callavan.xmoney.core.command.Invocation;
import co.callavan.xmoney.core.command.Subcommands;
import co.callavan.xmoney.core.text.ChatPages;
import co.callavan.xmoney.core.text.Durations;
import co.callavan.xmoney.core.text.Placeholders;
import co.callavan.xmoney.hook.MoneyService;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.ledger.Store;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/** {@code /eco}, give, take, set, reset and history. Admin work, so it defaults to OP. */
public final class EcoCommand {

    /**
     * Builds the node for one subcommand, for example "xmoney.eco.give".
     */
    private static String permission(String branch) {
        return "xmoney.eco." + branch;
    }

    private EcoCommand() {
    }

    public static void declare(Setup setup, XMoney money, XMConfig.Eco config) {
        // set has no zero check in its call, because setting a balance to zero is a real request.
        List<CommandSpec> subcommands = List.of(
            change(money, "give", "<player> <amount>", TransactionKind.GIVE,
                (account, change) -> change == 0 ? null
                    : cause -> money.ledger().deposit(account, change, cause)),
            change(money, "take", "<player> <amount>", TransactionKind.TAKE,
                (account, change) -> change == 0 ? null
                    : cause -> money.ledger().withdraw(account, change, cause)),
            change(money, "set", "<player> <amount>", TransactionKind.SET,
                (account, amount) -> cause -> money.ledger().set(account, amount, cause)),
            reset(money),
            history(money));

        // Every subcommand's node is registered with an OP default, so ops get all five without
        // further setup.
        for (CommandSpec sub : subcommands) {
            setup.permission(sub.permission(), PermissionDefault.OP);
        }

        // Usage, completion and execution of the parent are all built from the same subcommand
        // list as the permissions above, so the five stay in step.
        setup.command(CommandSpec.named("eco", config)
            .description("Give, take, set and look up players' money.")
            .usage("/eco " + Subcommands.names(subcommands))
            .completes(Subcommands.completer(subcommands))
            .executes(Subcommands.executor(subcommands)));
    }

    /**
     * An amount change, give, take or set. {@code call} builds the ledger call from
     * the account and the amount; a zero amount is refused except for set.
     */
    private static CommandSpec change(XMoney money, String name, String usage,
                                      TransactionKind kind,
                                      BiFunction<Account, Long, Change> call) {
        // The subcommand reads the player from argument 0 and the amount from argument 1; the
        // ledger call is built only after the account is found.
        return CommandSpec.named(name)
            .permission(permission(name))
            .usage("/eco " + name + " " + usage)
            .completes((s, args) -> args.length == 1 ? Completions.players(s, args[0]) : List.of())
            .executes(invocation -> {
                String player = invocation.arg(0);
                if (player == null) throw invocation.usage();
                long amount = Replies.amount(money, invocation, 1);
                // For give and take a zero amount is refused with the usage message before any
                // lookup; set accepts zero.
                if (amount == 0 && kind != TransactionKind.SET) throw invocation.usage();
                // The amount is captured here, and the account is supplied later by apply() once
                // the lookup has found it.
                apply(money, invocation.sender(), player, kind,
                    account -> call.apply(account, amount), name);
            });
    }

    private static CommandSpec reset(XMoney money) {
        // Reset is recorded as a SET to the bank's start balance, and only its message differs
        // from set.
        return CommandSpec.named("reset")
            .permission(permission("reset"))
            .usage("/eco reset <player>")
            .completes((s, args) -> args.length == 1 ? Completions.players(s, args[0]) : List.of())
            .executes(invocation -> {
                String player = invocation.arg(0);
                if (player == null) throw invocation.usage();
                apply(money, invocation.sender(), player, TransactionKind.SET,
                    account -> cause -> money.ledger().set(account, money.bank().start(), cause),
                    "reset");
            });
    }

    /** One change, to one account, from the command line. */
    private interface Change {
        /**
         * Starts the ledger change under the given cause and completes with its outcome; splitting
         * it from the account step lets apply() bind the account first and the cause last.
         */
        CompletableFuture<Outcome> apply(Cause cause);
    }

    /**
     * Resolves the player and applies one change to their account, then reports
     * the outcome.
     *
     * @param part "give", "take", "set" or "reset"
     */
    private static void apply(XMoney money, CommandSender sender, String player,
                              TransactionKind kind, Function<Account, Change> action, String part) {
        XMConfig.EcoMessages messages = money.config().messages().eco();
        Bank bank = money.bank();
        // The cause carries the command's kind, the sender as source and an empty reason.
        Cause cause = new Cause(kind, Replies.source(sender), "");

        Replies.later(money, sender, money.players().find(player, false), found -> {
            if (found.isEmpty()) {
                // An unknown player gets the same message that /balance uses.
                money.config().messages().balance().unknown().send(sender, Replies.text("player", player));
                return;
            }
            Account account = found.get();

            // The change starts only after the account is found, and the second callback gets its
            // outcome.
            Replies.later(money, sender, action.apply(account).apply(cause), outcome -> {
                TagResolver name = Replies.text("player", account.name());
                TagResolver balance = Replies.text("balance", bank.format(outcome.balance()));

                // Statuses not listed below fall to the generic failure message.
                switch (outcome.status()) {
                    case SUCCESS -> {
                        (switch (part) {
                            case "give" -> messages.given();
                            case "take" -> messages.taken();
                            case "set" -> messages.set();
                            default -> messages.reset();
                        }).send(sender, name, balance,
                            Replies.text("amount", bank.format(outcome.amount())));
                    }
                    // A refused withdrawal reports the balance the account still holds.
                    case INSUFFICIENT_FUNDS -> messages.notEnough().send(sender, name, balance);
                    case BALANCE_LIMIT -> messages.limit().send(sender, name);
                    case CANCELLED -> messages.cancelled().send(sender);
                    case UNAVAILABLE -> messages.unavailable().send(sender);
                    default -> money.config().messages().error().failed().send(sender);
                }
            });
        });
    }

    // --- /eco history, an account's past, read out a page at a time ---

    private static CommandSpec history(XMoney money) {
        // History takes a player and an optional page, and completes only the player name.
        return CommandSpec.named("history")
            .permission(permission("history"))
            .usage("/eco history <player> [page]")
            .completes((s, args) -> args.length == 1 ? Completions.players(s, args[0]) : List.of())
            .executes(invocation -> history(money, invocation));
    }

    /** What a page worth of rows resolved to, the account, and where the page landed. */
    private record Page(Account account, long total, int number, List<Store.Row> rows) {
    }

    /**
     * Reads one account's history, ten rows a page, off the main thread once pending
     * changes have been saved.
     */
    private static void history(XMoney money, Invocation invocation) {
        String player = invocation.arg(0);
        if (player == null) throw invocation.usage();
        // The page defaults to 1; a given page is read as an integer bounded below by 1.
        int page = invocation.arg(1) == null ? 1 : invocation.integer(1, 1, Integer.MAX_VALUE);

        CommandSender sender = invocation.sender();
        XMConfig.EcoMessages messages = money.config().messages().eco();
        Store store = money.store();
        // The working notice goes out before the lookup and database reads start, which can take a
        // while.
        messages.working().send(sender);

        // thenCombine waits for both the player lookup and the ledger save, then the reads run on
        // the async executor and the result is handed to the callback.
        Replies.later(money, sender,
            money.players().find(player, false)
                // After saved(), so recent changes are in the rows read below.
                .thenCombine(money.ledger().saved(), (account, flushed) -> account)
                .thenApplyAsync(account -> {
                    // A null result tells the callback below that no account matched.
                    if (account.isEmpty()) return null;
                    Account found = account.get();
                    try {
                        long total = store.count(found.id());
                        // The page is clamped to the pages that exist, so with 3 pages a request
                        // for page 9 reads page 3.
                        int number = Math.clamp(page, 1, ChatPages.pages(total, MoneyService.HISTORY_PAGE));
                        List<Store.Row> rows = store.history(found.id(),
                            ChatPages.offset(number, MoneyService.HISTORY_PAGE), MoneyService.HISTORY_PAGE);
                        return new Page(found, total, number, rows);
                    } catch (SQLException e) {
                        // The SQLException is wrapped because the lambda can't throw a checked
                        // exception, which makes the future complete exceptionally.
                        throw new CompletionException(e);
                    }
                }, money.tasks()::async),
            found -> {
                if (found == null) {
                    money.config().messages().balance().unknown()
                        .send(sender, Replies.text("player", player));
                    return;
                }

                TagResolver name = Replies.text("player", found.account().name());
                // An account with no rows gets its own message and no header or footer.
                if (found.total() == 0) {
                    messages.historyEmpty().send(sender, name);
                    return;
                }

                messages.historyHeader().send(sender, name,
                    Replies.text("count", money.bank().format().count(found.total())));

                var paging = ChatPages.of(found.rows(), found.total(), found.number(), MoneyService.HISTORY_PAGE);
                // The time is read once, so every line measures its age from the same instant.
                long now = System.currentTimeMillis();
                // The footer's command reuses the typed label and the account's stored name, so
                // clicking another page repeats the same lookup.
                ChatPages.lines(paging,
                    row -> line(money, messages, row, now),
                    messages.historyFooter(),
                    "/" + invocation.label() + " history " + found.account().name() + " {page}")
                    .forEach(sender::sendMessage);
            });
    }

    private static Component line(XMoney money, XMConfig.EcoMessages messages, Store.Row row, long now) {
        Bank bank = money.bank();
        // The sign picks the wording and the absolute value is shown, so -50 renders through
        // changeOut with an amount of 50.
        Component change = (row.amount() >= 0 ? messages.changeIn() : messages.changeOut())
            .render(Replies.text("amount", bank.format(Math.abs(row.amount()))));

        return messages.historyLine().chat(
            Replies.text("ago", Durations.format(Duration.ofMillis(Math.max(0, now - row.time())))),
            Placeholders.component("change", change),
            Replies.text("what", what(money, messages.words(), row)),
            Replies.text("balance", bank.format(row.balance())));
    }

    /**
     * Describes a history row in the configured words. An other party missing from
     * the accounts falls back to the start of its uuid.
     */
    static String what(XMoney money, XMConfig.Words words, Store.Row row) {
        // For PAY the sign gives the direction: a negative amount is money paid to the other
        // party, a positive one money paid by them; PLUGIN uses the reason form only when a reason
        // exists.
        String template = switch (row.kind()) {
            case START -> words.start();
            case PAY -> row.amount() < 0 ? words.paidTo() : words.paidBy();
            case GIVE -> words.given();
            case TAKE -> words.taken();
            case SET -> words.set();
            case PLUGIN -> row.reason().isEmpty() ? words.plugin() : words.pluginReason();
            case IMPORT -> words.imported();
        };

        // Placeholders are replaced as literal text, in the order other, source, reason.
        return template
            .replace("<other>", name(money, row.other()))
            .replace("<source>", row.source())
            .replace("<reason>", row.reason());
    }

    private static String name(XMoney money, UUID id) {
        // A row with no other party shows "?".
        if (id == null) return "?";
        var account = money.bank().accounts().get(id);
        // An id with no loaded account shows its first eight characters, so
        // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567".
        return account != null ? account.name() : id.toString().substring(0, 8);
    }

}
