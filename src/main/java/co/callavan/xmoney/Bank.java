package co.callavan.xmoney;

import co.callavan.xmoney.api.TransactionResult;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Accounts;
import co.callavan.xmoney.ledger.Ledger;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.ledger.Pending;
import co.callavan.xmoney.money.Format;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Money operations on top of the ledger, and what to do when the shared database doesn't answer
 * in time. On the server thread a write is waited for only briefly; when it doesn't come back and
 * is still queued, it is taken back and answered as unavailable.
 */
public final class Bank {

    /** The most waiting done on the server thread. */
    public static final int MAX_SERVER_THREAD_WAIT_MS = 250;

    /** One line at most a minute for refusals. */
    private static final long WARN_EVERY_MS = 60_000L;

    private final Ledger ledger;
    private final Supplier<XMConfig> config;
    private final Logger logger;
    private final BooleanSupplier serverThread;

    private final AtomicLong lastWarned = new AtomicLong();
    private final AtomicLong refusedSince = new AtomicLong();

    /**
     * Values derived from the config, rebuilt when the config object changes (compared by
     * reference), so the hot methods don't recompute them per call.
     */
    private volatile Cached cached;

    /**
     * Keeps the config it was built from, so a new config object can be detected by identity; max
     * and start are in units.
     */
    private record Cached(XMConfig config, Format format, long max, long start) {
    }

    public Bank(Ledger ledger, Supplier<XMConfig> config, Logger logger, BooleanSupplier serverThread) {
        this.ledger = ledger;
        this.config = config;
        this.logger = logger;
        this.serverThread = serverThread;
    }

    /**
     * Two threads may both see a stale entry and each rebuild it; both builds come from a config
     * they read, and the last write wins.
     */
    private Cached cached() {
        XMConfig config = this.config.get();
        Cached cached = this.cached;
        if (cached == null || cached.config() != config) {
            long max = Money.units(BigDecimal.valueOf(config.maxBalance()),
                    config.currency().decimals());
            long start = Money.units(BigDecimal.valueOf(config.startingBalance()),
                    config.currency().decimals());
            // A negative starting balance is raised to zero.
            cached = new Cached(config, new Format(config.currency()),
                    max < 0 ? Money.MAX_UNITS : max, Math.max(0, start));
            this.cached = cached;
        }
        return cached;
    }

    public Ledger ledger() {
        return ledger;
    }

    public Accounts accounts() {
        return ledger.accounts();
    }

    public Format format() {
        return cached().format();
    }

    public int decimals() {
        return cached().format().decimals();
    }

    /** The maximum in units. A negative value from the config falls back to 10^18. */
    public long max() {
        return cached().max();
    }

    /** The starting balance in units. */
    public long start() {
        return cached().start();
    }

    public String format(long units) {
        return format().format(units);
    }

    public BigDecimal decimal(long units) {
        return Money.decimal(units, decimals());
    }

    public BigDecimal exact(long units) {
        return Money.exact(units, decimals());
    }

    /** Zero when there's no account. */
    public long balance(Account account) {
        return account == null ? 0 : account.balance();
    }

    /**
     * Waits for the outcome, briefly on the server thread. Never returns null.
     */
    public Outcome await(CompletableFuture<Outcome> pending, Account account) {
        // A finished future is answered at once, without reading the thread or building a refusal.
        if (pending.isDone()) return join(pending);
        // Off the server thread an instruction can sit in the queue as long as it has to. On the
        // server thread it can't.
        long wait = serverThread.getAsBoolean()
                ? Math.clamp(cached().config().networkWaitMs(), 1, MAX_SERVER_THREAD_WAIT_MS)
                : 5_000;

        // Built before waiting because abandon needs it; it reports nothing moved and the balance
        // as it was before the wait, or 0 with no account.
        Outcome refusal = new Outcome(TransactionResult.Status.UNAVAILABLE, 0, balance(account));
        try {
            return pending.get(wait, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            // Restores the interrupt flag so code higher up still sees the interrupt.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Only a write still in the queue can be taken back.
            if (pending instanceof Pending instruction && instruction.abandon(refusal)) {
                warn(wait);
                return refusal;
            }
            // Left the queue a moment before we looked, so its answer is waited for.
            return join(pending);
        } catch (ExecutionException e) {
            // A failed write surfaces as an IllegalStateException carrying the real cause, so
            // await never returns null.
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Waits with no limit, even on the server thread; a failure is rethrown with its cause
     * unwrapped.
     */
    private static Outcome join(CompletableFuture<Outcome> pending) {
        try {
            return pending.join();
        } catch (CompletionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Logs refusals at most once a minute, with how many there were since the last line.
     */
    private void warn(long wait) {
        // Counted before the rate check, so refusals that don't log are included in the next
        // line's total.
        long refused = refusedSince.incrementAndGet();
        long now = System.currentTimeMillis();
        long last = lastWarned.get();
        // Only the caller whose compareAndSet wins logs; concurrent callers in the same minute
        // just return. The first refusal always logs, because lastWarned starts at 0.
        if (now - last < WARN_EVERY_MS || !lastWarned.compareAndSet(last, now)) {
            return;
        }

        // The count restarts from this line.
        refusedSince.set(0);
        logger.warning(refused + (refused == 1 ? " payment was" : " payments were")
                + " refused after waiting " + wait + "ms for the shared database. Nothing was taken"
                + " from them. " + (ledger.writer().problem() == null
                ? "It's slow to answer." : "The problem: " + ledger.writer().problem()));
    }

    public TransactionResult result(Outcome outcome) {
        // Both values are converted at the currency's current number of places.
        return new TransactionResult(outcome.status(), exact(outcome.amount()), exact(outcome.balance()));
    }
}
