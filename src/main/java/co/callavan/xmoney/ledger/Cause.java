package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionKind;

/** Why a balance moved. Source and reason are clipped to their column lengths. */
public record Cause(TransactionKind kind, String source, String reason) {
    public Cause {
        // A null or blank source becomes "Unknown". The limits 64 and 100 match SOURCE_LENGTH and
        // REASON_LENGTH in Schema.
        source = clip(source == null || source.isBlank() ? "Unknown" : source, 64);
        reason = clip(reason == null ? "" : reason, 100);
    }

    private static String clip(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }
}
