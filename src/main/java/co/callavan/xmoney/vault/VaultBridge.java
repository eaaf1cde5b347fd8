package co.callavan.xmoney.vault;

import co.callavan.xmoney.Bank;
import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.ledger.Account;
import co.callavan.xmoney.ledger.Cause;
import co.callavan.xmoney.ledger.Outcome;
import co.callavan.xmoney.money.Money;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Shared by both Vault economies: converts {@link Double} and {@link BigDecimal} amounts into {@link Money}
 * units, resolves players and names to {@link Account}s, and runs ledger changes to completion.
 */
final class VaultBridge {

    final XMoney plugin;
    final Bank bank;

    private final ClassLoader loader;

    VaultBridge(XMoney plugin) {
        this.plugin = plugin;
        bank = plugin.bank();
        loader = VaultBridge.class.getClassLoader();
    }

    /** A blank {@code source} is traced to the calling plugin instead. */
    Cause cause(String source) {
        // A null or blank source falls back to a plugin name found through this class's loader,
        // with "Vault" passed as the default.
        String named = source == null || source.isBlank() ? Callers.plugin(loader, "Vault") : source;
        return new Cause(TransactionKind.PLUGIN, named, "");
    }

    /** Look-ups that never create an account. */
    Account existing(OfflinePlayer who) {
        // A null player never matches, and nothing is created for an unknown one.
        return who == null ? null : bank.accounts().get(who.getUniqueId());
    }

    Account existing(UUID id) {
        return id == null ? null : bank.accounts().get(id);
    }

    /** A name is matched against known accounts first, then against the server's cached players. */
    Account existing(String name) {
        // A blank name never matches any account.
        if (name == null || name.isBlank()) return null;
        Account kept = bank.accounts().named(name);
        if (kept != null) return kept;
        // Paper's cached lookup returns null for a name the server hasn't seen, so no profile is
        // fetched here.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : bank.accounts().get(cached.getUniqueId());
    }

    /** Where a write lands; creates the account when there is none yet. */
    Account payee(UUID id) {
        Account kept = bank.accounts().get(id);
        if (kept != null) return kept;
        Player online = Bukkit.getPlayer(id);
        // The online name is preferred, and the plugin's cached name is used only when the player
        // is offline.
        String name = online != null ? online.getName() : plugin.players().cachedName(id);
        // The last argument is false only for version-2 UUIDs.
        return bank.ledger().account(id, name, id.version() != 2);
    }

    Account payee(OfflinePlayer who) {
        return who == null ? null : payee(who.getUniqueId());
    }

    /**
     * A write against a name: a known account or cached player is used, otherwise a named account is created
     * unless the name is ambiguous.
     */
    Account payee(String name) {
        if (name == null || name.isBlank()) return null;
        Account kept = bank.accounts().named(name);
        if (kept != null) return kept;
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // A cached player is routed through its UUID, so the write lands on the UUID account
        // rather than a name-only one.
        if (cached != null) return payee(cached.getUniqueId());
        // An ambiguous name returns null, so the write goes nowhere instead of guessing between
        // accounts.
        if (bank.accounts().ambiguous(name)) return null;
        return bank.ledger().named(name);
    }

    /* ---- amounts ------------------------------------------------------------------------------------ */

    long balance(Account account) {
        // A missing account reads as zero, so it never "has" a positive amount.
        return account == null ? 0 : account.balance();
    }

    boolean has(Account account, double amount) {
        // NaN fails every comparison, so it is rejected before the sign check.
        if (Double.isNaN(amount)) return false;
        // Zero or negative amounts are always covered, even for a null account.
        if (amount <= 0) return true;
        long units = Money.outgoing(amount);
        // A negative conversion result answers false instead of being compared with the balance.
        return units >= 0 && balance(account) >= units;
    }

    boolean has(Account account, BigDecimal amount) {
        if (amount == null) return false;
        // A zero or negative amount is always covered, matching the double overload.
        if (amount.signum() <= 0) return true;
        long units = Money.outgoing(amount);
        return units >= 0 && balance(account) >= units;
    }

    long incoming(double amount) {
        return Money.incoming(amount);
    }

    long incoming(BigDecimal amount) {
        return Money.incoming(amount);
    }

    long outgoing(double amount) {
        return Money.outgoing(amount);
    }

    long outgoing(BigDecimal amount) {
        return Money.outgoing(amount);
    }

    /** A balance shown exactly as this economy's fraction digits have it. */
    long shown(double amount) {
        // Rounds to bank.decimals() fraction digits.
        return Money.units(amount, bank.decimals());
    }

    long shown(BigDecimal amount) {
        return Money.units(amount, bank.decimals());
    }

    /* ---- ledger changes ----------------------------------------------------------------------------- */

    /** Waits for the ledger change to finish before answering. */
    Outcome withdraw(Account account, long units, Cause cause) {
        // Vault callers expect a finished result, so this blocks until the ledger change
        // completes.
        return bank.await(bank.ledger().withdraw(account, units, cause), account);
    }

    Outcome deposit(Account account, long units, Cause cause) {
        return bank.await(bank.ledger().deposit(account, units, cause), account);
    }

    /* ---- shared strings ------------------------------------------------------------------------------ */

    String format(long units) {
        return bank.format(units);
    }

    static String reason(Outcome out) {
        // The switch covers every status, and SUCCESS maps to an empty reason.
        return switch (out.status()) {
            case INSUFFICIENT_FUNDS -> "Insufficient funds";
            case BALANCE_LIMIT -> "That would take the balance over the most it can hold";
            case INVALID_AMOUNT -> "Not a valid amount";
            case SAME_ACCOUNT -> "Can't transfer to the same account";
            case CANCELLED -> "Cancelled by another plugin";
            case UNAVAILABLE -> "The economy's database didn't answer in time";
            case SUCCESS -> "";
        };
    }
}
