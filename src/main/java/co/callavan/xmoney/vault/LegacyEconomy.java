/*
 * Adapts the xMoney ledger to Vault 1.7's Economy, converting between double amounts and the
 * ledger's long units on every call. Player- and name-keyed calls find accounts through the
 * bridge's existing lookup, which never opens one, while deposits go through payee, which may open
 * the account. Each world-taking overload ignores the world and delegates to its plain form, so
 * every world shares one balance. Withdrawals and deposits funnel into the private withdraw and
 * deposit helpers, which settle invalid, zero and missing-account cases before the bridge moves
 * anything. The ledger's Outcome then becomes an EconomyResponse, and every bank call answers
 * NOT_IMPLEMENTED.
 */
package co.callavan.xmoney.vault;

import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.money.Money;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Vault 1.7's {@link Economy}, with ledger balances presented as {@code double}.
 */
final class LegacyEconomy implements Economy {

    /**
     * Message carried by every response built in noBanks.
     */
    private static final String NO_BANKS = "xMoney doesn't have banks.";

    /**
     * Gives access to the plugin, the bank and the unit conversions that every method here relies
     * on.
     */
    private final VaultBridge bridge;

    LegacyEconomy(VaultBridge bridge) {
        this.bridge = bridge;
    }

    // ------------------------------------------------------------- identity

    @Override
    public boolean isEnabled() {
        // Follows the plugin's own state, so Vault sees the economy as disabled once the plugin
        // is.
        return bridge.plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "xMoney";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // Read from the bank on each call rather than fixed, so it follows the configured
        // currency.
        return bridge.bank.decimals();
    }

    @Override
    public String format(double amount) {
        // NaN and the infinities can't be turned into units, so they are shown as zero.
        if (!Double.isFinite(amount)) {
            return bridge.format(0L);
        }
        // A negative result means the amount is past what can be shown; clamp it.
        long units = bridge.shown(Math.abs(amount));
        if (units < 0) {
            units = Money.MAX_UNITS;
        }
        // The magnitude is converted and the sign put back afterwards: for -2.5 the units of 2.5
        // are found, then negated.
        return bridge.format(amount < 0 ? -units : units);
    }

    @Override
    public String currencyNamePlural() {
        return bridge.bank.format().settings().plural();
    }

    @Override
    public String currencyNameSingular() {
        return bridge.bank.format().settings().singular();
    }

    // ------------------------------------------------------------- accounts

    @Override
    public boolean hasAccount(String player) {
        return bridge.existing(player) != null;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return bridge.existing(player) != null;
    }

    @Override
    public boolean hasAccount(String player, String world) {
        // The world is ignored: one ledger serves every world, so this and the other world
        // overloads delegate to the plain form.
        return hasAccount(player);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String world) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String player) {
        // Blank names and names that already have an account are refused before payee is asked, so
        // true means this call opened the account; payee returning null also gives false.
        if (player == null || player.isBlank() || hasAccount(player)) {
            return false;
        }
        return bridge.payee(player) != null;
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        if (player == null || hasAccount(player)) {
            return false;
        }
        // Returns true once payee has run, after the null and existing-account checks above.
        bridge.payee(player);
        return true;
    }

    @Override
    public boolean createPlayerAccount(String player, String world) {
        return createPlayerAccount(player);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String world) {
        return createPlayerAccount(player);
    }

    // ------------------------------------------------------------- balances

    @Override
    public double getBalance(String player) {
        // existing never opens an account, so asking for a balance leaves the ledger unchanged; a
        // missing account reaches balance as null.
        return Money.toDouble(bridge.balance(bridge.existing(player)));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return Money.toDouble(bridge.balance(bridge.existing(player)));
    }

    @Override
    public double getBalance(String player, String world) {
        return getBalance(player);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(String player, double amount) {
        // Passes the double straight to the bridge, whereas withdraw converts it with outgoing
        // first.
        return bridge.has(bridge.existing(player), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return bridge.has(bridge.existing(player), amount);
    }

    @Override
    public boolean has(String player, String world, double amount) {
        return has(player, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String world, double amount) {
        return has(player, amount);
    }

    // ------------------------------------------------------------ movement

    @Override
    public EconomyResponse withdrawPlayer(String player, double amount) {
        // Withdrawals look the account up without opening one, so an unknown player never gains an
        // account by being charged.
        return withdraw(bridge.existing(player), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdraw(bridge.existing(player), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String player, String world, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String player, double amount) {
        // Deposits convert with incoming; a negative result marks an amount that can't be
        // deposited, which is reported with the existing balance and opens no account.
        long units = bridge.incoming(amount);
        return units < 0 ? invalid(bridge.existing(player))
                : deposit(bridge.payee(player), units);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        long units = bridge.incoming(amount);
        // A null player is refused like a bad amount, so payee is never handed null.
        return units < 0 || player == null ? invalid(bridge.existing(player))
                : deposit(bridge.payee(player), units);
    }

    @Override
    public EconomyResponse depositPlayer(String player, String world, double amount) {
        return depositPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
        return depositPlayer(player, amount);
    }

    /**
     * Checks run in order: bad amount, zero amount, missing account. A zero withdrawal succeeds
     * even with no account, and a missing account only fails once there is something to take.
     */
    private EconomyResponse withdraw(Account account, double amount) {
        long units = bridge.outgoing(amount);
        if (units < 0) {
            return invalid(account);
        }
        if (units == 0) {
            return new EconomyResponse(0.0, Money.toDouble(bridge.balance(account)),
                    EconomyResponse.ResponseType.SUCCESS, "");
        }
        if (account == null) {
            // With no account there is nothing to read, so amount and balance are both reported as
            // 0.0.
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.FAILURE,
                    "Insufficient funds");
        }
        // cause gets null because Vault 1.7 calls carry no plugin name to pass on.
        return response(bridge.withdraw(account, units, bridge.cause(null)));
    }

    private EconomyResponse deposit(Account account, long units) {
        // payee gives null for a name it can't open an account for, which is reported as an
        // invalid amount with no balance.
        if (account == null) {
            return invalid(null);
        }
        if (units == 0) {
            // A zero deposit moves nothing but still reports the balance of the account payee may
            // just have opened.
            return new EconomyResponse(0.0, Money.toDouble(account.balance()),
                    EconomyResponse.ResponseType.SUCCESS, "");
        }
        return response(bridge.deposit(account, units, bridge.cause(null)));
    }

    /**
     * The balance is still reported when the account exists, so callers see where it stands after
     * a refused call.
     */
    private EconomyResponse invalid(Account account) {
        return new EconomyResponse(0.0, Money.toDouble(bridge.balance(account)),
                EconomyResponse.ResponseType.FAILURE, "Not a valid amount");
    }

    /**
     * Copies the moved amount and the resulting balance out of the ledger's Outcome, with the
     * message from VaultBridge.reason.
     */
    private static EconomyResponse response(Outcome outcome) {
        return new EconomyResponse(
                Money.toDouble(outcome.amount()),
                Money.toDouble(outcome.balance()),
                outcome.success()
                        ? EconomyResponse.ResponseType.SUCCESS
                        : EconomyResponse.ResponseType.FAILURE,
                VaultBridge.reason(outcome));
    }

    /**
     * Both figures are zero, as there is no bank to report on.
     */
    private static EconomyResponse noBanks() {
        return new EconomyResponse(0.0, 0.0,
                EconomyResponse.ResponseType.NOT_IMPLEMENTED, NO_BANKS);
    }

    // ---------------------------------------------------------------- banks
    //
    // xMoney has no banks, so all of these answer NOT_IMPLEMENTED.

    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        // An immutable empty list: there are never any banks to name.
        return List.of();
    }
}
