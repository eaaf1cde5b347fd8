/*
 * Implements the public XMoneyApi on top of the bank. Balance checks and standings are answered at
 * once from the in-memory accounts. Deposits, withdrawals and transfers build a PLUGIN cause
 * naming the calling plugin and convert the amount to whole units. Calls that fail those checks
 * return an already-completed future without reaching the ledger. The others go to the ledger, and
 * its Outcome is mapped to a TransactionResult by the bank. History waits for the ledger's saved()
 * future and then reads a page from the store on the plugin's async task executor.
 */
package co.callavan.xmoney.hook;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.api.Currency;
import co.callavan.xmoney.api.HistoryEntry;
import co.callavan.xmoney.api.HistoryPage;
import co.callavan.xmoney.api.TopEntry;
import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.api.TransactionResult;
import co.callavan.xmoney.api.XMoneyApi;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.text.ChatPages;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Accounts;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.ledger.Store;
import co.callavan.xmoney.money.Format;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.plugin.Plugin;

/** The money service, backed by the bank. */
public final class MoneyService implements XMoneyApi {

    /** Entries per history page. */
    public static final int HISTORY_PAGE = 10;

    private final XMoney plugin;

    public MoneyService(XMoney plugin) {
        this.plugin = plugin;
    }

    private Bank bank() {
        return plugin.bank();
    }

    // ---- Reads: answered from the memory image, no storage hop. --------------------------------

    @Override
    public BigDecimal balance(UUID id) {
        Account cached = bank().accounts().get(id);
        // A player with no loaded account reports zero, not an error.
        return bank().exact(cached == null ? 0 : cached.balance());
    }

    @Override
    public boolean hasAccount(UUID id) {
        return bank().accounts().get(id) != null;
    }

    @Override
    public boolean has(UUID id, BigDecimal amount) {
        // A negative amount is raised to zero before conversion, so it is checked as if nothing
        // were asked for; a null amount throws with the message "amount".
        long units = Money.outgoing(Objects.requireNonNull(amount, "amount").max(BigDecimal.ZERO));
        Account cached = bank().accounts().get(id);
        long balance = cached == null ? 0 : cached.balance();
        return units >= 0 && balance >= units; // a negative result can't fit, however much is held
    }

    // ---- Commands into the pipeline. -----------------------------------------------------------

    /** Every call is attributed to the plugin that made it - history names it as the source. */
    private Cause cause(Plugin origin, String reason) {
        // A null origin throws a NullPointerException whose message is "source".
        return new Cause(TransactionKind.PLUGIN, Objects.requireNonNull(origin, "source").getName(), reason);
    }

    private CompletableFuture<TransactionResult> result(CompletableFuture<Outcome> outcome) {
        // The API result becomes available only when the ledger's future completes, and is then
        // built by the bank from the Outcome.
        return outcome.thenApply(bank()::result);
    }

    private CompletableFuture<TransactionResult> invalid(Account cached) {
        // Nothing moved, so the amount is zero and the balance is the player's current one, or
        // zero if not loaded.
        return CompletableFuture.completedFuture(new TransactionResult(
                TransactionResult.Status.INVALID_AMOUNT, BigDecimal.ZERO,
                bank().exact(cached == null ? 0 : cached.balance())));
    }

    @Override
    public CompletableFuture<TransactionResult> deposit(Plugin origin, UUID player, BigDecimal amount, String reason) {
        // The cause is built before the amount is checked, so a null origin fails even when the
        // amount is also invalid.
        Cause cause = cause(origin, reason);
        long units = Money.incoming(amount);
        // Zero and negative unit counts stop here without touching the ledger.
        if (units <= 0) return invalid(bank().accounts().get(player));
        // The payee need not be loaded; payee() asks the ledger for an account for that id.
        return result(bank().ledger().deposit(payee(player), units, cause));
    }

    @Override
    public CompletableFuture<TransactionResult> withdraw(Plugin origin, UUID player, BigDecimal amount, String reason) {
        Cause cause = cause(origin, reason);
        Account cached = bank().accounts().get(player);
        long units = Money.outgoing(amount);
        if (units <= 0) return invalid(cached);
        if (cached == null) // an unknown player holds nothing - no account is created for this
            return CompletableFuture.completedFuture(new TransactionResult(
                    TransactionResult.Status.INSUFFICIENT_FUNDS, BigDecimal.ZERO, bank().exact(0)));
        return result(bank().ledger().withdraw(cached, units, cause));
    }

    @Override
    public CompletableFuture<TransactionResult> transfer(Plugin origin, UUID payer, UUID payee, BigDecimal amount,
            String reason) {
        Cause cause = cause(origin, reason);
        Account cached = bank().accounts().get(payer);
        long units = Money.outgoing(amount);
        if (units <= 0) return invalid(cached);
        // This check comes before the unknown-payer check, so paying yourself reports SAME_ACCOUNT
        // even with no loaded account.
        if (payer.equals(payee))
            return CompletableFuture.completedFuture(new TransactionResult(
                    TransactionResult.Status.SAME_ACCOUNT, BigDecimal.ZERO,
                    bank().exact(cached == null ? 0 : cached.balance())));
        // A payer with no loaded account is refused as having no funds, without reaching the
        // ledger.
        if (cached == null)
            return CompletableFuture.completedFuture(new TransactionResult(
                    TransactionResult.Status.INSUFFICIENT_FUNDS, BigDecimal.ZERO, bank().exact(0)));
        return result(bank().ledger().transfer(cached, payee(payee), units, cause));
    }

    /** The account a call pays into: the loaded one, or else the ledger's account for that id. */
    private Account payee(UUID id) {
        Account known = bank().accounts().get(id);
        // The cached player name is passed along, and the third argument is true for every UUID
        // whose version is not 2.
        return known != null ? known : bank().ledger().account(id, plugin.players().cachedName(id),
                id.version() != 2);
    }

    // ---- Standings and history. ----------------------------------------------------------------

    @Override
    public List<TopEntry> top(int page, int size) {
        List<TopEntry> entries = new ArrayList<>();
        // The page size is held to 0 through 100. The start rank is computed in long and capped at
        // Integer.MAX_VALUE so huge page numbers cannot overflow. Pages below 1 count as page 1;
        // e.g. page 3 with size 20 starts at rank 41.
        int limit = Math.clamp(size, 0, 100);
        // Accounts.top takes the 1-based rank to start at: page 2 of 10 starts at rank 11.
        for (Accounts.Ranked ranked : bank().accounts().top(Math.clamp((Math.max(1, page) - 1L) * limit + 1, 1, Integer.MAX_VALUE), limit))
            entries.add(new TopEntry(ranked.rank(), ranked.account().id(), ranked.account().name(),
                    bank().exact(ranked.balance())));
        return entries;
    }

    @Override
    public CompletableFuture<HistoryPage> history(UUID player, int page) {
        // One task on the storage thread so the page's two reads see one ledger - the page must
        // not shift between them.
        Store store = plugin.store();
        int decimals = bank().decimals();
        // The store reads run only after the future returned by the ledger's saved() completes,
        // and then on the plugin's async task executor.
        return plugin.ledger().saved().thenApplyAsync(ignored -> {
            try {
                long total = store.count(player);
                int pages = ChatPages.pages(total, HISTORY_PAGE);
                // A requested page past either end is pulled to the nearest real page; e.g. asking
                // for page 9 of 4 returns page 4.
                int clamped = Math.clamp(page, 1, pages);
                List<HistoryEntry> entries = new ArrayList<>();
                for (Store.Row row : store.history(player, ChatPages.offset(clamped, HISTORY_PAGE), HISTORY_PAGE))
                    entries.add(new HistoryEntry(row.id(), Instant.ofEpochMilli(row.time()),
                            Money.exact(row.amount(), decimals), Money.exact(row.balance(), decimals),
                            row.kind(), row.source(), row.reason(), row.other()));
                return new HistoryPage(entries, clamped, pages, total);
            } catch (SQLException e) {
                // Wrapping makes the returned future complete exceptionally with the SQL error as
                // its cause.
                throw new CompletionException(e);
            }
        }, plugin.tasks()::async);
    }

    @Override
    public String format(BigDecimal amount) {
        long units = Money.units(Objects.requireNonNull(amount, "amount").abs(), bank().decimals());
        if (units < 0) units = Money.MAX_UNITS; // out of range: shown as 10^18 units
        return bank().format(amount.signum() < 0 ? -units : units);
    }

    @Override
    public Currency currency() {
        XMConfig.CurrencySettings c = bank().format().settings();
        // A new Currency is built from the configured currency settings on each call.
        return new Currency(Format.currencyId(), c.singular(), c.plural(), c.symbol(), c.decimals());
    }
}
