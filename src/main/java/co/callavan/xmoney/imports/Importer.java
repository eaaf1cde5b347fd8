package co.callavan.xmoney.imports;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Ledger;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Turns another plugin's balances into a plan, and applies a plan to the ledger. */
public final class Importer {

    private Importer() {
    }

    /** What an import would set: one line per account, and how many balances were left out. */
    public record Plan(String source, List<Line> lines, int skipped, long total) {
    }

    /** One account's balance in units. */
    public record Line(UUID id, String name, long balance) {
    }

    /**
     * Plans an import. Balances that are unreadable, negative or above {@code max} units are
     * skipped, as is any later balance for an id already planned.
     */
    public static Plan plan(String source, List<Source.Balance> balances, long max) {
        List<Line> lines = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        int skipped = 0;
        long total = 0;
        for (Source.Balance balance : balances) {
            // Rounded half up to the stored scale, so a double's noise (0.29999...) lands on the
            // amount meant. Negative or huge amounts give -1.
            long units = balance.id() == null ? -1 : Money.units(balance.amount(), Money.SCALE);
            if (units < 0 || units > max || !seen.add(balance.id())) {
                skipped++;
                continue;
            }
            lines.add(new Line(balance.id(), balance.name(), units));
            // Saturates rather than wrapping; the total is only shown.
            total = total > Long.MAX_VALUE - units ? Long.MAX_VALUE : total + units;
        }
        return new Plan(source, List.copyOf(lines), skipped, total);
    }

    /** An amount a source stored as text or a number; null when it isn't one. */
    static BigDecimal amount(Object value) {
        if (!(value instanceof String) && !(value instanceof Number)) return null;
        try {
            return new BigDecimal(value.toString().strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** How many planned accounts have been changed here, so importing would set them back. */
    public static int overwrites(Plan plan, Set<UUID> changedHere) {
        int count = 0;
        for (Line line : plan.lines()) {
            if (changedHere.contains(line.id())) count++;
        }
        return count;
    }

    /**
     * Opens the accounts that don't exist yet and sets every planned balance, completing with
     * how many were set.
     */
    public static CompletableFuture<Integer> apply(Bank bank, Plan plan) {
        List<Ledger.Target> targets = new ArrayList<>(plan.lines().size());
        for (Line line : plan.lines()) {
            // A missing account is opened at zero as a player's; an existing one keeps its name.
            Account account = bank.ledger().account(line.id(), line.name(), true);
            targets.add(new Ledger.Target(account, line.balance()));
        }
        // The source is what /eco history shows as "imported from <source>".
        return bank.ledger().setAll(targets, new Cause(TransactionKind.IMPORT, plan.source(), ""));
    }
}
