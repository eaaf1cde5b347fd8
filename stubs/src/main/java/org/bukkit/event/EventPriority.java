// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.event;

/** The order listeners are called in, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
