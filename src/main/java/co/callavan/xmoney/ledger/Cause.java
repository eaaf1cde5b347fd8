package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionKind;

/** Why a balance moved. Source and reason are clipped to their column lengths. */
public record Cause(TransactionKind kind, String source, String reason) {
    public Cause {
        // A null or blank source becomes "Unknown".
        source = clip(source == null || source.isBlank() ? "Unknown" : source, Schema.SOURCE_LENGTH);
        reason = clip(reason == null ? "" : reason, Schema.REASON_LENGTH);
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }
}
