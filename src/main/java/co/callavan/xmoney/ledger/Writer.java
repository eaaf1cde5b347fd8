package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionResult;
import co.callavan.xmoney.core.db.ChangeFeed;
import co.callavan.xmoney.core.db.Database;
import co.callavan.xmoney.core.db.Dialect;
import co.callavan.xmoney.money.Format;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one writer that saves balance changes to the database, on one thread, in order.
 *
 * Balances change in memory at once; this thread saves those changes afterwards. Batchable writes share one commit,
 * other operations get a transaction of their own. When saving fails it tries again with a growing pause, and each
 * commit carries a random id, so after a lost answer it can look up whether the commit was saved.
 */
public final class Writer {
    static final int BATCH = 1000;
    static final int PRUNE_SLICE = 5000;
    static final int IMPORT_CHUNK = 100;
    static final int NETWORK_TIMEOUT_MS = 3000;
    static final long CHECKED_BUDGET_MS = 1000;
    static final long IMPORT_BUDGET_MS = 20;
    static final long NETWORK_MAX_PAUSE_MS = 2000;
    static final long IDLE_CHECK_MS = 30_000;
    static final long PROBE_EVERY_MS = 1000;
    static final int HOUSEKEEPING_ATTEMPTS = 2;
    /** How many queued operations may wait at once before new ones are refused. */
    static final int MAX_WAITING = 100_000;
    /** The topic a finished import is announced on. */
    public static final String RESYNC_TOPIC = "accounts";

    private final Database database;
    private final Accounts accounts;
    private final ChangeFeed feed;
    private final boolean shared;
    private final Logger logger;
    private volatile Events events = Events.NONE;
    private final LinkedBlockingQueue<Op> queue = new LinkedBlockingQueue<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Counts ledger rows saved.
     */
    private final AtomicLong written = new AtomicLong();
    /**
     * Changes given up, for stop() to report.
     */
    private final AtomicLong unsaved = new AtomicLong();
    private final String currency = Format.currencyId();
    private Thread thread;
    private volatile boolean stopping;
    private volatile boolean abandon;
    private volatile String problem;
    private volatile long lastBatchNanos;
    private volatile int lastBatchSize;
    private volatile boolean failing;
    private volatile boolean warnedFull;
    /** Wraps each connection the writer opens. */
    volatile UnaryOperator<Connection> wrap = UnaryOperator.identity();
    /** How long a checked payment may spend before its commit on a shared database. */
    volatile long checkedBudgetNanos = TimeUnit.MILLISECONDS.toNanos(CHECKED_BUDGET_MS);
    volatile long importBudgetNanos = TimeUnit.MILLISECONDS.toNanos(IMPORT_BUDGET_MS);
    /** How long a connection may sit idle before it is checked before use. */
    volatile long idleCheckNanos = TimeUnit.MILLISECONDS.toNanos(IDLE_CHECK_MS);
    /** Guards the moment a commit is sent, so stopping knows whether the commit went out. */
    private final Object gate = new Object();
    /**
     * Cleared at the start of each attempt and set under `gate` just before the commit.
     */
    private boolean commitSent;
    /**
     * Once stopping sets this, run() refuses to commit.
     */
    private boolean gateClosed;
    /** The checked operation whose transaction is open, answered by stopping if the writer doesn't finish it. */
    private volatile Op.Checked current;
    private Connection connection;
    private long lastUsedNanos;
    private long lastProbe;
    private boolean resyncLater;
    private long lastSlowWarning;
    /** What the last commit attempt wrote, kept until it's known whether it was saved. */
    private Attempt attempt;
    /**
     * `importEnd` is -1 when the batch wasn't an import.
     */
    private record Attempt(List<Entry> saved, Map<Account, Long> after, Outcome checked, int importEnd) {}

    /**
     * Builds the writer.
     *
     * @param database the database to save changes to
     * @param accounts the accounts in memory
     * @param feed     where saves are announced to other servers
     * @param shared   whether other servers use the same database
     * @param logger   the plugin's logger
     */
    public Writer(Database database, Accounts accounts, ChangeFeed feed, boolean shared, Logger logger) {
        this.database = database;
        this.accounts = accounts;
        this.feed = feed;
        this.shared = shared;
        this.logger = logger;
    }

    /**
     * Sets what gets told about each saved change. It is called on the writer thread. Before it's set, nothing is
     * reported.
     *
     * @param events the callback to use from now on
     */
    public void events(Events events) {
        this.events = events;
    }

    /** Starts the writer thread on first call, and does nothing on later ones. */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this::run, "xMoney writer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Puts an operation in line for the writer thread. */
    void add(Op op) {
        queue.add(op);
    }

    /** `true` while saving keeps failing. */
    public boolean failing() {
        return failing;
    }

    /**
     * `true` once too many operations are waiting. Warns once each time the queue fills up, so a break doesn't fill
     * the log with warnings about itself.
     */
    boolean full() {
        if (queue.size() < MAX_WAITING) {
            // Dropping below the limit lets the next fill warn again.
            warnedFull = false;
            return false;
        }
        if (!warnedFull) {
            warnedFull = true;
            logger.severe(MAX_WAITING + " balance changes are waiting for " + database.description()
                    + ", so new ones are refused until it catches up. "
                    + (problem == null ? "" : "The problem: " + problem));
        }
        return true;
    }

    /** Whether the calling thread is the writer thread. */
    boolean isWriter() {
        return Thread.currentThread() == thread;
    }

    /**
     * Stops the writer, giving it time to finish and save.
     *
     * @param timeout the most time to give it
     * @param unit    the unit of the time
     * @return `true` if everything was saved, and `false` if balance changes were left unsaved
     */
    public boolean stop(long timeout, TimeUnit unit) {
        Thread thread;
        synchronized (this) {
            thread = this.thread;
        }
        if (thread == null) {
            return true;
        }
        // run() drains the queue and then leaves.
        stopping = true;
        try {
            thread.join(unit.toMillis(timeout));
            if (thread.isAlive()) {
                // Set before the interrupt so run() and pause() take the interrupt as final.
                abandon = true;
                thread.interrupt();
                thread.join(5000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs once the thread has ended or been given up on; closing the gate stops a late commit
        // going out after the payment was answered.
        answerStarted();
        List<Op> queued = new ArrayList<>(queue);
        // Queued checked payments are answered below as unavailable, so they don't count as lost;
        // an import counts only the balances it hadn't reached.
        long lost = unsaved.get() + entries(queued.stream().filter(op -> !(op instanceof Op.Checked)).toList());
        for (Op op : queued) {
            if (op instanceof Op.Checked checked) {
                checked.done().abandon(unavailable(checked));
            } else if (op instanceof Op.Import importOp) {
                importOp.done().completeExceptionally(new IllegalStateException("stopped before the import was saved"));
            } else if (op instanceof Op.Flush flush) {
                flush.done().completeExceptionally(new IllegalStateException("stopped before everything was saved"));
            }
        }
        if (lost > 0) {
            logger.severe(lost + " balance changes couldn't be saved before stopping: "
                    + (problem == null ? "the database didn't answer" : problem) + ". Balances in the database are from before them.");
            return false;
        }
        return true;
    }

    private void answerStarted() {
        Op.Checked current = this.current;
        boolean commitSent;
        synchronized (gate) {
            gateClosed = true;
            commitSent = this.commitSent;
        }
        // If the commit wasn't sent, nothing was taken, so unavailable is the answer. Once it was
        // sent, whether it was saved is unknown.
        if (current == null || current.done().isDone()) return;
        if (!commitSent) {
            current.done().complete(unavailable(current));
        } else {
            current.done().completeExceptionally(new IllegalStateException("stopped before " + database.description() + " said whether the change was saved"));
        }
    }

    /** How many operations are waiting to be saved. */
    public int waiting() {
        return queue.size();
    }

    /** How many changes have been saved since this was started. */
    public long written() {
        return written.get();
    }

    /** The most recent problem saving ran into; `null` once it's working again. */
    public String problem() {
        return problem;
    }

    /** How many operations the last commit carried. */
    public int lastBatchSize() {
        return lastBatchSize;
    }

    /** How long the last commit took, start to finish. */
    public long lastBatchNanos() {
        return lastBatchNanos;
    }

    private void run() {
        List<Op> batch = new ArrayList<>();
        while (true) {
            Op op;
            try {
                // The timeout lets the loop notice stopping, and probe, while the queue is empty.
                op = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop only once stop() has set abandon; otherwise it's
                // ignored.
                if (abandon) break;
                continue;
            }
            if (op == null) {
                // Stopping ends the loop only once the queue is empty, so work queued earlier
                // still gets saved within stop's timeout.
                if (stopping) break;
                if (failing) probe();
                continue;
            }
            batch.clear();
            batch.add(op);
            // Batchable operations right behind the first join it in one commit.
            if (op.batches()) {
                Op next;
                // Only this thread takes from the queue, so the poll returns the operation just
                // peeked. A non-batchable operation ends the batch and waits for its own turn.
                while (batch.size() < BATCH && (next = queue.peek()) != null && next.batches()) {
                    batch.add(queue.poll());
                }
            }
            save(batch);
            // No checked transaction is open between saves.
            current = null;
            if (abandon) break;
        }
        close();
    }

    /** Finds out whether the database is back, without waiting for another change to be ready. */
    private void probe() {
        long now = System.currentTimeMillis();
        // Probes at most once a second.
        if (now - lastProbe < PROBE_EVERY_MS) return;
        lastProbe = now;
        try {
            if (connection().isValid(2)) {
                // Counts as use, so connection() skips its idle check.
                lastUsedNanos = System.nanoTime();
                // Also queues any resync that is owed.
                recovered();
                return;
            }
        } catch (SQLException | RuntimeException e) {
            problem = e.getMessage();
        }
        // The next probe opens a fresh connection.
        close();
    }

    /** Background jobs that are dropped rather than retried when saving keeps failing. */
    private static boolean housekeeping(Op op) {
        return op instanceof Op.Prune || op instanceof Op.Refresh || op instanceof Op.Resync;
    }

    private void save(List<Op> list) {
        // One id for every attempt at this batch, so after a lost answer committed() can look for
        // it. It is kept non-negative because ledger() writes it only while it is above zero.
        long commitId = random.nextLong() & Long.MAX_VALUE;
        long delay = 500;
        boolean maybeCommitted = false;
        int rollbacks = 0;
        int attempts = 0;
        attempt = null;
        while (true) {
            // Each attempt starts with no commit sent.
            synchronized (gate) { commitSent = false; attempts++; }
            try {
                Connection connection = connection();
                // Before running the batch again, this asks whether an earlier attempt's commit
                // got through, so nothing is written twice.
                if (maybeCommitted && committed(connection, commitId)) {
                    alreadySaved(connection, list);
                } else {
                    if (maybeCommitted) {
                        notSaved(list);
                        if (list.isEmpty()) {
                            recovered();
                            return;
                        }
                    }
                    long start = System.nanoTime();
                    run(connection, list, commitId);
                    lastBatchNanos = System.nanoTime() - start;
                    lastBatchSize = list.size();
                }
                recovered();
                return;
            } catch (SQLException | RuntimeException e) {
                // Once any attempt has sent its commit, the batch may be in the database, and this
                // stays set for the rest of the batch.
                synchronized (gate) { maybeCommitted |= commitSent; }
                // Up to three quick retries, with no pause, for a transaction the database rolled
                // back itself, and only while no commit has been sent.
                if (!maybeCommitted && rollbacks++ < 3 && rolledBack(e)) {
                    rollback();
                    continue;
                }
                rollback();
                close();
                problem = e.getMessage();
                // Pauses double from 500 ms: 500, 1000, 2000, then they stay at 2 s on a shared
                // database, or go on up to 30 s otherwise.
                long cap = shared ? NETWORK_MAX_PAUSE_MS : 30_000;
                if (!failing) {
                    failing = true;
                    logger.log(Level.WARNING, "Couldn't save balance changes to " + database.description()
                            + "; trying again, every " + (cap / 1000) + "s at most. Balances in memory are right meanwhile.", e);
                }
                // If the commit may have gone out, started checked payments aren't answered as
                // unavailable, since money may have moved.
                if (!maybeCommitted) notSaved(list);
                // Housekeeping is dropped: a prune at its first failure, the others at a later one, which queues a
                // resync for when saving works again.
                if (!maybeCommitted && !list.isEmpty() && housekeeping(list.getFirst())
                        && (list.getFirst() instanceof Op.Prune || attempts >= HOUSEKEEPING_ATTEMPTS)) {
                    // Only dropped refreshes and resyncs, which read into memory, ask for a resync
                    // later.
                    if (!(list.getFirst() instanceof Op.Prune)) resyncLater = true;
                    list.clear();
                }
                // Payments whose time ran out are answered during retries instead of waiting.
                expire(list);
                if (list.isEmpty()) return;
                // This reads as abandon, or stopping and interrupted. The changes given up are
                // counted for stop() to report.
                if (abandon || stopping && Thread.currentThread().isInterrupted()) {
                    unsaved.addAndGet(entries(list));
                    return;
                }
                // `false` means the writer was abandoned during the pause.
                if (!pause(delay)) {
                    unsaved.addAndGet(entries(list));
                    return;
                }
                delay = Math.min(delay * 2, cap);
            }
        }
    }

    /** Whether the database rolled the transaction back itself (SQL state class 40), so it's worth trying again at once. */
    private static boolean rolledBack(Exception e) {
        return e instanceof SQLException sql && sql.getSQLState() != null && sql.getSQLState().startsWith("40");
    }

    private void recovered() {
        if (failing) {
            failing = false;
            problem = null;
            logger.info("Saving balances to " + database.description() + " again.");
        }
        if (resyncLater) {
            resyncLater = false;
            queue.add(new Op.Resync());
        }
    }

    /** Rests until the wait is over, returning `false` if the writer is abandoned meanwhile. */
    private boolean pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(Math.min(left, 250));
            } catch (InterruptedException e) {
                // Other interrupts keep the pause going.
                if (abandon) return false;
            }
            // Checked every 250 ms, so queued payments whose time ran out are answered during a
            // long pause.
            expireQueued();
        }
        return true;
    }

    /** Answers started checked payments as unavailable, since they weren't saved, and drops them from the list. */
    private void notSaved(List<Op> list) {
        attempt = null;
        list.removeIf(op -> {
            // Unstarted payments stay in the list for the next attempt.
            if (op instanceof Op.Checked checked && checked.done().started()) {
                checked.done().complete(unavailable(checked));
                return true;
            }
            return false;
        });
    }

    /** Answers and drops the checked payments whose time ran out, in the list and in the queue. */
    private void expire(List<Op> list) {
        long now = System.currentTimeMillis();
        list.removeIf(op -> op instanceof Op.Checked checked
                && (checked.done().overdue(now) && checked.done().abandon(unavailable(checked))));
        expireQueued();
    }

    /** Drops queued checked payments that are already answered, and answers those whose time ran out. */
    private void expireQueued() {
        long now = System.currentTimeMillis();
        queue.removeIf(op -> op instanceof Op.Checked checked
                && (checked.done().isDone()
                        || checked.done().overdue(now) && checked.done().abandon(unavailable(checked))));
    }

    /** The answer for a payment that couldn't be saved: unavailable, with the first account's balance in memory. */
    private static Outcome unavailable(Op.Checked checked) {
        // Relies on every checked payment having at least one change.
        return Outcome.failed(TransactionResult.Status.UNAVAILABLE, checked.changes().getFirst().account().balance());
    }

    /** How many changes these operations were carrying. */
    private static long entries(List<Op> list) {
        long count = 0;
        for (Op op : list) {
            if (op instanceof Op.Write write) count += write.entries().size();
            else if (op instanceof Op.Checked checked) count += checked.changes().size();
            else if (op instanceof Op.Import importOp) count += importOp.targets().size() - importOp.next()[0];
        }
        return count;
    }

    /**
     * Whether a commit with this id was saved although its answer got lost. On MySQL the read takes a shared lock, so
     * it waits for a running transaction that inserted the id.
     *
     * @throws SQLException if the database can't say yes or no
     */
    boolean committed(Connection connection, long commitId) throws SQLException {
        String sql = database.dialect() == Dialect.MYSQL
                ? "SELECT 1 FROM {p}transactions WHERE commit_id = ? LOCK IN SHARE MODE"
                : "SELECT 1 FROM {p}transactions WHERE commit_id = ?";
        boolean found;
        try (PreparedStatement statement = connection.prepareStatement(database.sql(sql))) {
            statement.setLong(1, commitId);
            try (ResultSet rs = statement.executeQuery()) {
                found = rs.next();
            }
        }
        // Ends the read transaction, releasing its lock.
        connection.commit();
        return found;
    }

    /**
     * Finishes a batch whose commit turned out to have been saved: counts and reports what it wrote, answers its
     * operations and, on a shared database, reads the touched accounts back.
     */
    private void alreadySaved(Connection connection, List<Op> list) throws SQLException {
        Attempt attempt = this.attempt;
        this.attempt = null;
        // With nothing kept, nothing is counted or reported.
        List<Entry> saved = attempt == null ? List.of() : attempt.saved();
        written.addAndGet(saved.size());
        Set<UUID> uuids = new LinkedHashSet<>();
        for (Op op : list) {
            switch (op) {
                case Op.Write write -> {
                    if (shared && write.optimistic()) settle(write);
                    write.entries().forEach(entry -> uuids.add(entry.account().id()));
                }
                case Op.Checked checked -> checked.changes().forEach(change -> uuids.add(change.account().id()));
                case Op.Create create -> uuids.add(create.account().id());
                case Op.Import importOp -> {
                    // The kept end shows how far the lost commit got, since `next` hasn't moved
                    // yet.
                    int end = attempt == null ? importOp.next()[0] : attempt.importEnd();
                    for (int j = importOp.next()[0]; j < end; j++) uuids.add(importOp.targets().get(j).account().id());
                }
                default -> {
                }
            }
        }
        if (shared) for (UUID uuid : uuids) refresh(connection, uuid);
        finish(list, attempt == null ? null : attempt.checked(), attempt == null ? Map.of() : attempt.after(), attempt == null ? -1 : attempt.importEnd());
        if (!saved.isEmpty()) events.saved(saved);
    }

    private void run(Connection connection, List<Op> list, long commitId) throws SQLException {
        attempt = null;
        Statements statements = new Statements(connection);
        List<Entry> saved = new ArrayList<>();
        Map<Account, Long> after = new LinkedHashMap<>();
        Set<Account> announced = new LinkedHashSet<>();
        Outcome outcome = null;
        int importEnd = -1;
        try {
            // The array lets ledger() clear the id after the first row, so only one row of a
            // commit carries it.
            long[] commitCell = {commitId};
            Op first = list.getFirst();
            if (first.batches()) {
                writes(statements, list, commitCell, saved, after, announced);
            } else switch (first) {
                case Op.Checked checked -> {
                    if (!checked.done().start(System.currentTimeMillis(), unavailable(checked))) return; // already answered
                    // Lets stop() answer this payment if the writer doesn't.
                    current = checked;
                    // The budget runs from when the payment started, so earlier failed attempts
                    // use it up.
                    if (shared) statements.deadline(checked.done().startedNanos() + checkedBudgetNanos);
                    try {
                        outcome = checked(statements, checked.changes(), commitCell, saved, after);
                    } catch (TooSlow slow) {
                        tooSlow(connection, checked);
                        return;
                    }
                    // The rollback undoes any changes made, and balances are read back before the
                    // answer, so on a shared database memory and the answer follow the database.
                    if (!outcome.success()) {
                        connection.rollback();
                        for (Op.Change change : checked.changes()) refresh(connection, change.account().id());
                        checked.done().complete(Outcome.failed(outcome.status(), checked.changes().getFirst().account().balance()));
                        return;
                    }
                }
                case Op.Create create -> create(statements, create, commitCell, saved, after);
                case Op.Import importOp -> importEnd = importChunk(statements, importOp, commitCell, saved, after);
                case Op.Refresh refresh -> {
                    refresh(connection, refresh.id());
                    return;
                }
                case Op.Resync resync -> {
                    resync(connection);
                    return;
                }
                case Op.Prune prune -> {
                    prune(connection, prune);
                    return;
                }
                case Op.Flush flush -> {
                    flush.done().complete(null);
                    return;
                }
                case Op.Write write -> throw new IllegalStateException("batched above");
                case Op.Name name -> throw new IllegalStateException("batched above");
            }
            if (shared) {
                if (importEnd >= 0) {
                    // Only a finished import is announced, once, on `RESYNC_TOPIC`. Publishing
                    // uses the same connection before the commit.
                    if (importEnd == ((Op.Import) first).targets().size()) feed.publish(connection, RESYNC_TOPIC, "import");
                } else {
                    // Accounts whose name rows were written are announced as well.
                    announced.addAll(after.keySet());
                    for (Account account : announced) feed.publish(connection, "account", account.id().toString());
                }
            }
            // A checked payment that ran past its budget is refused instead of committed.
            if (first instanceof Op.Checked checked && statements.overdue()) {
                tooSlow(connection, checked);
                return;
            }
            // Kept before the commit so that, if its answer is lost and committed() finds it,
            // alreadySaved() can finish the batch with the same results.
            attempt = new Attempt(saved, after, outcome, importEnd);
            synchronized (gate) {
                // Stopping has already answered this payment, so the commit must not go out.
                if (gateClosed) throw new SQLException("stopping");
                commitSent = true;
            }
            connection.commit();
        } finally {
            statements.close();
        }
        // The commit is known to be saved now.
        attempt = null;
        written.addAndGet(saved.size());
        if (shared) {
            // Writes now in the database no longer count as pending. Memory gets the committed
            // balance plus whatever is still pending: 100 committed with 7 pending gives 107.
            for (Op op : list) if (op instanceof Op.Write write && write.optimistic()) settle(write);
            after.forEach((account, balance) -> {
                synchronized (account) {
                    accounts.set(account, balance + account.pending);
                }
            });
        }
        finish(list, outcome, after, importEnd);
        if (!saved.isEmpty()) events.saved(saved);
    }

    /** The checked answer to give when planning outlived `checkedBudgetNanos`, before any commit. */
    private void tooSlow(Connection connection, Op.Checked checked) throws SQLException {
        checked.done().complete(unavailable(checked));
        long now = System.currentTimeMillis();
        if (now - lastSlowWarning > 60_000) {
            lastSlowWarning = now;
            logger.warning(database.description() + " took over " + TimeUnit.NANOSECONDS.toMillis(checkedBudgetNanos)
                    + "ms to take up a payment, so it was refused before its commit. Nothing was taken.");
        }
        connection.rollback();
    }

    private void writes(Statements statements, List<Op> list, long[] commitCell, List<Entry> saved,
                        Map<Account, Long> after, Set<Account> announced) throws SQLException {
        // The TreeMaps keep names and balances in UUID order, so servers sharing the database take
        // row locks in the same order.
        TreeMap<UUID, Account> names = new TreeMap<>();
        TreeMap<UUID, Account> byId = new TreeMap<>();
        Map<Account, Long> deltas = new HashMap<>();
        List<Entry> ledger = new ArrayList<>();
        for (Op op : list) {
            if (op instanceof Op.Name name) names.put(name.account().id(), name.account());
            else if (op instanceof Op.Write write) for (Entry entry : write.entries()) {
                ledger.add(entry);
                byId.put(entry.account().id(), entry.account());
                // Deltas are summed per account, so each balance gets one update: +5 and -3 give
                // +2.
                deltas.merge(entry.account(), entry.delta(), Long::sum);
            }
        }
        for (Account a : names.values()) {
            statements.account(a);
            announced.add(a);
        }
        // Balances are updated in UUID order.
        Map<Account, Long> balancesAfter = new HashMap<>();
        for (Account a : byId.values()) {
            long amount = statements.add(a, deltas.get(a));
            // On a shared database the balance read back includes other servers' changes.
            if (shared) balancesAfter.put(a, amount);
        }
        List<Entry> recorded = ledger;
        if (shared) {
            Entry[] chained = new Entry[ledger.size()];
            // Walks the batch backwards from each account's committed balance, so every row's
            // balance matches the database, other servers' changes included. With a committed
            // balance of 100 and rows of +5 then -3, the -3 row gets 100 and the +5 row gets 103.
            for (int i = ledger.size() - 1; i >= 0; i--) {
                Entry entry = ledger.get(i);
                long balance = balancesAfter.get(entry.account());
                chained[i] = new Entry(entry.account(), entry.delta(), balance, entry.cause(), entry.other(), entry.time());
                balancesAfter.put(entry.account(), balance - entry.delta());
            }
            recorded = Arrays.asList(chained);
        }
        for (Entry entry : recorded) {
            statements.ledger(entry, commitCell);
            saved.add(entry);
            // Rows are in batch order, so the last one for each account leaves its final balance.
            after.put(entry.account(), entry.after());
        }
    }

    private void finish(List<Op> list, Outcome outcome, Map<Account, Long> after, int importEnd) {
        for (Op op : list) {
            if (op instanceof Op.Checked checked) {
                Op.Change first = checked.changes().getFirst();
                // Without an outcome, the amount is the size of the first change.
                long amount = outcome != null ? outcome.amount() : Math.abs(first.delta());
                Long value = after.get(first.account());
                long read = value != null ? value : first.account().balance();
                checked.done().complete(new Outcome(TransactionResult.Status.SUCCESS, amount, read));
            } else if (op instanceof Op.Import importOp) {
                // The position moves only after a commit, so a failed chunk is tried again from
                // the same place.
                if (importEnd >= 0) importOp.next()[0] = importEnd;
                // An unfinished import goes back in line for its next chunk.
                if (importOp.next()[0] < importOp.targets().size()) queue.add(importOp);
                else importOp.done().complete(importOp.targets().size());
            }
        }
    }

    private void settle(Op.Write write) {
        for (Entry entry : write.entries()) {
            Account account = entry.account();
            synchronized (account) {
                account.pending -= entry.delta();
            }
        }
    }

    /**
     * Applies a checked payment, in account id order. A take succeeds only when the balance covers it, otherwise the
     * payment fails with insufficient funds. When `setTo` isn't negative the account's balance is set to it instead.
     * Each change is recorded in the ledger.
     */
    private Outcome checked(Statements statements, List<Op.Change> list, long[] commitCell, List<Entry> saved,
                            Map<Account, Long> after) throws SQLException {
        List<Op.Change> changes = new ArrayList<>(list);
        // Sorted by id for lock order; the amount still comes from the first change as given.
        changes.sort(Comparator.comparing(c -> c.account().id()));
        long amount = 0;
        long now = System.currentTimeMillis();
        for (Op.Change change : changes) {
            Account account = change.account();
            long delta;
            if (change.setTo() >= 0) {
                delta = statements.setTo(account, change.setTo());
            } else {
                delta = change.delta();
                if (delta < 0) {
                    // Returning here leaves earlier changes of this payment in the transaction;
                    // the caller rolls them back.
                    if (!statements.take(account, -delta)) return Outcome.failed(TransactionResult.Status.INSUFFICIENT_FUNDS, 0);
                } else if (delta > 0) statements.add(account, delta);
            }
            if (change == list.getFirst()) amount = Math.abs(delta);
            if (delta == 0) continue;
            long balance = statements.balance(account);
            Entry entry = new Entry(account, delta, balance, change.cause(), change.other(), now);
            statements.ledger(entry, commitCell);
            saved.add(entry);
            after.put(account, balance);
        }
        // Accounts whose change came to nothing still report their balance.
        for (Op.Change change : list) after.putIfAbsent(change.account(), statements.balance(change.account()));
        // The balance field is filled in by finish().
        return new Outcome(TransactionResult.Status.SUCCESS, amount, 0);
    }

    /** Carries at most `IMPORT_CHUNK` imported balances within the timing budget, leaving the rest for the following jobs. */
    private int importChunk(Statements statements, Op.Import importOp, long[] commitCell, List<Entry> saved, Map<Account, Long> after) throws SQLException {
        int start = importOp.next()[0];
        // With 250 targets and next at 200, end is 250.
        int end = Math.min(importOp.targets().size(), start + IMPORT_CHUNK);
        long deadline = System.nanoTime() + importBudgetNanos;
        int i = start;
        // At least one target goes in each chunk, even when the budget is already gone, so an
        // import always moves forward. The deadline is compared by difference, which stays right
        // when nanoTime wraps.
        for (; i < end && (i == start || System.nanoTime() - deadline < 0); i++) {
            Ledger.Target target = importOp.targets().get(i);
            checked(statements, List.of(new Op.Change(target.account(), 0, target.balance(), importOp.cause(), null)),
                    commitCell, saved, after);
        }
        return i;
    }

    /** Saves a new account and, if its balance row was new, records its starting balance. */
    private void create(Statements statements, Op.Create create, long[] commitCell, List<Entry> saved,
                        Map<Account, Long> after) throws SQLException {
        Account account = create.account();
        statements.account(account);
        // An existing balance row is left alone and gets no ledger row; a start of 0 gets none
        // either.
        if (statements.insertBalance(account, create.start()) && create.start() > 0) {
            Entry entry = new Entry(account, create.start(), create.start(), create.cause(), null, System.currentTimeMillis());
            statements.ledger(entry, commitCell);
            saved.add(entry);
        }
        // This may be an existing balance rather than the start.
        after.put(account, statements.balance(account));
    }

    /** Reads an account's name and balance from the database, and applies them on a shared database. */
    private void refresh(Connection connection, UUID uuid) throws SQLException {
        String name = null;
        // A missing account row leaves player as `true`.
        boolean player = true;
        Long balance = null;
        try (PreparedStatement st = connection.prepareStatement(database.sql("SELECT name, player FROM {p}accounts WHERE uuid = ?"))) {
            st.setString(1, uuid.toString());
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) { name = rs.getString(1); player = rs.getInt(2) != 0; }
            }
        }
        try (PreparedStatement st = connection.prepareStatement(database.sql("SELECT balance FROM {p}balances WHERE uuid = ? AND currency = ?"))) {
            st.setString(1, uuid.toString());
            st.setString(2, currency);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) balance = rs.getLong(1);
            }
        }
        connection.commit();
        // Applied only when the database has the account's row or balance, and only on a shared
        // database.
        if ((name != null || balance != null) && shared) read(uuid, name, player, balance == null ? 0 : balance);
    }

    /** Re-reads every stored account on a shared database. */
    private void resync(Connection connection) throws SQLException {
        if (!shared) return;
        List<Store.Stored> stored = new ArrayList<>();
        Store.readAll(database, connection, stored::add);
        connection.commit();
        for (Store.Stored row : stored) read(row.id(), row.name(), row.player(), row.balance());
    }

    /** Applies what a read found: loads an unknown account, or updates a known one's name and balance. */
    private void read(UUID uuid, String name, boolean player, long balance) {
        Account account = accounts.get(uuid);
        if (account == null) {
            // An account with no name gets the first eight characters of its UUID.
            accounts.load(uuid, name == null ? uuid.toString().substring(0, 8) : name, player, balance);
            return;
        }
        synchronized (account) {
            if (name != null && !name.equals(account.storedName())) accounts.renamedElsewhere(account, name);
            // Changes not yet saved stay on top of the database balance.
            accounts.set(account, balance + account.pending);
        }
    }

    /** Deletes one pruning slice and requeues the cursor when older rows may remain. */
    private void prune(Connection connection, Op.Prune prune) throws SQLException {
        long[] cursor = prune.cursor();
        long firstId;
        try (PreparedStatement st = connection.prepareStatement(database.sql(
                "SELECT id, time FROM {p}transactions WHERE id >= ? ORDER BY id LIMIT 1"))) {
            st.setLong(1, cursor[0]);
            try (ResultSet rs = st.executeQuery()) {
                // Stops at the first row not older than `before`, so rows after it by id are taken
                // as newer.
                if (!rs.next() || rs.getLong(2) >= prune.before()) {
                    connection.commit();
                    // On SQLite, once some rows were deleted, this gives back up to 1000 free
                    // pages.
                    if (cursor[1] > 0 && database.dialect() == Dialect.SQLITE) {
                        try (Statement shrink = connection.createStatement()) {
                            shrink.execute("PRAGMA incremental_vacuum(1000)");
                        }
                        connection.commit();
                    }
                    return;
                }
                firstId = rs.getLong(1);
            }
        }
        try (PreparedStatement st = connection.prepareStatement(database.sql(
                "DELETE FROM {p}transactions WHERE id >= ? AND id < ? AND time < ?"))) {
            st.setLong(1, firstId);
            // A slice covers 5000 ids from the first remaining one: from 12000 it deletes up to
            // 16999 and moves the cursor to 17000. Newer rows in the slice stay.
            st.setLong(2, firstId + PRUNE_SLICE);
            st.setLong(3, prune.before());
            // Counts the rows deleted so far.
            cursor[1] += st.executeUpdate();
        }
        connection.commit();
        cursor[0] = firstId + PRUNE_SLICE;
        // Not requeued once stopping.
        if (!stopping) queue.add(prune);
    }

    private Connection connection() throws SQLException {
        // A connection idle longer than `idleCheckNanos` is checked before reuse and replaced if
        // the check fails.
        if (connection != null && System.nanoTime() - lastUsedNanos > idleCheckNanos && !valid(connection)) close();
        if (connection == null || connection.isClosed()) {
            connection = wrap.apply(database.connect());
            // Each save commits or rolls back on its own.
            connection.setAutoCommit(false);
            // On a shared MySQL database a hung network call fails after a few seconds.
            if (shared && database.dialect() == Dialect.MYSQL) connection.setNetworkTimeout(Runnable::run, NETWORK_TIMEOUT_MS);
        }
        lastUsedNanos = System.nanoTime();
        return connection;
    }

    private static boolean valid(Connection connection) {
        try {
            return connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    private void rollback() {
        try {
            if (connection != null && !connection.isClosed()) connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    private void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
        }
        connection = null;
    }

    private static final class TooSlow extends RuntimeException {
        /**
         * Used only as a signal, so it skips the stack trace and suppression.
         */
        TooSlow() { super("took too long before its commit", null, false, false); }
    }

    /**
     * The statements of one save, prepared on first use and reused for the rest of it, then closed. Once a deadline is
     * set and passed, preparing the next statement throws `TooSlow`.
     */
    private final class Statements implements AutoCloseable {
        private final Connection db;
        private PreparedStatement upsert;
        private PreparedStatement insertIgnore;
        private PreparedStatement take;
        private PreparedStatement select;
        private PreparedStatement ledger;
        private PreparedStatement accountUpsert;
        private PreparedStatement compareSet;
        private long deadline;

        Statements(Connection db) {
            this.db = db;
        }

        void deadline(long nanos) {
            // 0 means no deadline, so a deadline that lands on 0 is moved to 1.
            deadline = nanos == 0 ? 1 : nanos;
        }

        boolean overdue() {
            // Comparing by difference stays correct when nanoTime wraps.
            return deadline != 0 && System.nanoTime() - deadline > 0;
        }

        private PreparedStatement prepare(PreparedStatement statement, String sql) throws SQLException {
            // Checked before every statement, reused ones too, so a slow payment stops between
            // statements, not during one.
            if (overdue()) throw new TooSlow();
            return statement != null ? statement : db.prepareStatement(database.sql(sql));
        }

        /** Puts money into a balance, and returns what it came to on shared databases, or 0 where nothing reads it back. */
        long add(Account account, long amount) throws SQLException {
            upsert = prepare(upsert, database.dialect() == Dialect.MYSQL
                    ? "INSERT INTO {p}balances (uuid, currency, balance) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE balance = balance + VALUES(balance)"
                    : "INSERT INTO {p}balances (uuid, currency, balance) VALUES (?, ?, ?) "
                    + "ON CONFLICT (uuid, currency) DO UPDATE SET balance = balance + excluded.balance");
            upsert.setString(1, account.id().toString());
            upsert.setString(2, currency);
            upsert.setLong(3, amount);
            upsert.executeUpdate();
            return shared ? balance(account) : 0;
        }

        /** Inserts a starting balance unless the account already has a row; `true` if it was inserted. */
        boolean insertBalance(Account account, long start) throws SQLException {
            insertIgnore = prepare(insertIgnore,
                    database.dialect().insertIgnore() + " INTO {p}balances (uuid, currency, balance) VALUES (?, ?, ?)");
            insertIgnore.setString(1, account.id().toString());
            insertIgnore.setString(2, currency);
            insertIgnore.setLong(3, start);
            return insertIgnore.executeUpdate() > 0;
        }

        /** Takes `amount` away, or reports that the balance couldn't, changing nothing either way. */
        boolean take(Account account, long amount) throws SQLException {
            take = prepare(take, "UPDATE {p}balances SET balance = balance - ? WHERE uuid = ? AND currency = ? AND balance >= ?");
            take.setLong(1, amount);
            take.setString(2, account.id().toString());
            take.setString(3, currency);
            take.setLong(4, amount);
            return take.executeUpdate() > 0;
        }

        /**
         * Sets a balance to `target`, updating only if the balance is still the one just read, and returns the change
         * that made. Tries up to ten times before giving up.
         */
        long setTo(Account account, long target) throws SQLException {
            for (int attempt = 0; attempt < 10; attempt++) {
                long before = balanceOrMissing(account);
                if (before < 0) {
                    // If another writer inserted the row first, the loop reads it and tries the
                    // compare again.
                    if (insertBalance(account, target)) return target;
                } else {
                    compareSet = prepare(compareSet, "UPDATE {p}balances SET balance = ? WHERE uuid = ? AND currency = ? AND balance = ?");
                    compareSet.setLong(1, target);
                    compareSet.setString(2, account.id().toString());
                    compareSet.setString(3, currency);
                    compareSet.setLong(4, before);
                    // Going from 40 to 100 returns 60.
                    if (compareSet.executeUpdate() > 0) return target - before;
                }
            }
            throw new SQLException("The balance kept changing under a set; trying again.");
        }

        /** What the balance came to, or zero if it has never had any. */
        long balance(Account account) throws SQLException {
            // A missing row reads as 0 here.
            return Math.max(0, balanceOrMissing(account));
        }

        /** What the balance came to, or `-1` if it has no row yet, so a missing one can be told from an emptied one. */
        private long balanceOrMissing(Account account) throws SQLException {
            select = prepare(select, "SELECT balance FROM {p}balances WHERE uuid = ? AND currency = ?");
            select.setString(1, account.id().toString());
            select.setString(2, currency);
            try (ResultSet rs = select.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }

        /** Records one change of money; the first record of a commit carries its commit id. */
        void ledger(Entry entry, long[] commitCell) throws SQLException {
            ledger = prepare(ledger, "INSERT INTO {p}transactions "
                    + "(time, uuid, currency, amount, balance, kind, source, reason, other, commit_id) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ledger.setLong(1, entry.time());
            ledger.setString(2, entry.account().id().toString());
            ledger.setString(3, currency);
            ledger.setLong(4, entry.delta());
            ledger.setLong(5, entry.after());
            ledger.setString(6, entry.cause().kind().name());
            ledger.setString(7, entry.cause().source());
            ledger.setString(8, entry.cause().reason());
            if (entry.other() == null) {
                ledger.setNull(9, Types.CHAR);
            } else {
                ledger.setString(9, entry.other().toString());
            }
            // Only the first row of a commit gets the id; the rest get NULL.
            if (commitCell[0] > 0) {
                ledger.setLong(10, commitCell[0]);
                commitCell[0] = 0;
            } else ledger.setNull(10, Types.BIGINT);
            ledger.executeUpdate();
        }

        /** Writes the account's row, with its name cut to `Schema.NAME_LENGTH` characters. */
        void account(Account account) throws SQLException {
            String name = account.storedName();
            if (name.length() > Schema.NAME_LENGTH) name = name.substring(0, Schema.NAME_LENGTH);
            // On conflict only the name changes; player and created keep their first values.
            accountUpsert = prepare(accountUpsert, database.dialect() == Dialect.MYSQL
                    ? "INSERT INTO {p}accounts (uuid, name, player, created) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE name = VALUES(name)"
                    : "INSERT INTO {p}accounts (uuid, name, player, created) VALUES (?, ?, ?, ?) "
                    + "ON CONFLICT (uuid) DO UPDATE SET name = excluded.name");
            accountUpsert.setString(1, account.id().toString());
            accountUpsert.setString(2, name);
            accountUpsert.setInt(3, account.player() ? 1 : 0);
            accountUpsert.setLong(4, System.currentTimeMillis());
            accountUpsert.executeUpdate();
        }

        @Override
        public void close() {
            for (PreparedStatement statement : new PreparedStatement[]{
                    upsert, insertIgnore, take, select, ledger, accountUpsert, compareSet}) {
                if (statement != null) try {
                    statement.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }
}
