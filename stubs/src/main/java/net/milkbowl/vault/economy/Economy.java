// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

/** Vault 1.7's economy: balances as doubles, players by name or as OfflinePlayer, worlds ignored by most. */
public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasBankSupport();

    int fractionalDigits();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    boolean hasAccount(String player);

    boolean hasAccount(OfflinePlayer player);

    boolean hasAccount(String player, String world);

    boolean hasAccount(OfflinePlayer player, String world);

    boolean createPlayerAccount(String player);

    boolean createPlayerAccount(OfflinePlayer player);

    boolean createPlayerAccount(String player, String world);

    boolean createPlayerAccount(OfflinePlayer player, String world);

    double getBalance(String player);

    double getBalance(OfflinePlayer player);

    double getBalance(String player, String world);

    double getBalance(OfflinePlayer player, String world);

    boolean has(String player, double amount);

    boolean has(OfflinePlayer player, double amount);

    boolean has(String player, String world, double amount);

    boolean has(OfflinePlayer player, String world, double amount);

    EconomyResponse withdrawPlayer(String player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(String player, String world, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount);

    EconomyResponse depositPlayer(String player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(String player, String world, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount);

    EconomyResponse createBank(String name, String player);

    EconomyResponse createBank(String name, OfflinePlayer player);

    EconomyResponse deleteBank(String name);

    EconomyResponse bankBalance(String name);

    EconomyResponse bankHas(String name, double amount);

    EconomyResponse bankWithdraw(String name, double amount);

    EconomyResponse bankDeposit(String name, double amount);

    EconomyResponse isBankOwner(String name, String player);

    EconomyResponse isBankOwner(String name, OfflinePlayer player);

    EconomyResponse isBankMember(String name, String player);

    EconomyResponse isBankMember(String name, OfflinePlayer player);

    List<String> getBanks();
}
