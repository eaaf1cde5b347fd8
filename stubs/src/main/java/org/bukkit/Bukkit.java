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

/** Static access to the running {@link Server}. */
public final class Bukkit {

    // Volatile: tests start and stop servers from their own threads.
    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or null when none is. */
    public static Server getServer() {
        return server;
    }

    /** Sets the running server; null clears it, so a later server can take its place. */
    public static void setServer(Server server) {
        // Unlike Bukkit, which throws when a server is already set, this stub replaces the server,
        // or clears it when given null.
        Bukkit.server = server;
    }

    private static Server server() {
        Server running = server;
        // With no server set, each forwarding method below throws IllegalStateException here,
        // where Bukkit would fail with a NullPointerException instead.
        if (running == null) throw new IllegalStateException("No server is running");
        return running;
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server().getOfflinePlayerIfCached(name);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server().getOfflinePlayers();
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server().getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server().getAsyncScheduler();
    }

    public static CommandMap getCommandMap() {
        return server().getCommandMap();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static String getName() {
        return server().getName();
    }

    public static String getVersion() {
        return server().getVersion();
    }

    public static boolean getOnlineMode() {
        return server().getOnlineMode();
    }
}
