package co.callavan.xmoney.ledger;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** One queued instruction for the writer thread. */
sealed interface Op
        permits Op.Write, Op.Name, Op.Checked, Op.Create, Op.Refresh, Op.Resync, Op.Import, Op.Prune, Op.Flush {
    /** Whether this op may be written together with neighbouring ops. */
    default boolean batches() {
        // Ops that answer a caller or need their own step run alone by default.
        return false;
    }

    /** Balance changes already applied in memory; {@code optimistic} on a shared ledger. */
    record Write(List<Entry> entries, boolean optimistic) implements Op {
        @Override
        public boolean batches() {
            // Writes may be grouped with neighbouring Write and Name ops.
            return true;
        }
    }

    record Name(Account account) implements Op {
        @Override
        public boolean batches() {
            return true;
        }
    }

    /** Changes the writer validates and applies, answering through {@code done}. */
    record Checked(List<Change> changes, Pending done) implements Op {}

    /**
     * One account's share of a checked op: either a signed {@code delta}, or an absolute
     * {@code setTo} (with delta zero) from which the writer derives the delta. {@code other} is
     * the counterparty, if any.
     */
    record Change(Account account, long delta, long setTo, Cause cause, UUID other) {}

    /** Creates a new account on a shared ledger with its starting balance. */
    record Create(Account account, long start, Cause cause) implements Op {}

    /** Re-reads one account from the database. */
    record Refresh(UUID id) implements Op {}

    /** Re-reads every loaded account. */
    record Resync() implements Op {}

    /** Applies target balances; {@code next} tracks progress through the targets. */
    record Import(List<Ledger.Target> targets, Cause cause, int[] next, CompletableFuture<Integer> done) implements Op {}

    /** Prunes transaction rows older than the cutoff; {@code cursor} keeps the pass's progress. */
    record Prune(long before, long[] cursor) implements Op {
        Prune(long before) {
            // Both cursor slots start at zero for a fresh prune pass.
            this(before, new long[2]);
        }
    }

    /**
     * This completes only after every op queued before it, which gives Ledger.flush its ordering.
     */
    record Flush(CompletableFuture<Void> done) implements Op {}
}
