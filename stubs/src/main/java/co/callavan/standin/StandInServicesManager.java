// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services by class, each class's providers kept highest priority first. */
final class StandInServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new LinkedHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, key -> new ArrayList<>());
        // After every provider of the same or a higher priority, so earlier registrations win ties.
        int at = 0;
        while (at < list.size() && list.get(at).getPriority().compareTo(priority) >= 0) at++;
        // Unlike Bukkit, which fires a ServiceRegisterEvent for the new provider, this stub fires
        // no event.
        list.add(at, new RegisteredServiceProvider<>(provider, priority, plugin));
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        if (list == null) return;
        // No ServiceUnregisterEvent is fired for the removed provider here, unlike Bukkit.
        list.removeIf(registration -> registration.getProvider() == provider);
        if (list.isEmpty()) services.remove(service);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        services.values().forEach(list -> list.removeIf(registration -> registration.getPlugin() == plugin));
        services.values().removeIf(List::isEmpty);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> first = getRegistration(service);
        return first == null ? null : first.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.getFirst();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> copy = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : services.getOrDefault(service, List.of())) {
            copy.add((RegisteredServiceProvider<T>) registration);
        }
        // A mutable list, where Bukkit gives an immutable one.
        return copy;
    }
}
