package co.callavan.xmoney.money;

import co.callavan.xmoney.config.XMConfig;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Renders amounts in units for display and parses typed amounts back into units, following the configured
 * {@link XMConfig.CurrencySettings}.
 */
public final class Format {

    /** The short-form suffixes used when the config does not list exactly four. */
    private static final String[] DEFAULT_SUFFIXES = {"k", "M", "B", "T"};

    private final XMConfig.CurrencySettings settings;
    private final String[] suffixes;

    public Format(XMConfig.CurrencySettings settings) {
        this.settings = settings;
        List<String> configured = settings.shortSuffixes();
        // Any list length other than four, e.g. three suffixes, falls back to all four defaults;
        // the list is copied once here.
        this.suffixes = configured.size() == 4 ? configured.toArray(new String[0]) : DEFAULT_SUFFIXES;
    }

    /** The currency settings this formats with. */
    public XMConfig.CurrencySettings settings() {
        return settings;
    }

    /** The configured number of decimal places. */
    public int decimals() {
        return settings.decimals();
    }

    // -- rendering --------------------------------------------------------------------------------

    /**
     * The amount in the configured format. The singular name is used for exactly one whole unit, the plural for
     * everything else.
     */
    public String format(long units) {
        String value = grouped(units);
        // The test is on exact units, so only 10,000 units is singular; 10,001 units is plural
        // even when zero decimals display it as "1".
        boolean one = units == Money.ONE;
        return settings.format()
                .replace("{amount}", value)
                .replace("{symbol}", settings.symbol())
                .replace("{name}", one ? settings.singular() : settings.plural());
    }

    /**
     * The amount as a plain decimal truncated to the configured decimals, with no symbol and no grouping.
     */
    public String plain(long units) {
        return Money.decimal(units, settings.decimals()).toPlainString();
    }

    /**
     * The amount truncated to the configured decimals, with the configured thousands separator and decimal mark.
     */
    public String grouped(long units) {
        boolean negative = units < 0L;
        // Truncated, not rounded: 12,345 units with two decimals gives "1.23".
        String plain = Money.decimal(Math.abs(units), settings.decimals()).toPlainString();
        int dot = plain.indexOf('.');
        String digits = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot + 1);

        StringBuilder out = new StringBuilder(plain.length() + 8);
        if (negative) {
            out.append('-');
        }
        // The first group takes the leftover digits: "1234567" (length 7) starts with "1", then
        // ",234,567"; a length divisible by three starts with a full group.
        int first = digits.length() % 3 == 0 ? 3 : digits.length() % 3;
        out.append(digits, 0, first);
        for (int i = first; i < digits.length(); i += 3) {
            out.append(settings.thousandsSeparator()).append(digits, i, i + 3);
        }
        if (!fraction.isEmpty()) {
            out.append(decimalMark()).append(fraction);
        }
        return out.toString();
    }

    /**
     * A whole number with the configured thousands separator - for counts, not amounts.
     */
    public String count(long units) {
        // Unlike grouped, the value is not divided by ONE; the number is shown as given.
        String digits = Long.toString(Math.abs(units));
        StringBuilder out = new StringBuilder(digits.length() + 6);
        if (units < 0L) {
            out.append('-');
        }
        int first = digits.length() % 3 == 0 ? 3 : digits.length() % 3;
        out.append(digits, 0, first);
        for (int i = first; i < digits.length(); i += 3) {
            out.append(settings.thousandsSeparator()).append(digits, i, i + 3);
        }
        return out.toString();
    }

    /**
     * The compact form of the whole amount: below a thousand the plain whole number, above it the value in the largest
     * fitting suffix, truncated to one decimal that is omitted when zero (for example {@code 12.3k} or {@code 2M}).
     */
    public String shortForm(long units) {
        boolean negative = units < 0L;
        // Only whole coins count; the fraction is dropped before scaling.
        long whole = Math.abs(units) / Money.ONE;
        if (whole < 1_000L) {
            return (negative ? "-" : "") + whole;
        }
        int suffix = -1;
        double scaled = whole;
        // Scaling stops at the last suffix, so 5,000 trillion whole coins shows as "5000T".
        while (scaled >= 1_000.0 && suffix < suffixes.length - 1) {
            scaled /= 1_000.0;
            suffix++;
        }
        // Truncated, not rounded, to one decimal.
        long tenths = (long) Math.floor(scaled * 10.0);
        String number = tenths % 10 == 0
                ? Long.toString(tenths / 10)
                : tenths / 10 + decimalMark() + tenths % 10;
        return (negative ? "-" : "") + number + suffixes[suffix];
    }

    /**
     * The configured decimal separator, or a dot when it is empty or equal to the thousands separator (a comma when the
     * thousands separator is a dot).
     */
    private String decimalMark() {
        String mark = settings.decimalSeparator();
        // A mark equal to the grouping could not be told apart from it when parsing, so a dot is
        // used instead, or a comma when the grouping is itself a dot.
        if (mark.isEmpty() || mark.equals(settings.thousandsSeparator())) {
            return settings.thousandsSeparator().equals(".") ? "," : ".";
        }
        return mark;
    }

    /** The plain form with the configured decimal mark, suitable for editing. */
    public String typed(long units) {
        String plain = plain(units);
        if (decimalMark().equals(".")) {
            return plain;
        }
        return plain.replace(".", decimalMark());
    }

    // -- parsing ----------------------------------------------------------------------------------

    /**
     * Parses typed input into units. Accepts an optional thousands separator in correct groups of three, the configured
     * decimal mark (or a dot when neither separator is a dot), and a trailing {@code k}, {@code m}, {@code b} or
     * {@code t} as a magnitude.
     *
     * @throws IllegalArgumentException the input is not an amount, has more decimals than the currency, or is too large
     */
    public long parse(String input) {
        String text = input.strip();

        // A trailing letter picks the magnitude.
        BigDecimal multiplier = BigDecimal.ONE;
        if (!text.isEmpty()) {
            // Case-insensitive, and fixed to these letters whatever display suffixes are
            // configured, so "2M" and "2m" are both millions.
            int exponent = switch (Character.toLowerCase(text.charAt(text.length() - 1))) {
                case 'k' -> 3;
                case 'm' -> 6;
                case 'b' -> 9;
                case 't' -> 12;
                default -> 0;
            };
            if (exponent > 0) {
                multiplier = BigDecimal.TEN.pow(exponent);
                // "2.5k" leaves "2.5" with a multiplier of 1,000, giving 2,500.
                text = text.substring(0, text.length() - 1);
            }
        }

        String mark = decimalMark();
        String grouping = settings.thousandsSeparator();
        int split = text.lastIndexOf(mark);
        // For example, with mark "," and grouping " ", "1.5" is still read as one and a half.
        if (split < 0 && !mark.equals(".") && !grouping.equals(".")) {
            // Neither separator is a dot, so a dot can only be meant as the decimal mark.
            mark = ".";
            split = text.lastIndexOf('.');
        }
        String integer = split < 0 ? text : text.substring(0, split);
        // The mark's length is skipped, so a multi-character mark also works.
        String frac = split < 0 ? null : text.substring(split + mark.length());

        if (!grouping.isEmpty() && integer.contains(grouping)) {
            // Groups must be exact: "1,234,567" passes, "12,34" and "1234,567" are rejected.
            if (!integer.matches("\\d{1,3}(" + Pattern.quote(grouping) + "\\d{3})+")) {
                throw new IllegalArgumentException("not an amount");
            }
            integer = integer.replace(grouping, "");
        }
        // Signs are never accepted, so negative input is rejected here. ".5" is read as 0.5, while
        // "5." and an empty string are rejected.
        if (!integer.matches("\\d*") || frac != null && !frac.matches("\\d+")
                || integer.isEmpty() && frac == null) {
            throw new IllegalArgumentException("not an amount");
        }

        BigDecimal value = new BigDecimal((integer.isEmpty() ? "0" : integer)
                + (frac == null ? "" : "." + frac)).multiply(multiplier);
        // Checked after the magnitude is applied: with two decimals "1.2345k" is 1,234.5 and
        // passes, while "0.001" is rejected.
        if (value.stripTrailingZeros().scale() > settings.decimals()) {
            throw new IllegalArgumentException("too many decimals");
        }
        long units = Money.units(value, settings.decimals());
        // The value is never negative here, so -1 can only mean it exceeded Money.MAX_WHOLE.
        if (units < 0L) {
            throw new IllegalArgumentException("too large");
        }
        return units;
    }

    /** The id of the single currency. */
    public static String currencyId() {
        return "default";
    }
}
