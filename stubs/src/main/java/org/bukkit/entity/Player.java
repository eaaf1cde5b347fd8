// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends OfflinePlayer, CommandSender {

    /** Runs tasks for this player while they stay online. */
    EntityScheduler getScheduler();
}
