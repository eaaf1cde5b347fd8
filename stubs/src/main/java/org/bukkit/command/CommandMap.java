// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.command;

import java.util.Map;

/** The server's commands by label. */
public interface CommandMap {

    /**
     * Registers the command under its name, its aliases and {@code prefix:name} / {@code prefix:alias}, all lower
     * case; a label another command already holds stays with that command.
     *
     * @return whether the command got its own name
     */
    boolean register(String fallbackPrefix, Command command);

    /** The live map of labels; removing an entry unregisters that label. */
    Map<String, Command> getKnownCommands();

    /** The command holding that label, or null. */
    Command getCommand(String name);
}
