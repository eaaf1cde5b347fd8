package co.callavan.xmoney.api;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * One line of history.
 */
public record HistoryEntry(
        long id,
        Instant time,
        BigDecimal amount,
        BigDecimal balance,
        TransactionKind kind,
        String source,
        String reason,
        UUID other) {
}
