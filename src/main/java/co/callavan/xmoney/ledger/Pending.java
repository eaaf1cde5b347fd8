package co.callavan.xmoney.ledger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The caller's handle for a checked mutation. {@code start} and {@code abandon} race on one state:
 * the writer claims the op before doing any work, the caller times out by abandoning, and exactly
 * one side wins. An op that cannot start before its deadline completes as abandoned.
 */
public final class Pending extends CompletableFuture<Outcome> {
    /**
     * QUEUED moves to STARTED or ABANDONED at most once, and neither state ever returns to QUEUED.
     */
    private static final int QUEUED = 0, STARTED = 1, ABANDONED = 2;

    private final AtomicInteger state = new AtomicInteger(QUEUED);
    private final long deadline;
    // set right after the op is claimed
    private volatile long startedNanos;

    Pending(long deadline) {
        this.deadline = deadline;
    }

    /** Completes the waiting caller exactly once; no-op after the op already started. */
    public boolean abandon(Outcome outcome) {
        // Losing this CAS means the writer started the op, and from then on the writer completes
        // this future.
        if (state.compareAndSet(QUEUED, ABANDONED)) {
            complete(outcome);
            return true;
        }
        return false;
    }

    /** Whether the writer has claimed this op. */
    public boolean started() {
        return state.get() == STARTED;
    }

    /** Claims the op, or reports that it never runs (caller gone, or too late to start). */
    boolean start(long now, Outcome orphan) {
        int current = state.get();
        if (current == STARTED) {
            return true;
        }
        if (current == ABANDONED) {
            return false;
        }
        // It is too late to start, so the op is abandoned for the caller. The result is false
        // unless the state already became STARTED.
        if (now > deadline) {
            abandon(orphan);
            return state.get() == STARTED;
        }
        // This CAS can lose only to a concurrent abandon, which the re-read below reports.
        if (state.compareAndSet(QUEUED, STARTED)) {
            startedNanos = System.nanoTime();
            return true;
        }
        return state.get() == STARTED;
    }

    /** When the op was claimed, in {@link System#nanoTime()} terms. */
    long startedNanos() {
        return startedNanos;
    }

    /** Whether the deadline has passed while this op is still queued. */
    boolean overdue(long now) {
        return state.get() == QUEUED && now > deadline;
    }
}
