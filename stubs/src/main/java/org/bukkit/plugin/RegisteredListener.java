// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One listener method registered in a {@link org.bukkit.event.HandlerList}. */
public class RegisteredListener {

    private final Listener listener;
    private final Consumer<Event> executor;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Consumer<Event> executor, EventPriority priority, Plugin plugin,
                              boolean ignoreCancelled) {
        this.listener = listener;
        this.executor = executor;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Hands the event to the listener, unless it is cancelled and the listener ignores cancelled events. */
    public void callEvent(Event event) {
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) return;
        executor.accept(event);
    }
}
