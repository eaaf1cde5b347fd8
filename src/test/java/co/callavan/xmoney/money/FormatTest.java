/*
 * Checks Format.parse with the default currency and with settings built by format(). Amounts come
 * back in units of a ten-thousandth of a coin, so 1234 gives 12,340,000. Each refusal is checked
 * by its exception message.
 */
package co.callavan.xmoney.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.callavan.xmoney.config.XMConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How typed amounts are read: groups, decimals, suffixes and the largest amount. */
class FormatTest {

    private static Format format(int decimals, String thousands, String decimal) {
        return new Format(new XMConfig.CurrencySettings("dollar", "dollars", "$", decimals, "{symbol}{amount}",
            thousands, decimal, List.of("k", "M", "B", "T")));
    }

    private static void refused(Format format, String why, String... typed) {
        for (String text : typed) {
            assertEquals(why, assertThrows(IllegalArgumentException.class, () -> format.parse(text), text).getMessage());
        }
    }

    @Test
    void readsGroupsDecimalsAndSuffixes() {
        Format format = new Format(XMConfig.DEFAULTS.currency());
        assertEquals(12_345_675_000L, format.parse(" 1,234,567.5 "));
        assertEquals(12_340_000L, format.parse("1234"));
        assertEquals(5_000L, format.parse(".5"));
        assertEquals(25_000_000L, format.parse("2.5k"));
        assertEquals(20_000_000_000L, format.parse("2M"));
        assertEquals(20_000_000_000L, format.parse("2m"));
        // The decimals limit applies after the suffix: 1.2345k is 1234.5, one decimal, while
        // 1.234567k is 1234.567 and is refused.
        assertEquals(12_345_000L, format.parse("1.2345k"));
        assertEquals(Money.MAX_UNITS, format.parse("100T"));
        // With a comma for thousands, once commas are used each group after the first has three
        // digits and the first at most three, so 12,34, 1234,567 and 1,5 are refused.
        refused(format, "not an amount", "", "abc", "-5", "+5", "12,34", "1234,567", "1,5", "5.", "1.5x", "k", "1e5");
        refused(format, "too many decimals", "0.001", "1.234", "1.234567k");
        refused(format, "too large", "100000000000001", "100.0001T", "101T");

        // Whole coins; a comma for decimals and dots between thousands; a space between thousands.
        assertEquals(15_000_000L, format(0, ",", ".").parse("1.5k"));
        refused(format(0, ",", "."), "too many decimals", "1.5");
        assertEquals(12_345_000L, format(2, ".", ",").parse("1.234,5"));
        assertEquals(25_000_000L, format(2, ".", ",").parse("2,5k"));
        // With a space for thousands, a dot still reads as the decimal point: 1.5 is 15,000 units.
        assertEquals(15_000L, format(2, " ", ",").parse("1.5"));
        assertEquals(10_000_000_000L, format(2, " ", ",").parse("1 000 000"));
    }
}
