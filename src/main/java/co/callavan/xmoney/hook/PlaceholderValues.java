package co.callavan.xmoney.hook;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Accounts;

import java.util.List;

/**
 * {@code %xmoney_...%} values, resolved from the memory image.
 */
public final class PlaceholderValues {

    private PlaceholderValues() {
    }

    /**
     * @param account the player {@code %...%} was asked about, or null when it wasn't about a player
     * @return the value, or null for a placeholder nobody owns
     */
    public static String resolve(Bank bank, Account account, String key) {
        // A null account shows as zero, not as an empty value.
        long balance = account == null ? 0 : account.balance();
        return switch (key) {
            case "balance" -> bank.format(balance);
            case "balance_raw" -> bank.format().plain(balance);
            case "balance_short" -> bank.format().shortForm(balance);
            default -> {
                // null leaves the key to PlaceholderAPI as unknown, while "" below means the key
                // is ours but has no value.
                if (!key.startsWith("top_")) yield null;
                // The limit of 3 keeps underscores in the field: "top_2_balance_raw" gives top, 2,
                // balance_raw.
                String[] parts = key.split("_", 3); // top_<rank>_<field>
                if (parts.length != 3) yield null;
                int rank;
                try {
                    rank = Integer.parseInt(parts[1]);
                } catch (NumberFormatException bad) {
                    yield null;
                }
                // This matches the 100-row cap on the standings.
                if (rank < 1 || rank > 100) yield "";
                // Only the one row at that rank.
                List<Accounts.Ranked> found = bank.accounts().top(rank, 1);
                // A rank past the last account shows as empty.
                if (found.isEmpty()) yield "";
                Accounts.Ranked entry = found.getFirst();
                yield switch (parts[2]) {
                    case "name" -> entry.account().name();
                    case "balance" -> bank.format(entry.balance());
                    case "balance_raw" -> bank.format().plain(entry.balance());
                    case "balance_short" -> bank.format().shortForm(entry.balance());
                    default -> null;
                };
            }
        };
    }
}
