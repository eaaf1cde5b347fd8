package co.callavan.xmoney.core.player;

import co.callavan.xmoney.core.Tasks;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Turns player names into ids: online players at once, anyone else through the
 * server's own lookup off the server thread. Names learned on the way are kept for
 * {@link #cached(UUID)}.
 */
public final class Profiles {

    /** Minecraft names: 3 to 16 letters, digits and underscores. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final Tasks tasks;
    // Filled from any thread that finishes a lookup.
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    public Profiles(Tasks tasks) {
        this.tasks = tasks;
    }

    /** Whether a name could belong to a Minecraft player. */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * The profile a name belongs to. An online player answers at once; otherwise the
     * server's lookup, which may ask Mojang, runs on an async task.
     */
    public CompletableFuture<Optional<Profile>> byName(String name) {
        // The server's lookup refuses names no player can have, so they are never passed on.
        if (!validName(name)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(learn(online.getUniqueId(), online.getName())));
        }
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            // A player the server has no name for keeps the name as typed.
            String known = offline.getName();
            return Optional.of(learn(offline.getUniqueId(), known != null ? known : name));
        }, tasks::async);
    }

    /** The name known for an id, from earlier lookups or the server's cache; never a lookup. */
    public Optional<Profile> cached(UUID id) {
        if (id == null) return Optional.empty();
        String name = names.get(id);
        if (name == null) {
            // Getting an offline player by id only reads what the server already has.
            name = Bukkit.getOfflinePlayer(id).getName();
        }
        return name == null ? Optional.empty() : Optional.of(new Profile(id, name));
    }

    private Profile learn(UUID id, String name) {
        names.put(id, name);
        return new Profile(id, name);
    }

    /** A player's id and name. */
    public record Profile(UUID id, String name) {
    }
}
