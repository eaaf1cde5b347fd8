/*
 * Exposes balance queries, asynchronous money moves that report a TransactionResult, a
 * leaderboard, history, formatting and the currency. Callers obtain the implementation through
 * get(), which fails fast when no provider is registered.
 */
package co.callavan.xmoney.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The economy API, registered as a Bukkit service. Fetch it with {@code XMoneyApi.get()}.
 */
public interface XMoneyApi {

    /** @throws IllegalStateException when the plugin isn't enabled */
    static XMoneyApi get() {
        // Returns the registered provider, or null when none is registered, which is turned into
        // an exception below.
        XMoneyApi api = Bukkit.getServicesManager().load(XMoneyApi.class);
        if (api == null) {
            throw new IllegalStateException("xMoney isn't enabled. Add it to depend (or softdepend and check first).");
        }
        return api;
    }

    BigDecimal balance(UUID player);

    boolean hasAccount(UUID player);

    boolean has(UUID player, BigDecimal amount);

    CompletableFuture<TransactionResult> deposit(Plugin plugin, UUID player, BigDecimal amount, String reason);

    CompletableFuture<TransactionResult> withdraw(Plugin plugin, UUID player, BigDecimal amount, String reason);

    CompletableFuture<TransactionResult> transfer(Plugin plugin, UUID from, UUID to, BigDecimal amount, String reason);

    List<TopEntry> top(int page, int size);

    CompletableFuture<HistoryPage> history(UUID player, int page);

    String format(BigDecimal amount);

    Currency currency();
}
