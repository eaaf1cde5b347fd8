// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks that belong to no region or entity. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);
}
