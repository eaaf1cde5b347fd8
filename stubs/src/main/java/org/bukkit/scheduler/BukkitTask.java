// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.scheduler;

/** A task scheduled on the server thread. */
public interface BukkitTask {

    void cancel();
}
