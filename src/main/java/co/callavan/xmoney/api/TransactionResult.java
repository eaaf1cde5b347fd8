package co.callavan.xmoney.api;

import java.math.BigDecimal;

/** What came back from an operation. */
public record TransactionResult(
        Status status,
        BigDecimal amount,
        BigDecimal balance) {

    /**
     * Every other status, including UNAVAILABLE, counts as a failure.
     */
    public boolean success() {
        return status == Status.SUCCESS;
    }

    public enum Status {
        SUCCESS,
        /** The payer can't cover it. */
        INSUFFICIENT_FUNDS,
        /** The receiver would pass the maximum. */
        BALANCE_LIMIT,
        INVALID_AMOUNT,
        /** Paying yourself. */
        SAME_ACCOUNT,
        CANCELLED,
        /** The database didn't answer in time, and nothing was moved. */
        UNAVAILABLE
    }
}
