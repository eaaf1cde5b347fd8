// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** What a call touching several accounts did, with each account's balance after it. */
public class MultiEconomyResponse {

    public final BigDecimal amount;
    public final EconomyResponse.ResponseType type;
    public final String errorMessage;

    // In the order added.
    private final Map<UUID, BigDecimal> balances = new LinkedHashMap<>();

    public MultiEconomyResponse(BigDecimal amount, EconomyResponse.ResponseType type, String errorMessage) {
        this.amount = amount;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public void addBalance(UUID account, BigDecimal balance) {
        balances.put(account, balance);
    }

    /** Each account's balance, read only. */
    public Map<UUID, BigDecimal> getBalances() {
        return Collections.unmodifiableMap(balances);
    }

    public boolean transactionSuccess() {
        return type == EconomyResponse.ResponseType.SUCCESS;
    }
}
