package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.api.TransactionResult;
import co.callavan.xmoney.core.db.ChangeFeed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * The ledger: accounts in memory, a single FIFO writer for every mutation, and two posting
 * modes. Local changes return as soon as they are queued. On a shared ledger withdrawals,
 * transfers and sets are checked: the writer validates and applies them, and the caller waits.
 *
 * <p>A checked mutation that cannot start within {@link #waitMs} completes {@code UNAVAILABLE}
 * and is abandoned; the writer loses the race cleanly when the caller has already given up.
 */
public final class Ledger {
    /** How long a checked caller waits before {@code UNAVAILABLE}. */
    public static final long WAIT_MS = 5_000;

    private final Accounts accounts;
    private final Writer writer;
    private final boolean shared;
    private final LongSupplier maxBalance;
    private volatile Events events = Events.NONE;
    // separate so tests can shorten the wait
    volatile long waitMs = WAIT_MS;

    public Ledger(Accounts accounts, Writer writer, boolean shared, LongSupplier maxBalance) {
        this.accounts = accounts;
        this.writer = writer;
        this.shared = shared;
        this.maxBalance = maxBalance;
    }

    /** Sets the veto hooks for all later changes, on the ledger and its writer. */
    public void events(Events events) {
        this.events = events;
        writer.events(events);
    }

    public Accounts accounts() {
        return accounts;
    }

    public Writer writer() {
        return writer;
    }

    public boolean shared() {
        return shared;
    }

    /** The account for a joining player, creating it with the starting balance on first sight. */
    public Account open(UUID id, String name, long starting) {
        Account existing = accounts.get(id);
        if (existing != null) {
            // A returning player reclaims its name, taking it from any other holder.
            claim(existing, name);
            return existing;
        }
        // The creator runs at most once per id, so the name and starting ops are queued only for a
        // new account.
        Account account = accounts.getOrCreate(id, key -> {
            // a shared ledger creates the account at zero and lets the create op post the
            // starting balance
            var fresh = new Account(key, name, true, shared ? 0L : Math.max(0L, starting));
            // Queued before the balance op, so the FIFO writer handles the name first.
            writer.add(new Op.Name(fresh));
            Cause cause = new Cause(TransactionKind.START, "xMoney", "starting balance");
            if (shared) {
                writer.add(new Op.Create(fresh, Math.max(0L, starting), cause));
            } else if (starting > 0) {
                writer.add(new Op.Write(List.of(new Entry(fresh, starting, starting, cause, null, System.currentTimeMillis())), false));
            }
            return fresh;
        });
        // Claiming after creation binds the name even if getOrCreate left it unindexed, and evicts
        // any other holder.
        claim(account, name);
        return account;
    }

    /** The account for an id, creating it at zero if absent. */
    public Account account(UUID id, String name, boolean player) {
        Account existing = accounts.get(id);
        if (existing != null) {
            return existing;
        }
        // a name that is already held or ambiguous is not taken; the account is created nameless
        String safeName = name == null || name.isBlank()
                || accounts.named(name) != null || accounts.ambiguous(name) ? "" : name;
        return accounts.getOrCreate(id, key -> {
            var fresh = new Account(key, safeName, player, 0);
            writer.add(new Op.Name(fresh));
            return fresh;
        });
    }

    /** A non-player account by name, case-insensitively; {@code null} while ambiguous. */
    public Account named(String name) {
        Account existing = accounts.named(name);
        if (existing != null) {
            return existing;
        }
        if (accounts.ambiguous(name)) {
            return null;
        }
        // the id is derived from the lowercased name so the same name always maps to the same account
        UUID nameId = UUID.nameUUIDFromBytes(("xMoney account:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        // nameUUIDFromBytes gives a deterministic MD5-based UUID, so the id is the same across
        // restarts and instances.
        return accounts.getOrCreate(nameId, key -> {
            var fresh = new Account(key, name, false, 0);
            writer.add(new Op.Name(fresh));
            return fresh;
        });
    }

    /**
     * An account lets go of its old name and claims {@code name}. Everyone else who held the name
     * is unbound and persisted nameless. Nothing is written for the account itself when its name
     * is unchanged.
     */
    public void claim(Account account, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        synchronized (account) {
            // This is compared before accounts.claim overwrites the stored name. A case-only
            // change counts as changed and is written.
            boolean changed = !name.equals(account.storedName());
            List<Account> evicted = accounts.claim(account, name);
            if (changed) {
                writer.add(new Op.Name(account));
            }
            for (Account loser : evicted) {
                writer.add(new Op.Name(loser));
            }
        }
    }

    /** Rebinds an account to a new name without taking it from another account. */
    public boolean rename(Account account, String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        synchronized (account) {
            // The account already holds exactly this name, so there is nothing to index or write.
            if (name.equals(account.storedName()) && account == accounts.named(name)) {
                return true;
            }
            if (!accounts.rename(account, name)) {
                return false;
            }
            writer.add(new Op.Name(account));
            return true;
        }
    }

    /** Adds {@code amount} (more than zero). */
    public CompletableFuture<Outcome> deposit(Account account, long amount, Cause cause) {
        return deposit(account, amount, cause, null);
    }

    private CompletableFuture<Outcome> deposit(Account account, long amount, Cause cause, UUID other) {
        if (amount <= 0) {
            return done(Outcome.failed(TransactionResult.Status.INVALID_AMOUNT, account.balance()));
        }
        // A full writer queue refuses the change before the veto hooks are asked.
        if (writer.full()) {
            return done(Outcome.failed(TransactionResult.Status.UNAVAILABLE, account.balance()));
        }
        if (!events.allow(account.id(), amount, cause, other)) {
            return done(Outcome.failed(TransactionResult.Status.CANCELLED, account.balance()));
        }
        synchronized (account) {
            long balance = account.balance;
            // The limit check and the update share the account lock, so two deposits cannot both
            // pass on the same balance.
            if (balance + amount > maxBalance.getAsLong()) {
                return done(Outcome.failed(TransactionResult.Status.BALANCE_LIMIT, balance));
            }
            accounts.set(account, balance + amount);
            if (shared) {
                // On a shared ledger, credits are also tallied in pending, under the account lock.
                account.pending += amount;
            }
            // The op is queued while the lock is held, so queue order matches the order of this
            // account's balance changes.
            writer.add(new Op.Write(List.of(new Entry(account, amount, balance + amount, cause, other, System.currentTimeMillis())), shared));
            return done(new Outcome(TransactionResult.Status.SUCCESS, amount, balance + amount));
        }
    }

    /** Removes {@code amount} (more than zero); checked by the writer on a shared ledger. */
    public CompletableFuture<Outcome> withdraw(Account account, long amount, Cause cause) {
        if (amount <= 0) {
            return done(Outcome.failed(TransactionResult.Status.INVALID_AMOUNT, account.balance()));
        }
        if (writer.full()) {
            return done(Outcome.failed(TransactionResult.Status.UNAVAILABLE, account.balance()));
        }
        if (!events.allow(account.id(), -amount, cause, null)) {
            return done(Outcome.failed(TransactionResult.Status.CANCELLED, account.balance()));
        }
        if (shared) {
            // solvency is validated by the writer, not against the in-memory balance
            return checked(List.of(new Op.Change(account, -amount, -1, cause, null)));
        }
        synchronized (account) {
            long balance = account.balance;
            // The check and the debit share one lock, so a local withdrawal never takes the
            // balance below zero.
            if (balance < amount) {
                return done(Outcome.failed(TransactionResult.Status.INSUFFICIENT_FUNDS, balance));
            }
            accounts.set(account, balance - amount);
            writer.add(new Op.Write(List.of(new Entry(account, -amount, balance - amount, cause, null, System.currentTimeMillis())), false));
            return done(new Outcome(TransactionResult.Status.SUCCESS, amount, balance - amount));
        }
    }

    /** Moves {@code amount} (more than zero); checked by the writer on a shared ledger. */
    public CompletableFuture<Outcome> transfer(Account from, Account to, long amount, Cause cause) {
        if (from == to || from.id().equals(to.id())) {
            return done(Outcome.failed(TransactionResult.Status.SAME_ACCOUNT, from.balance()));
        }
        if (amount <= 0) {
            return done(Outcome.failed(TransactionResult.Status.INVALID_AMOUNT, from.balance()));
        }
        if (writer.full()) {
            return done(Outcome.failed(TransactionResult.Status.UNAVAILABLE, from.balance()));
        }
        if (!events.allow(from.id(), -amount, cause, to.id())) {
            return done(Outcome.failed(TransactionResult.Status.CANCELLED, from.balance()));
        }
        if (shared) {
            // This is an early refusal read without the recipient's lock; the writer still
            // validates the queued changes.
            if (to.balance() + amount > maxBalance.getAsLong()) {
                return done(Outcome.failed(TransactionResult.Status.BALANCE_LIMIT, from.balance()));
            }
            // Debit first, then credit, each naming the other account as counterparty.
            return checked(List.of(
                    new Op.Change(from, -amount, -1, cause, to.id()),
                    new Op.Change(to, amount, -1, cause, from.id())));
        }
        // lock in id order so two opposite transfers cannot deadlock
        Account first = from.id().compareTo(to.id()) < 0 ? from : to;
        Account second = first == from ? to : from;
        synchronized (first) {
            synchronized (second) {
                long fromBalance = from.balance;
                if (fromBalance < amount) {
                    return done(Outcome.failed(TransactionResult.Status.INSUFFICIENT_FUNDS, fromBalance));
                }
                // A refused transfer changes neither account.
                if (to.balance + amount > maxBalance.getAsLong()) {
                    return done(Outcome.failed(TransactionResult.Status.BALANCE_LIMIT, fromBalance));
                }
                long now = System.currentTimeMillis();
                accounts.set(from, fromBalance - amount);
                accounts.set(to, to.balance + amount);
                writer.add(new Op.Write(List.of(
                        new Entry(from, -amount, fromBalance - amount, cause, to.id(), now),
                        new Entry(to, amount, to.balance, cause, from.id(), now)), false));
                return done(new Outcome(TransactionResult.Status.SUCCESS, amount, fromBalance - amount));
            }
        }
    }

    /**
     * Sets an absolute balance (zero to the maximum); the posted delta is against the current
     * balance. On a shared ledger the writer derives the delta, so concurrent setters are
     * serialized there.
     */
    public CompletableFuture<Outcome> set(Account account, long to, Cause cause) {
        if (to < 0 || to > maxBalance.getAsLong()) {
            // A negative target is INVALID_AMOUNT and one above the maximum is BALANCE_LIMIT.
            return done(Outcome.failed(to < 0 ? TransactionResult.Status.INVALID_AMOUNT : TransactionResult.Status.BALANCE_LIMIT, account.balance()));
        }
        if (writer.full()) {
            return done(Outcome.failed(TransactionResult.Status.UNAVAILABLE, account.balance()));
        }
        // imports are not subject to the veto hooks
        if (cause.kind() != TransactionKind.IMPORT && !events.allow(account.id(), to - account.balance(), cause, null)) {
            return done(Outcome.failed(TransactionResult.Status.CANCELLED, account.balance()));
        }
        if (shared) {
            // A delta of 0 with setTo marks an absolute set, and the writer derives the real
            // delta.
            return checked(List.of(new Op.Change(account, 0, to, cause, null)));
        }
        synchronized (account) {
            long delta = to - account.balance;
            if (delta != 0) {
                accounts.set(account, to);
                writer.add(new Op.Write(List.of(new Entry(account, delta, to, cause, null, System.currentTimeMillis())), false));
            }
            // The amount is the size of the move, so 500 to 200 reports 300. Setting the current
            // balance reports 0 and writes nothing.
            return done(new Outcome(TransactionResult.Status.SUCCESS, Math.abs(delta), to));
        }
    }

    /** Queues changes for the writer to validate and apply, bounded by {@link #waitMs}. */
    private CompletableFuture<Outcome> checked(List<Op.Change> changes) {
        // never wait on the writer from its own thread or while it is failing
        if (writer.isWriter() || writer.failing()) {
            // A caller on the writer thread that joined would wait on an op queued behind itself.
            return done(Outcome.failed(TransactionResult.Status.UNAVAILABLE, changes.getFirst().account().balance()));
        }
        long budget = waitMs;
        // The deadline is wall-clock time, checked by Pending.start when the writer picks the op
        // up.
        Pending done = new Pending(System.currentTimeMillis() + budget);
        writer.add(new Op.Checked(changes, done));
        // the caller gives up after the budget unless the writer has already started the op
        CompletableFuture.delayedExecutor(budget, TimeUnit.MILLISECONDS).execute(
                () -> done.abandon(Outcome.failed(TransactionResult.Status.UNAVAILABLE, changes.getFirst().account().balance())));
        return done;
    }

    /** One target balance in a set-all. */
    public record Target(Account account, long balance) {}

    /**
     * Sets many balances, completing with the number applied. Local ledgers set each one in turn;
     * shared ledgers queue a single import op.
     */
    public CompletableFuture<Integer> setAll(List<Target> targets, Cause cause) {
        if (!shared) {
            int applied = 0;
            for (Target target : targets) {
                // A full queue would refuse the set, so the import waits for the writer to catch up.
                if (writer.waiting() >= Writer.MAX_WAITING) saved().join();
                // Local sets never queue a checked op, so each future is already complete and join
                // does not block.
                if (set(target.account(), target.balance(), cause).join().success()) {
                    applied++;
                }
            }
            return CompletableFuture.completedFuture(applied);
        }
        CompletableFuture<Integer> done = new CompletableFuture<>();
        if (targets.isEmpty()) {
            done.complete(0);
        } else {
            // sorted by account id for a fixed processing order
            List<Target> ordered = new ArrayList<>(targets);
            ordered.sort(Comparator.comparing(Target::account, Comparator.comparing(Account::id)));
            // The one-element array is the writer's progress index into the targets, starting at
            // 0.
            writer.add(new Op.Import(List.copyOf(ordered), cause, new int[1], done));
        }
        return done;
    }

    /** Subscribes to the change feed: per-account refreshes plus a full resync on bulk changes and gaps. */
    public void listen(ChangeFeed feed) {
        feed.subscribe("account", signal -> {
            try {
                refresh(UUID.fromString(signal.payload()));
            } catch (IllegalArgumentException malformed) {
                // ignore a malformed signal
            }
        });
        feed.subscribe("accounts", signal -> resync());
        // A gap in the feed triggers the same full resync as a bulk signal.
        feed.onResync(this::resync);
    }

    /** Re-reads one account from the database. */
    public void refresh(UUID id) {
        writer.add(new Op.Refresh(id));
    }

    /** Re-reads every loaded account. */
    public void resync() {
        writer.add(new Op.Resync());
    }

    /** Prunes transaction rows older than the given instant. */
    public void prune(long before) {
        writer.add(new Op.Prune(before));
    }

    /** Completes after every change queued before this call has been handled by the writer. */
    public CompletableFuture<Void> flush() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        writer.add(new Op.Flush(done));
        return done;
    }

    /** Flush bounded for shutdown: never fails, and gives up after five seconds. */
    public CompletableFuture<Void> saved() {
        // Failures become null and a slow flush completes with null after five seconds, so
        // shutdown never throws or blocks on it.
        return flush().exceptionally(ignored -> null).completeOnTimeout(null, 5, TimeUnit.SECONDS);
    }

    private static CompletableFuture<Outcome> done(Outcome outcome) {
        return CompletableFuture.completedFuture(outcome);
    }
}
