// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.event;

/** Something that happened, handed to the listeners in its {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** @param isAsync true for an event fired off the server thread */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** The listeners of this kind of event. */
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
