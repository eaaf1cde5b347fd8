package co.callavan.xmoney.api;

/**
 * The currency as the server describes it.
 */
public record Currency(
        String id,
        String singular,
        String plural,
        String symbol,
        /** How many places money is counted in. Zero for a currency with no decimal part. */
        int decimals) {
}
