/*
 * Adapts the xMoney ledger to Vault 2's Economy, taking and returning BigDecimal amounts,
 * converting them to the ledger's long units through the bridge and back with decimal. Every
 * currency-taking overload first asks ours whether the name means xMoney's single currency and
 * refuses with Unknown currency when it doesn't; world-taking overloads ignore the world and
 * delegate. Lookups, checks and withdrawals use existing, which never opens an account, while
 * deposit, set and the recipient side of transfer use payee, which opens one as needed. Ledger
 * Outcomes become responses through response, and refusals go through failure, which still reports
 * the current balance. Shared-account calls all answer false.
 */
package co.callavan.xmoney.vault;

import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.money.Format;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;
import net.milkbowl.vault2.economy.MultiEconomyResponse;

/**
 * Vault 2's {@link Economy}, with exact {@code BigDecimal} balances.
 *
 * <p>xMoney keeps one currency, which answers to its id and to its singular and
 * plural names; a missing or blank currency means it too.
 *
 * <p>xMoney has no shared accounts, so those methods all refuse.
 */
final class UnlockedEconomy implements Economy {

    /**
     * Gives access to the plugin, bank and ledger, and to the unit conversions every method relies
     * on.
     */
    private final VaultBridge bridge;

    UnlockedEconomy(VaultBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Null or blank counts as a match. The id is compared after lower-casing, and the singular and
     * plural names match in any case, so with a plural of dollars both Dollars and DOLLARS are
     * accepted.
     */
    private boolean ours(String currency) {
        if (currency == null || currency.isBlank()) {
            return true;
        }
        String id = currency.toLowerCase(Locale.ROOT);
        XMConfig.CurrencySettings settings = bridge.bank.format().settings();
        return id.equals(Format.currencyId())
                || id.equalsIgnoreCase(settings.singular())
                || id.equalsIgnoreCase(settings.plural());
    }

    /**
     * Every amount and balance handed back to Vault passes through here, converted by the bank.
     */
    private BigDecimal decimal(long units) {
        return bridge.bank.exact(units);
    }

    // ------------------------------------------------------------- identity

    @Override
    public boolean isEnabled() {
        return bridge.plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "xMoney";
    }

    @Override
    public boolean hasSharedAccountSupport() {
        return false;
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return false;
    }

    @Override
    public int fractionalDigits(String plugin) {
        // The plugin argument is ignored; every caller gets the bank's configured number of
        // decimals.
        return bridge.bank.decimals();
    }

    @Override
    public String format(BigDecimal amount) {
        // A null amount is shown as zero instead of failing.
        if (amount == null) {
            return bridge.format(0L);
        }
        // A negative result means the amount is past what can be shown; clamp it.
        long units = bridge.shown(amount.abs());
        if (units < 0) {
            units = Money.MAX_UNITS;
        }
        // The sign comes from signum and goes back on the clamped magnitude, so an amount too
        // large to show, if negative, is shown as minus the maximum.
        return bridge.format(amount.signum() < 0 ? -units : units);
    }

    @Override
    public String format(String plugin, BigDecimal amount) {
        // Plugin and currency are ignored here and in the overloads below, as there is only one
        // currency to show.
        return format(amount);
    }

    @Override
    public String format(BigDecimal amount, String currency) {
        return format(amount);
    }

    @Override
    public String format(String plugin, BigDecimal amount, String currency) {
        return format(amount);
    }

    @Override
    public boolean hasCurrency(String currency) {
        return ours(currency);
    }

    @Override
    public String getDefaultCurrency(String plugin) {
        // Every plugin gets the same id, which is also the only entry in currencies.
        return Format.currencyId();
    }

    @Override
    public String defaultCurrencyNamePlural(String plugin) {
        return bridge.bank.format().settings().plural();
    }

    @Override
    public String defaultCurrencyNameSingular(String plugin) {
        // Both names come from the bank's currency settings, the same names ours accepts.
        return bridge.bank.format().settings().singular();
    }

    @Override
    public Collection<String> currencies() {
        return List.of(Format.currencyId());
    }

    // ------------------------------------------------------------- accounts

    @Override
    public boolean createAccount(UUID id, String name) {
        // Accounts opened without saying otherwise are player accounts, as are those from the
        // world overload below.
        return createAccount(id, name, true);
    }

    @Override
    public boolean createAccount(UUID id, String name, boolean player) {
        // A null id or an id that already has an account is refused, so true means this call
        // opened the account.
        if (id == null || bridge.existing(id) != null) {
            return false;
        }
        bridge.bank.ledger().account(id, name, player);
        return true;
    }

    @Override
    public boolean createAccount(UUID id, String name, String world) {
        return createAccount(id, name, true);
    }

    @Override
    public boolean createAccount(UUID id, String name, String world, boolean player) {
        return createAccount(id, name, player);
    }

    @Override
    public Map<UUID, String> getUUIDNameMap() {
        // A fresh map is built on each call from every account the bank lists, so changes a caller
        // makes to it never reach the ledger.
        Map<UUID, String> map = new HashMap<>();
        for (Account account : bridge.bank.accounts().all()) {
            map.put(account.id(), account.name());
        }
        return map;
    }

    @Override
    public Optional<String> getAccountName(UUID id) {
        Account account = bridge.existing(id);
        // ofNullable keeps a null name from failing, giving empty just as for a missing account.
        return account == null ? Optional.empty() : Optional.ofNullable(account.name());
    }

    @Override
    public boolean hasAccount(UUID id) {
        return bridge.existing(id) != null;
    }

    @Override
    public boolean hasAccount(UUID id, String world) {
        return hasAccount(id);
    }

    @Override
    public boolean renameAccount(UUID id, String name) {
        Account account = bridge.existing(id);
        // A missing account short-circuits to false; otherwise the ledger decides whether the
        // rename took.
        return account != null && bridge.bank.ledger().rename(account, name);
    }

    @Override
    public boolean renameAccount(String plugin, UUID id, String name) {
        return renameAccount(id, name);
    }

    /** Accounts are never deleted. */
    @Override
    public boolean deleteAccount(String plugin, UUID id) {
        return false;
    }

    @Override
    public boolean accountSupportsCurrency(String plugin, UUID id, String currency) {
        // Support depends only on the currency, so plugin, id and world play no part.
        return ours(currency);
    }

    @Override
    public boolean accountSupportsCurrency(String plugin, UUID id, String world,
                                           String currency) {
        return ours(currency);
    }

    // ------------------------------------------------------------- balances

    @Override
    public BigDecimal getBalance(String plugin, UUID id) {
        // existing never opens an account, so a balance query leaves the ledger unchanged.
        return decimal(bridge.balance(bridge.existing(id)));
    }

    @Override
    public BigDecimal getBalance(String plugin, UUID id, String world) {
        return getBalance(plugin, id);
    }

    /** Any currency but xMoney's own holds nothing. */
    @Override
    public BigDecimal getBalance(String plugin, UUID id, String world, String currency) {
        return ours(currency) ? getBalance(plugin, id) : BigDecimal.ZERO;
    }

    @Override
    public boolean has(String plugin, UUID id, BigDecimal amount) {
        return bridge.has(bridge.existing(id), amount);
    }

    @Override
    public boolean has(String plugin, UUID id, String world, BigDecimal amount) {
        return has(plugin, id, amount);
    }

    /** In a currency xMoney doesn't keep, only an amount of zero or less is held. */
    @Override
    public boolean has(String plugin, UUID id, String world, String currency,
                       BigDecimal amount) {
        // A null amount in a foreign currency gives false.
        return ours(currency) ? has(plugin, id, amount) : amount != null && amount.signum() <= 0;
    }

    // ----------------------------------------------------------- movement

    @Override
    public EconomyResponse withdraw(String plugin, UUID id, BigDecimal amount) {
        // The account is looked up before the amount is checked, so even a refused withdrawal
        // reports the current balance.
        Account account = bridge.existing(id);
        long units = bridge.outgoing(amount);
        // A negative from outgoing marks an amount that can't be withdrawn.
        if (units < 0) {
            return failure(account, "Not a valid amount");
        }
        if (units == 0) {
            // Nothing to take: no account is opened.
            return new EconomyResponse(BigDecimal.ZERO, decimal(bridge.balance(account)),
                    EconomyResponse.ResponseType.SUCCESS, "");
        }
        if (account == null) {
            // A missing account holds nothing, so any positive withdrawal from it fails.
            return failure(null, "Insufficient funds");
        }
        // The calling plugin's name goes to cause, where the Vault 1.7 adapter has none to give.
        return response(bridge.withdraw(account, units, bridge.cause(plugin)));
    }

    @Override
    public EconomyResponse withdraw(String plugin, UUID id, String world, BigDecimal amount) {
        return withdraw(plugin, id, amount);
    }

    @Override
    public EconomyResponse withdraw(String plugin, UUID id, String world, String currency,
                                    BigDecimal amount) {
        // Foreign currencies are refused before any amount or account check.
        return ours(currency) ? withdraw(plugin, id, amount) : unknownCurrency(id);
    }

    @Override
    public EconomyResponse deposit(String plugin, UUID id, BigDecimal amount) {
        long units = bridge.incoming(amount);
        // A null id is refused up front, so payee is never asked to open an account for it; the
        // failure only looks up an existing account, so a bad deposit opens nothing.
        if (units < 0 || id == null) {
            return failure(bridge.existing(id), "Not a valid amount");
        }
        // payee runs before the zero check, so a zero deposit still opens the account, unlike a
        // zero withdrawal.
        Account account = bridge.payee(id);
        if (units == 0) {
            return new EconomyResponse(BigDecimal.ZERO, decimal(account.balance()),
                    EconomyResponse.ResponseType.SUCCESS, "");
        }
        return response(bridge.deposit(account, units, bridge.cause(plugin)));
    }

    @Override
    public EconomyResponse deposit(String plugin, UUID id, String world, BigDecimal amount) {
        return deposit(plugin, id, amount);
    }

    @Override
    public EconomyResponse deposit(String plugin, UUID id, String world, String currency,
                                   BigDecimal amount) {
        return ours(currency) ? deposit(plugin, id, amount) : unknownCurrency(id);
    }

    /** Sets the balance outright, opening the account if needed. */
    @Override
    public EconomyResponse set(String plugin, UUID id, BigDecimal amount) {
        // The target balance is converted with incoming, so it follows the same rules as a deposit
        // amount, and zero reaches the ledger like any other value.
        long units = bridge.incoming(amount);
        if (units < 0 || id == null) {
            return failure(bridge.existing(id), "Not a valid amount");
        }
        Account account = bridge.payee(id);
        // bank.await turns the ledger's set result into the Outcome that response reads, given the
        // account it concerns.
        return response(bridge.bank.await(bridge.bank.ledger().set(account, units, bridge.cause(plugin)), account));
    }

    @Override
    public EconomyResponse set(String plugin, UUID id, String world, BigDecimal amount) {
        return set(plugin, id, amount);
    }

    @Override
    public EconomyResponse set(String plugin, UUID id, String world, String currency,
                               BigDecimal amount) {
        return ours(currency) ? set(plugin, id, amount) : unknownCurrency(id);
    }

    /**
     * Moves funds from the sender to the recipient, opening the recipient's
     * account if needed.
     */
    @Override
    public MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient,
                                         BigDecimal amount) {
        // Unlike withdraw, a zero amount fails here, as does a null recipient; all checks run
        // before payee, so a refused transfer opens no account.
        long units = bridge.outgoing(amount);
        Account from = bridge.existing(sender);
        if (units <= 0 || recipient == null) {
            return new MultiEconomyResponse(BigDecimal.ZERO,
                    EconomyResponse.ResponseType.FAILURE, "Not a valid amount");
        }
        // A missing sender has nothing to send.
        if (from == null) {
            return new MultiEconomyResponse(BigDecimal.ZERO,
                    EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        }
        Account to = bridge.payee(recipient);
        // The ledger moves the units from one account to the other in a single call, and await is
        // given the sender's account.
        Outcome outcome = bridge.bank.await(bridge.bank.ledger().transfer(from, to,
                units, bridge.cause(plugin)), from);

        MultiEconomyResponse response = new MultiEconomyResponse(
                decimal(outcome.amount()),
                outcome.success()
                        ? EconomyResponse.ResponseType.SUCCESS
                        : EconomyResponse.ResponseType.FAILURE,
                VaultBridge.reason(outcome));
        // Balances are read from both accounts after await returns and keyed by the UUIDs the
        // caller passed.
        response.addBalance(sender, decimal(from.balance()));
        response.addBalance(recipient, decimal(to.balance()));
        return response;
    }

    @Override
    public MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient,
                                         String world, BigDecimal amount) {
        return transfer(plugin, sender, recipient, amount);
    }

    @Override
    public MultiEconomyResponse transfer(String plugin, UUID sender, UUID recipient,
                                         String world, String currency, BigDecimal amount) {
        // A foreign currency is refused before either account is looked up, and no balances are
        // attached.
        return ours(currency)
                ? transfer(plugin, sender, recipient, amount)
                : new MultiEconomyResponse(BigDecimal.ZERO,
                        EconomyResponse.ResponseType.FAILURE, "Unknown currency");
    }

    /** Checks the balance covers the amount, without taking anything. */
    @Override
    public EconomyResponse canWithdraw(String plugin, UUID id, BigDecimal amount) {
        Account account = bridge.existing(id);
        long units = bridge.outgoing(amount);
        if (units < 0) {
            return failure(account, "Not a valid amount");
        }
        // Only compares, nothing is taken: a balance of 500 units against 600 fails, reporting
        // zero moved and the 500 balance.
        boolean covered = bridge.balance(account) >= units;
        return new EconomyResponse(
                covered ? decimal(units) : BigDecimal.ZERO,
                decimal(bridge.balance(account)),
                covered
                        ? EconomyResponse.ResponseType.SUCCESS
                        : EconomyResponse.ResponseType.FAILURE,
                covered ? "" : "Insufficient funds");
    }

    @Override
    public EconomyResponse canWithdraw(String plugin, UUID id, String world, BigDecimal amount) {
        return canWithdraw(plugin, id, amount);
    }

    @Override
    public EconomyResponse canWithdraw(String plugin, UUID id, String world, String currency,
                                       BigDecimal amount) {
        return ours(currency) ? canWithdraw(plugin, id, amount) : unknownCurrency(id);
    }

    /** Checks the deposit keeps the balance within the bank's maximum. */
    @Override
    public EconomyResponse canDeposit(String plugin, UUID id, BigDecimal amount) {
        Account account = bridge.existing(id);
        long units = bridge.incoming(amount);
        if (units < 0) {
            return failure(account, "Not a valid amount");
        }
        // Fits while balance plus deposit stays at or under the bank's maximum: with a maximum of
        // 1000 and a balance of 900, depositing 150 gives 1050 and fails, while 100 passes.
        boolean fits = bridge.balance(account) + units <= bridge.bank.max();
        return new EconomyResponse(
                fits ? decimal(units) : BigDecimal.ZERO,
                decimal(bridge.balance(account)),
                fits
                        ? EconomyResponse.ResponseType.SUCCESS
                        : EconomyResponse.ResponseType.FAILURE,
                fits ? "" : "That would take the balance over the most it can hold");
    }

    @Override
    public EconomyResponse canDeposit(String plugin, UUID id, String world, BigDecimal amount) {
        return canDeposit(plugin, id, amount);
    }

    @Override
    public EconomyResponse canDeposit(String plugin, UUID id, String world, String currency,
                                      BigDecimal amount) {
        return ours(currency) ? canDeposit(plugin, id, amount) : unknownCurrency(id);
    }

    /**
     * Every refusal reports zero moved alongside the balance the bridge gives for the account,
     * even when it is missing.
     */
    private EconomyResponse failure(Account account, String reason) {
        return new EconomyResponse(BigDecimal.ZERO, decimal(bridge.balance(account)),
                EconomyResponse.ResponseType.FAILURE, reason);
    }

    private EconomyResponse unknownCurrency(UUID id) {
        // Looks the account up only to report its balance alongside the refusal.
        return failure(bridge.existing(id), "Unknown currency");
    }

    private EconomyResponse response(Outcome outcome) {
        // Maps the ledger Outcome field by field, with the message from VaultBridge.reason.
        return new EconomyResponse(
                decimal(outcome.amount()),
                decimal(outcome.balance()),
                outcome.success()
                        ? EconomyResponse.ResponseType.SUCCESS
                        : EconomyResponse.ResponseType.FAILURE,
                VaultBridge.reason(outcome));
    }

    // --------------------------------------------------------------- shared

    @Override
    public boolean createSharedAccount(String plugin, UUID id, String name, UUID owner) {
        // There are no shared accounts, so this and every call below refuses without looking at
        // its arguments.
        return false;
    }

    @Override
    public boolean isAccountOwner(String plugin, UUID id, UUID player) {
        return false;
    }

    @Override
    public boolean setOwner(String plugin, UUID id, UUID owner) {
        return false;
    }

    @Override
    public boolean isAccountMember(String plugin, UUID id, UUID player) {
        return false;
    }

    @Override
    public boolean addAccountMember(String plugin, UUID id, UUID player) {
        return false;
    }

    @Override
    public boolean addAccountMember(String plugin, UUID id, UUID player,
                                    AccountPermission... initial) {
        return false;
    }

    @Override
    public boolean removeAccountMember(String plugin, UUID id, UUID player) {
        return false;
    }

    @Override
    public boolean hasAccountPermission(String plugin, UUID id, UUID player,
                                        AccountPermission permission) {
        return false;
    }

    @Override
    public boolean updateAccountPermission(String plugin, UUID id, UUID player,
                                           AccountPermission permission, boolean value) {
        return false;
    }

}
