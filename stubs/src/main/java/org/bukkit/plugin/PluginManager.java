// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** The server's plugins, events and registered permissions. */
public interface PluginManager {

    /**
     * Registers every public {@link EventHandler} method of the listener that takes one {@link Event}, in the
     * {@link HandlerList} returned by that event class's static {@code getHandlerList()}.
     *
     * <p>Done here so a server needs no code of its own for it; a server that checks more (for example that the
     * plugin is enabled) overrides this and calls {@code PluginManager.super.registerEvents(listener, plugin)}.
     *
     * @throws IllegalArgumentException when a handler's event class has no static {@code getHandlerList()}
     */
    default void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            HandlerList list = handlerList(type);
            // The listener's class may be non-public (a nested class, say); its public method still has to be called.
            method.setAccessible(true);
            list.register(new RegisteredListener(listener, event -> {
                // A list can be shared with subclasses, or hold other classes' events: pass on only this kind.
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException unchecked) throw unchecked;
                    if (cause instanceof Error error) throw error;
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<? extends Event> type) {
        try {
            Method getter = type.getMethod("getHandlerList");
            if (!Modifier.isStatic(getter.getModifiers())) {
                throw new NoSuchMethodException("getHandlerList is not static");
            }
            getter.setAccessible(true);
            return (HandlerList) getter.invoke(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Can't listen to " + type.getName()
                    + ": it has no static getHandlerList()", e);
        }
    }

    /** Hands the event to its listeners. */
    void callEvent(Event event);

    boolean isPluginEnabled(String name);

    /** The plugin with that name, or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void addPermission(Permission permission);

    void removePermission(String name);

    /** The registered permission, or null. */
    Permission getPermission(String name);
}
