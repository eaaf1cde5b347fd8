// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

/** One provider registered for a service class. */
public class RegisteredServiceProvider<T> {

    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
