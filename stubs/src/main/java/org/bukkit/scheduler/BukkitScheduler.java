// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread. */
public interface BukkitScheduler {

    /** Runs the task on the server thread, soon. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
