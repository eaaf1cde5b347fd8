package co.callavan.xmoney.core.command;

import co.callavan.xmoney.core.ErrorMessages;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

/**
 * A command or a subcommand: its name, aliases, permission, usage, and the
 * code that completes and runs it.
 */
public final class CommandSpec {

    /** Suggests the next argument. */
    public interface Completer {
        List<String> complete(CommandSender sender, String[] args);
    }

    /** Runs the command; a thrown {@link CommandFailure} is the answer. */
    public interface Executor {
        void run(Invocation invocation);
    }

    private final String name;
    private final List<String> aliases;
    private String description = "";
    private String usage;
    private String permission = "";
    private Completer completer = (sender, args) -> List.of();
    private Executor executor = invocation -> {
    };

    private CommandSpec(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = "/" + name;
    }

    /** A command, with the aliases and permission config.yml gives it. */
    public static CommandSpec named(String name, Toggle toggle) {
        return new CommandSpec(name, toggle.aliases()).permission(toggle.permission());
    }

    /** A subcommand. */
    public static CommandSpec named(String name) {
        return new CommandSpec(name, List.of());
    }

    public CommandSpec description(String description) {
        this.description = description;
        return this;
    }

    public CommandSpec usage(String usage) {
        this.usage = usage;
        return this;
    }

    /** The permission it needs; blank (or null, from a config) lets everyone use it. */
    public CommandSpec permission(String permission) {
        this.permission = permission == null ? "" : permission;
        return this;
    }

    public CommandSpec completes(Completer completer) {
        this.completer = completer;
        return this;
    }

    public CommandSpec executes(Executor executor) {
        this.executor = executor;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String description() {
        return description;
    }

    public String usage() {
        return usage;
    }

    public String permission() {
        return permission;
    }

    /** Whether {@code sender} may use it: a blank permission lets everyone. */
    boolean allows(CommandSender sender) {
        return permits(sender, permission);
    }

    /** Whether {@code sender} has {@code permission}; a blank (or null) one lets everyone. */
    static boolean permits(CommandSender sender, String permission) {
        return permission == null || permission.isBlank() || sender.hasPermission(permission);
    }

    /** Runs the code alone, for a parent command that has checked the permission. */
    void run(Invocation invocation) {
        executor.run(invocation);
    }

    /**
     * Runs the command for {@code sender}. A {@link CommandFailure} is answered with
     * its message; anything else is logged and answered with {@code messages.failed()}.
     */
    public void execute(CommandSender sender, String label, String[] args, ErrorMessages messages, Logger logger) {
        try {
            if (!allows(sender)) throw new CommandFailure(messages.noPermission());
            executor.run(new Invocation(this, sender, label, args, messages));
        } catch (CommandFailure failure) {
            failure.send(sender);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Command /" + label + " failed for " + sender.getName(), e);
            messages.failed().send(sender);
        }
    }

    /** Suggestions for the last argument; nothing without the permission. */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!allows(sender)) return List.of();
        List<String> options = completer.complete(sender, args);
        return options == null ? List.of() : options;
    }
}
