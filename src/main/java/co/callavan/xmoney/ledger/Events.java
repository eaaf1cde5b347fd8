package co.callavan.xmoney.ledger;

import java.util.List;
import java.util.UUID;

/**
 * Interception of ledger changes before anything is applied. Veto-only: the ledger applies or
 * refuses, it never rewrites a change.
 */
public interface Events {
    /**
     * These defaults allow every change and ignore saves, until Ledger.events replaces them.
     */
    Events NONE = new Events() {};

    /** Whether a change of {@code amount} (negative for a debit) to the account may go ahead. */
    default boolean allow(UUID account, long amount, Cause cause, UUID other) {
        return true;
    }

    /** Balance writes that reached the database. */
    default void saved(List<Entry> entries) {}
}
