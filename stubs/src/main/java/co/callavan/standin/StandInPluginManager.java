// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plugins in load order, event firing and the permission registry. */
final class StandInPluginManager implements PluginManager {

    private final Logger log;
    private final Scheduler scheduler;
    private final StandInServicesManager services;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(Logger log, Scheduler scheduler, StandInServicesManager services) {
        this.log = log;
        this.scheduler = scheduler;
        this.services = services;
    }

    /** Adds a loaded plugin, after those already there. */
    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    /** Enables the plugin; a failure is logged and leaves it disabled. Call on the server thread. */
    void enable(Plugin plugin) {
        log.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            if (plugin instanceof JavaPlugin java) java.setEnabled(true);
            else if (plugin instanceof PlaceholderApiPlugin papi) papi.setEnabled(true);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", e);
            disable(plugin);
        }
    }

    /**
     * Disables the plugin (onDisable), then drops its listeners, services and tasks. Call on the
     * server thread.
     */
    void disable(Plugin plugin) {
        if (plugin.isEnabled()) {
            log.info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                if (plugin instanceof JavaPlugin java) java.setEnabled(false);
                else if (plugin instanceof PlaceholderApiPlugin papi) papi.setEnabled(false);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        HandlerList.unregisterAll(plugin);
        services.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Every plugin, in load order. */
    List<Plugin> plugins() {
        return List.copyOf(plugins);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Like Paper: listeners only from an enabled plugin.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        PluginManager.super.registerEvents(listener, plugin);
    }

    @Override
    public void callEvent(Event event) {
        // Paper's rule: an async event never on the server thread, a sync one only on it.
        if (event.isAsynchronous() && scheduler.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName()
                + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !scheduler.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName()
                + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            try {
                listener.callEvent(event);
            } catch (Throwable e) {
                Plugin plugin = listener.getPlugin();
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + plugin.getName() + " v" + plugin.getPluginMeta().getVersion(), e);
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    @Override
    public void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        // Like Bukkit: a permission is defined once; remove it first to define it again.
        if (permissions.putIfAbsent(key, permission) != null) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }
}
