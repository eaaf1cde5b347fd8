/*
 * Exposes the xmoney placeholder namespace to PlaceholderAPI, and stays registered through its
 * reloads. Each request looks up the player's account in the bank's in-memory accounts and passes
 * it, with the placeholder key, to PlaceholderValues.resolve, which formats the value.
 */
package co.callavan.xmoney.hook;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.ledger.Account;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * {@code %xmoney_...%} for PlaceholderAPI; the values come from {@link PlaceholderValues}.
 */
public final class MoneyPlaceholders extends PlaceholderExpansion {

    private final XMoney plugin;

    public MoneyPlaceholders(XMoney plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "xmoney";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        // Reported version is read from the plugin's own metadata.
        return plugin.getPluginMeta().getVersion();
    }

    /** Stays registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String placeholder) {
        Bank bank = plugin.bank();
        // A null player or one with no loaded account gives a null account, which resolve treats
        // as a balance of zero.
        Account account = player == null ? null : bank.accounts().get(player.getUniqueId());
        return PlaceholderValues.resolve(bank, account, placeholder);
    }
}
