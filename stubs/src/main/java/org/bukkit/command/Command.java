// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.command;

import java.util.List;

/** A command that can be registered in the {@link CommandMap}. */
public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "" : usageMessage;
        this.aliases = aliases == null ? List.of() : List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    /** Runs the command as typed with {@code label}; returns whether it was used correctly. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the argument being typed; none unless a command says otherwise. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }
}
