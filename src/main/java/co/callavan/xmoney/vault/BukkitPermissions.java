package co.callavan.xmoney.vault;

import co.callavan.xmoney.XMoney;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The fallback Vault permission provider: answers other plugins' permission checks from the
 * server's own permissions, for servers without a permissions plugin. It knows no groups.
 */
public final class BukkitPermissions extends Permission {

    private final XMoney plugin;

    public BukkitPermissions(XMoney plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "xMoney (server permissions)";
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public boolean hasGroupSupport() {
        return false;
    }

    /** Worlds make no difference: the server's permissions are the same everywhere. */
    @Override
    public boolean playerHas(String world, OfflinePlayer player, String permission) {
        if (player == null || permission == null) return false;
        Player online = player instanceof Player self ? self : player.getPlayer();
        if (online != null) return online.hasPermission(permission);
        // An offline player has no attachments left, only the default a registered permission
        // gives their op status, as the server would answer if they were here.
        org.bukkit.permissions.Permission registered = Bukkit.getPluginManager().getPermission(permission);
        return registered != null ? registered.getDefault().getValue(player.isOp()) : player.isOp();
    }
}
