package co.callavan.xmoney.core.text;

import java.time.Duration;

/** Durations as short text: {@code 45s}, {@code 3m 20s}, {@code 2h 5m}, {@code 4d 1h}. */
public final class Durations {

    private static final long[] SECONDS = {86_400, 3_600, 60, 1};
    private static final String[] UNITS = {"d", "h", "m", "s"};

    private Durations() {
    }

    /** The two largest units, the second only when it isn't zero. Negative reads as zero. */
    public static String format(Duration duration) {
        long left = Math.max(0, duration.toSeconds());
        for (int i = 0; i < SECONDS.length - 1; i++) {
            long whole = left / SECONDS[i];
            if (whole == 0) continue;
            long next = left % SECONDS[i] / SECONDS[i + 1];
            return whole + UNITS[i] + (next == 0 ? "" : " " + next + UNITS[i + 1]);
        }
        return left + "s";
    }
}
