// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
