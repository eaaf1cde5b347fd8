// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one kind of event; every event class keeps one in a static field. */
public final class HandlerList {

    // Every list ever made, so a plugin's or a listener's registrations can be dropped everywhere.
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    // Rebuilt on every change, so firing (from any thread) reads one array without locking.
    private volatile RegisteredListener[] ordered = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        rebuild();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) rebuild();
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener() == listener)) rebuild();
    }

    /** The listeners by priority, LOWEST first; registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        return ordered.clone();
    }

    private void rebuild() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        // List.sort is stable, which keeps registration order within a priority.
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        ordered = sorted.toArray(new RegisteredListener[0]);
    }

    /** Drops the plugin's listeners from every event. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.unregister(plugin);
    }

    /** Drops the listener from every event. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.unregister(listener);
    }
}
