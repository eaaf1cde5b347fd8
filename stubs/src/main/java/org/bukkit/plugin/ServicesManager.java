// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

import java.util.Collection;

/** Services that plugins provide to each other, by class. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    void unregisterAll(Plugin plugin);

    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);

    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** Every registration, highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
