package co.callavan.xmoney.command;

import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.core.player.Profiles;
import co.callavan.xmoney.ledger.Account;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Finds the account a player name belongs to, looking the name up through
 * the profiles when no known account carries it.
 */
public final class Players {

    private final XMoney plugin;
    private final Profiles profiles;

    public Players(final XMoney plugin, final Profiles profiles) {
        this.plugin = plugin;
        this.profiles = profiles;
    }

    /**
     * Finds the account of the named player.
     *
     * @param name the player's name
     * @param create whether a known account that is not a player's should be
     *               skipped in favour of a profile lookup
     * @return the account, or nothing when no such player exists
     */
    public CompletableFuture<Optional<Account>> find(final String name, final boolean create) {
        final Account known = plugin.bank().accounts().named(name);
        // A known player account is returned at once. A non-player account is returned only when
        // create is false.
        if (known != null && (known.player() || !create)) {
            return CompletableFuture.completedFuture(Optional.of(known));
        }
        // Names that fail validation never reach the profile lookup.
        if (!Profiles.validName(name)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Mapping runs on the plugin's async tasks, so account() does not run on whichever thread
        // completed the profile lookup.
        return profiles.byName(name).thenApplyAsync(profile -> profile.flatMap(this::account),
                plugin.tasks()::async);
    }

    /**
     * Maps a resolved profile to an account, opening one with the starting
     * balance for a player who is online or has played here before.
     */
    private Optional<Account> account(final Profiles.Profile profile) {
        final Account existing = plugin.bank().accounts().get(profile.id());
        if (existing != null) {
            // An account found by id may carry another name. The profile's current name goes to
            // the ledger's claim.
            plugin.ledger().claim(existing, profile.name());
            return Optional.of(existing);
        }
        // Players this server has never seen get no account.
        final OfflinePlayer offline = Bukkit.getOfflinePlayer(profile.id());
        if (!offline.isOnline() && !offline.hasPlayedBefore()) {
            return Optional.empty();
        }
        // A new account starts with the bank's starting balance.
        return Optional.of(plugin.ledger().open(profile.id(), profile.name(), plugin.bank().start()));
    }

    /**
     * The cached name of a UUID, without another lookup — {@code null} when
     * none is cached.
     */
    public String cachedName(final UUID id) {
        // Reads only the profile cache and never starts a lookup.
        return profiles.cached(id).map(Profiles.Profile::name).orElse(null);
    }
}
