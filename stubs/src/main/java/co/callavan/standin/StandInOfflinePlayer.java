// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player by id, whether or not online; answers from the server's records each time. */
final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        // The name the server last saw for this id, else the one asked for (null for an unknown id).
        String known = server.knownName(id);
        return known != null ? known : name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.knownName(id) != null;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInOfflinePlayer that && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "OfflinePlayer{" + getName() + ", " + id + "}";
    }
}
