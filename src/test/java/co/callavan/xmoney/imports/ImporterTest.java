/*
 * Checks that Importer.plan turns source balances into whole units, keeps the first usable entry
 * for each player within the max and counts the rest as skipped. It also checks that overwrites
 * counts the planned players who are already present.
 */
package co.callavan.xmoney.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ImporterTest {

    static final UUID A = UUID.randomUUID(), B = UUID.randomUUID(), C = UUID.randomUUID();

    static Source.Balance balance(UUID id, String amount) {
        return new Source.Balance(id, "P", amount == null ? null : new BigDecimal(amount));
    }

    @Test
    void planSkipsUnreadableNegativeOverMaxAndRepeatedBalances() {
        // Units have 4 decimals; the max is 100.0000.
        Importer.Plan plan = Importer.plan("Test", List.of(
            balance(A, "0.29999"),
            balance(B, "100"),
            balance(null, "1"),
            balance(C, null),
            balance(C, "-0.01"),
            balance(C, "100.0001"),
            balance(C, "0.00005"),
            balance(A, "10")), 1_000_000);
        // 0.29999 gives 3000 and 0.00005 gives 1, so fractions of a unit are rounded; B's 100
        // equals the max and is kept.
        assertEquals(List.of(new Importer.Line(A, "P", 3000), new Importer.Line(B, "P", 1_000_000),
            new Importer.Line(C, "P", 1)), plan.lines());
        // Skipped: the null id, C's null, negative and over-max amounts, and A's second entry.
        assertEquals(5, plan.skipped());
        assertEquals(1_003_001, plan.total());
        assertEquals(2, Importer.overwrites(plan, Set.of(B, C, UUID.randomUUID())));
    }
}
