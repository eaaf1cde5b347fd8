// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows of, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null if the server never saw one. */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isOp();

    /** The online player, or null when offline. */
    Player getPlayer();
}
