// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks for one entity, such as a player, while it exists. */
public interface EntityScheduler {

    /**
     * Runs {@code task} after {@code delayTicks}, or {@code retired} if the entity is gone by then.
     *
     * @return false when the entity is already gone: nothing will run
     */
    boolean execute(Plugin plugin, Runnable task, Runnable retired, long delayTicks);
}
