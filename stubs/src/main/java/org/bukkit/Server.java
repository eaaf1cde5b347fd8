// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, as plugins see it; {@link Bukkit} hands calls on to it. */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);

    /** The online player with exactly that name (case ignored), or null. */
    Player getPlayerExact(String name);

    /** Never null: an unknown name gives a player who has never played. */
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** A player the server already knows by that name, or null; never a lookup. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    /** Every player who has played here. */
    OfflinePlayer[] getOfflinePlayers();

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    String getName();

    String getVersion();

    boolean getOnlineMode();
}
