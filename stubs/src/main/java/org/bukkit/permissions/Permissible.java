// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.permissions;

/** Something that holds permissions: a player or the console. */
public interface Permissible {

    boolean hasPermission(String name);

    boolean isOp();
}
