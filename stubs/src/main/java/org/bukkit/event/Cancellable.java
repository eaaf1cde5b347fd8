// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.event;

/** An event a listener can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
