// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Whoever runs a command: a player or the console. Messages arrive through {@link Audience}. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
