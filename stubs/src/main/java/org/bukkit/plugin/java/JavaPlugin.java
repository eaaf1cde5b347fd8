// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin's main class. The server makes it with {@link #create}, turns it on and off with {@link #setEnabled},
 * and drops it with {@link #forget}.
 */
public abstract class JavaPlugin implements Plugin {

    /** What the server hands the plugin it is making. */
    private record Loading(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
    }

    // Set by create() around the constructor call, so the no-arg constructor finds its server and description.
    private static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();
    // Each plugin's class loader, for getProvidingPlugin.
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    // Read from any thread (economy calls ask isEnabled), set by the server thread.
    private volatile boolean enabled;

    protected JavaPlugin() {
        Loading loading = LOADING.get();
        if (loading == null) throw new IllegalStateException("A plugin is made by the server (JavaPlugin.create)");
        server = loading.server();
        description = loading.description();
        dataFolder = loading.dataFolder();
        logger = loading.logger();
    }

    /**
     * The server's side: makes the plugin {@code main} through its no-arg constructor and maps {@code main}'s class
     * loader to it for {@link #getProvidingPlugin}.
     *
     * @param dataFolder plugins/&lt;name&gt;
     * @param logger     the plugin's logger, named after it
     * @throws IllegalArgumentException     when {@code main} is not a JavaPlugin
     * @throws ReflectiveOperationException when it can't be made; a constructor's own failure is the cause of an
     *                                      {@link java.lang.reflect.InvocationTargetException}
     */
    public static JavaPlugin create(Class<?> main, Server server, PluginDescriptionFile description, File dataFolder,
                                    Logger logger) throws ReflectiveOperationException {
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException(main.getName() + " does not extend JavaPlugin");
        }
        Constructor<? extends JavaPlugin> constructor = main.asSubclass(JavaPlugin.class).getDeclaredConstructor();
        constructor.setAccessible(true);
        JavaPlugin plugin;
        LOADING.set(new Loading(server, description, dataFolder, logger));
        try {
            plugin = constructor.newInstance();
        } finally {
            LOADING.remove();
        }
        // The first plugin made from a class loader keeps it.
        if (main.getClassLoader() != null) BY_LOADER.putIfAbsent(main.getClassLoader(), plugin);
        return plugin;
    }

    /** The server's side: forgets the plugin's class loader, once the plugin is disabled for good. */
    public static void forget(JavaPlugin plugin) {
        BY_LOADER.values().removeIf(known -> known == plugin);
    }

    /**
     * The plugin whose class loader defined the class.
     *
     * @throws IllegalArgumentException when no plugin's class loader did
     */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        ClassLoader loader = type.getClassLoader();
        JavaPlugin plugin = loader == null ? null : BY_LOADER.get(loader);
        if (plugin == null) throw new IllegalArgumentException(type.getName() + " is not from a plugin");
        return plugin;
    }

    /**
     * The server's side: marks the plugin enabled and runs {@link #onEnable}, or marks it disabled and runs
     * {@link #onDisable}; nothing when it already is so. A failure in either is thrown on to the server.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** Called once after the plugin is made, before any plugin is enabled. */
    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return description;
    }
}
