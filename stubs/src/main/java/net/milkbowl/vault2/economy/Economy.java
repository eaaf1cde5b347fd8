// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** VaultUnlocked's economy: exact BigDecimal balances, accounts by UUID, the calling plugin's name on each call. */
public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasSharedAccountSupport();

    boolean hasMultiCurrencySupport();

    int fractionalDigits(String plugin);

    String format(BigDecimal amount);

    String format(String plugin, BigDecimal amount);

    String format(BigDecimal amount, String currency);

    String format(String plugin, BigDecimal amount, String currency);

    boolean hasCurrency(String currency);

    String getDefaultCurrency(String plugin);

    String defaultCurrencyNamePlural(String plugin);

    String defaultCurrencyNameSingular(String plugin);

    Collection<String> currencies();

    boolean createAccount(UUID id, String name);

    boolean createAccount(UUID id, String name, boolean player);

    boolean createAccount(UUID id, String name, String world);

    boolean createAccount(UUID id, String name, String world, boolean player);

    Map<UUID, String> getUUIDNameMap();

    Optional<String> getAccountName(UUID id);

    boolean hasAccount(UUID id);

    boolean hasAccount(UUID id, String world);

    boolean renameAccount(UUID id, String name);

    boolean renameAccount(String plugin, UUID id, String name);

    boolean deleteAccount(String plugin, UUID id);

    boolean accountSupportsCurrency(String plugin, UUID id, String currency);

    boolean accountSupportsCurrency(String plugin, UUID id, String world, String currency);

    BigDecimal getBalance(String plugin, UUID id);

    BigDecimal getBalance(String plugin, UUID id, String world);

    BigDecimal getBalance(String plugin, UUID id, String world, String currency);

    boolean has(String plugin, UUID id, BigDecimal amount);

    boolean has(String plugin, UUID id, String world, BigDecimal amount);

    boolean has(String plugin, UUID id, String world, String currency, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID id, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID id, String world, BigDecimal amount);

    EconomyResponse withdraw(String plugin, UUID id, String world, String currency, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID id, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID id, String world, BigDecimal amount);

    EconomyResponse deposit(String plugin, UUID id, String world, String currency, BigDecimal amount);

    EconomyResponse set(String plugin, UUID id, BigDecimal amount);

    EconomyResponse set(String plugin, UUID id, String world, BigDecimal amount);

    EconomyResponse set(String plugin, UUID id, String world, String currency, BigDecimal amount);

    MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient, BigDecimal amount);

    MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient, String world, BigDecimal amount);

    MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient, String world, String currency,
            BigDecimal amount);

    EconomyResponse canWithdraw(String plugin, UUID id, BigDecimal amount);

    EconomyResponse canWithdraw(String plugin, UUID id, String world, BigDecimal amount);

    EconomyResponse canWithdraw(String plugin, UUID id, String world, String currency, BigDecimal amount);

    EconomyResponse canDeposit(String plugin, UUID id, BigDecimal amount);

    EconomyResponse canDeposit(String plugin, UUID id, String world, BigDecimal amount);

    EconomyResponse canDeposit(String plugin, UUID id, String world, String currency, BigDecimal amount);

    boolean createSharedAccount(String plugin, UUID id, String name, UUID owner);

    boolean isAccountOwner(String plugin, UUID id, UUID player);

    boolean setOwner(String plugin, UUID id, UUID owner);

    boolean isAccountMember(String plugin, UUID id, UUID player);

    boolean addAccountMember(String plugin, UUID id, UUID player);

    boolean addAccountMember(String plugin, UUID id, UUID player, AccountPermission... initial);

    boolean removeAccountMember(String plugin, UUID id, UUID player);

    boolean hasAccountPermission(String plugin, UUID id, UUID player, AccountPermission permission);

    boolean updateAccountPermission(String plugin, UUID id, UUID player, AccountPermission permission, boolean value);
}
