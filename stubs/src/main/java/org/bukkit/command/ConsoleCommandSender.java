// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
