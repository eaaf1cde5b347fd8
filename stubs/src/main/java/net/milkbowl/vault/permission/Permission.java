// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A permission provider other plugins ask through Vault. */
public abstract class Permission {

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasGroupSupport();

    /** Whether the player holds the permission; a null world means any. */
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public boolean has(Player player, String permission) {
        return playerHas(null, player, permission);
    }
}
