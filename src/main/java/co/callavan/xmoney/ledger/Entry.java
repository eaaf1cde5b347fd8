package co.callavan.xmoney.ledger;

import java.util.UUID;

/**
 * One posted balance change: {@code delta} is the change, {@code after} the balance it produced,
 * {@code other} the counterparty if any.
 */
public record Entry(Account account, long delta, long after, Cause cause, UUID other, long time) {}
