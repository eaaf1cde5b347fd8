package co.callavan.xmoney.hook;

import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.api.event.BalanceChangedEvent;
import co.callavan.xmoney.api.event.PreTransactionEvent;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Entry;
import co.callavan.xmoney.ledger.Events;
import co.callavan.xmoney.money.Money;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** {@link Events} for the real server: the two Bukkit events. */
public final class BukkitEvents implements Events {

    private final Logger logger;
    // Fires the post events on its own thread, so a slow handler never stalls the entries behind it.
    private volatile ExecutorService fire;

    public BukkitEvents(Logger logger) {
        this.logger = logger;
    }

    /** Fires on the caller's thread so the answer stands as the transaction's; free with no listener. */
    @Override
    public boolean allow(UUID account, long delta, Cause cause, UUID other) {
        // Imports stay silent and can't be vetoed.
        if (cause.kind() == TransactionKind.IMPORT) return true;
        // With no listener nothing could cancel, so no event is built and the answer is yes.
        if (PreTransactionEvent.getHandlerList().getRegisteredListeners().length == 0) return true;

        // Bukkit requires the async flag to match the calling thread, so it is true whenever the
        // caller is off the main thread.
        PreTransactionEvent event = new PreTransactionEvent(!Bukkit.isPrimaryThread(), account,
                Money.decimal(delta), cause.kind(), cause.source(), cause.reason(), other);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event is a veto, and false stops the transaction.
        return !event.isCancelled();
    }

    /**
     * A plugin's handler must never stall the entries behind it, so they run on their own queue and
     * in the order the entries were saved.
     */
    @Override
    public void saved(List<Entry> entries) {
        // Listeners are checked when the batch is saved, so one registered later misses this
        // batch.
        if (BalanceChangedEvent.getHandlerList().getRegisteredListeners().length == 0) return;
        executor().execute(() -> {
            for (Entry entry : entries) {
                if (entry.cause().kind() == TransactionKind.IMPORT) continue; // imports fire nothing
                try {
                    Bukkit.getPluginManager().callEvent(new BalanceChangedEvent(entry.account().id(),
                            Money.decimal(entry.delta()), Money.decimal(entry.after()),
                            entry.cause().kind(), entry.cause().source(), entry.cause().reason(),
                            entry.other()));
                } catch (RuntimeException e) {
                    // A bad listener must not reach up to the queue runner and swallow the entries
                    // behind it.
                    logger.log(Level.WARNING, "A plugin's BalanceChangedEvent handler failed", e);
                }
            }
        });
    }

    /** Created on first use so a server that takes no money never starts it. */
    private ExecutorService executor() {
        // The field is read once into a local, so the fast path costs one volatile read; the lock
        // is taken only until the executor exists.
        ExecutorService ready = fire;
        if (ready == null) {
            synchronized (this) {
                if (fire == null)
                    fire = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "xMoney events");
                        // A daemon thread never keeps the JVM alive at shutdown.
                        t.setDaemon(true);
                        return t;
                    });
                ready = fire;
            }
        }
        return ready;
    }

    /** No new reactions once the engine is down - whatever is already queued may still finish. */
    public void close() {
        ExecutorService ready = fire;
        // shutdown, not shutdownNow, so queued batches still fire. If no batch was ever queued
        // there is nothing to stop.
        if (ready != null) ready.shutdown();
    }
}
