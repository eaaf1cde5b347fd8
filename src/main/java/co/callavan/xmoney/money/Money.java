package co.callavan.xmoney.money;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Amounts are stored as whole units of one ten-thousandth; this class converts between units and decimals.
 *
 * <p>Incoming amounts are rounded down past the fourth decimal, outgoing amounts are rounded up.
 */
public final class Money {

    private Money() {
    }

    /** Fraction digits an amount carries. */
    public static final int SCALE = 4;

    /** Units in one whole coin. */
    public static final long ONE = 10_000L;

    /** The largest whole amount a decimal may name when converted to units. */
    public static final long MAX_WHOLE = 100_000_000_000_000L;

    /** {@link #MAX_WHOLE} in units. */
    public static final long MAX_UNITS = 1_000_000_000_000_000_000L;

    /** Significant digits a double is trusted to. */
    private static final int NOISE_DIGITS = 15;

    // -- decimal <-> units --

    /** The exact decimal for a stored amount. */
    public static BigDecimal decimal(long units) {
        return BigDecimal.valueOf(units, SCALE);
    }

    /**
     * The decimal for a stored amount, truncated to {@code scale} decimals.
     */
    public static BigDecimal decimal(long units, int scale) {
        // Truncates toward zero: 12,345 units at scale 2 is 1.23, and -12,345 is -1.23.
        return BigDecimal.valueOf(units, SCALE).setScale(scale, RoundingMode.DOWN);
    }

    /**
     * The exact decimal for a stored amount with trailing fraction zeros stripped, but with at least {@code minScale}
     * decimals.
     */
    public static BigDecimal exact(long units, int minScale) {
        BigDecimal stripped = BigDecimal.valueOf(units, SCALE).stripTrailingZeros();
        // The floor of zero keeps whole amounts out of exponent form: 1,000,000 units strips to
        // 1E+2 and is set back to 100.
        int scale = Math.max(minScale, Math.max(0, stripped.scale()));
        // UNNECESSARY never throws, because only zeros are added back: 15,000 units with minScale
        // 2 gives 1.50.
        return stripped.setScale(scale, RoundingMode.UNNECESSARY);
    }

    /**
     * The units a decimal credits - rounded DOWN past the fourth place.
     *
     * @return {@code -1} when the amount is null, negative, or above {@link #MAX_WHOLE}
     */
    public static long incoming(BigDecimal amount) {
        return scaled(amount, RoundingMode.DOWN);
    }

    /**
     * The units a decimal takes - rounded UP past the fourth place.
     *
     * @return {@code -1} when the amount is null, negative, or above {@link #MAX_WHOLE}
     */
    public static long outgoing(BigDecimal amount) {
        return scaled(amount, RoundingMode.UP);
    }

    /** NaN and infinity give {@code -1}. */
    public static long incoming(double amount) {
        return Double.isFinite(amount) ? incoming(of(amount)) : -1L;
    }

    /** NaN and infinity give {@code -1}. */
    public static long outgoing(double amount) {
        return Double.isFinite(amount) ? outgoing(of(amount)) : -1L;
    }

    /**
     * The decimal a double names: its shortest string form, rounded to {@link #NOISE_DIGITS} significant digits unless
     * that would leave no more than {@link #SCALE} decimals.
     */
    static BigDecimal of(double amount) {
        BigDecimal decimal = new BigDecimal(Double.toString(amount));
        int integerDigits = decimal.precision() - decimal.scale();
        // For example 0.1 + 0.2 prints as 0.30000000000000004 and is rounded to 15 significant
        // digits, giving 0.3. Amounts with eleven or more integer digits are kept as printed,
        // since rounding would cut into the four decimals.
        if (NOISE_DIGITS - integerDigits <= SCALE) {
            return decimal;
        }
        return decimal.round(new MathContext(NOISE_DIGITS, RoundingMode.HALF_EVEN));
    }

    /**
     * Converts a decimal to units, rounding past the fourth place with {@code mode}; {@code -1} when the amount is null,
     * negative, or above {@link #MAX_WHOLE}.
     */
    private static long scaled(BigDecimal amount, RoundingMode mode) {
        // The upper bound is checked before scaling, which keeps longValueExact below within
        // range.
        if (amount == null || amount.signum() < 0 || amount.compareTo(BigDecimal.valueOf(MAX_WHOLE)) > 0) {
            return -1L;
        }
        // 1.23456 becomes 12,345 units incoming and 12,346 outgoing.
        return amount.setScale(SCALE, mode).movePointRight(SCALE).longValueExact();
    }

    /** The amount as a double, for display only. */
    public static double toDouble(long units) {
        return units / (double) ONE;
    }

    /**
     * The units a decimal names after rounding it HALF_UP to {@code scale} decimals.
     *
     * @return {@code -1} when the amount is null, negative, or above {@link #MAX_WHOLE}
     */
    public static long units(BigDecimal amount, int scale) {
        if (amount == null || amount.signum() < 0 || amount.compareTo(BigDecimal.valueOf(MAX_WHOLE)) > 0) {
            return -1L;
        }
        // With scale 2, 1.005 rounds to 1.01, or 10,100 units. A scale above SCALE leaves a
        // fraction, which longValueExact rejects with ArithmeticException.
        return amount.setScale(scale, RoundingMode.HALF_UP).movePointRight(SCALE).longValueExact();
    }

    /**
     * {@link #units(BigDecimal, int)} for a double; NaN and infinity give {@code -1}.
     */
    public static long units(double amount, int scale) {
        // This goes straight through BigDecimal.valueOf, without the 15-digit rounding that of
        // applies.
        return Double.isFinite(amount) ? units(BigDecimal.valueOf(amount), scale) : -1L;
    }
}
