package co.callavan.xmoney.imports;

import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.vault.VaultServices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Balances from another plugin's Vault economy, read for every player the server knows.
 */
public final class VaultBalances implements Source {

    private final XMoney money;

    public VaultBalances(XMoney money) {
        this.money = money;
    }

    @Override
    public String name() {
        return "Vault";
    }

    @Override
    public CompletableFuture<List<Balance>> read() {
        return CompletableFuture.supplyAsync(this::readAll, money.tasks()::async);
    }

    private List<Balance> readAll() {
        // Our own economies are registered too; only another plugin's counts.
        RegisteredServiceProvider<Economy> other = Bukkit.getServicesManager().getRegistrations(Economy.class)
                .stream()
                .filter(registration -> !VaultServices.ours(registration.getProvider()))
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority))
                .orElseThrow(() -> new ImportException("no other plugin has registered a Vault economy.", true));
        Economy economy = other.getProvider();

        List<Balance> balances = new ArrayList<>();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            UUID id = player.getUniqueId();
            try {
                // A player the other economy has no account for is left alone rather than set to
                // the zero it would answer.
                if (!economy.hasAccount(player)) continue;
                double balance = economy.getBalance(player);
                balances.add(new Balance(id, player.getName(),
                        Double.isFinite(balance) ? BigDecimal.valueOf(balance) : null));
            } catch (RuntimeException e) {
                // One player the other plugin fails on is skipped; the rest still import.
                balances.add(new Balance(id, player.getName(), null));
            }
        }
        return balances;
    }
}
