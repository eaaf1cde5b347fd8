// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

/** How strongly a service provider asks to be chosen, lowest first. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
