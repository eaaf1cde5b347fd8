package co.callavan.xmoney.core.command;

import co.callavan.xmoney.core.ErrorMessages;
import co.callavan.xmoney.core.text.Placeholders;

import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** One run of a command: who ran it, the label typed, and the arguments. */
public final class Invocation {

    private final CommandSpec spec;
    private final CommandSender sender;
    private final String label;
    private final String[] args;
    private final ErrorMessages messages;

    public Invocation(CommandSpec spec, CommandSender sender, String label, String[] args, ErrorMessages messages) {
        this.spec = spec;
        this.sender = sender;
        this.label = label;
        this.args = args.clone();
        this.messages = messages;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The label as typed, such as {@code bal} for {@code /balance}; a subcommand keeps its parent's. */
    public String label() {
        return label;
    }

    /** The argument at {@code index}, or null past the end. */
    public String arg(int index) {
        return index >= 0 && index < args.length ? args[index] : null;
    }

    /** The sender as a player, or the players-only failure. */
    public Player player() {
        if (sender instanceof Player player) return player;
        throw new CommandFailure(messages.playersOnly());
    }

    /** Fails with the no-permission message unless the sender has it; blank passes. */
    public void require(String permission) {
        if (CommandSpec.permits(sender, permission)) return;
        throw new CommandFailure(messages.noPermission());
    }

    /** The usage failure, for the caller to throw. */
    public CommandFailure usage() {
        return new CommandFailure(messages.usage(), Placeholders.text("usage", spec.usage()));
    }

    /**
     * The argument at {@code index} as a whole number from {@code min} to {@code max};
     * a missing one fails with the usage.
     */
    public int integer(int index, int min, int max) {
        String value = arg(index);
        if (value == null) throw usage();
        try {
            long number = Long.parseLong(value.trim());
            if (number >= min && number <= max) return (int) number;
        } catch (NumberFormatException e) {
            // Not a number at all: answered below, as one out of range is.
        }
        throw new CommandFailure(messages.notNumber(), Placeholders.text("value", value),
            Placeholders.text("min", min), Placeholders.text("max", max));
    }

    /** The same run for a subcommand: one argument fewer, the same label, the child's usage. */
    public Invocation sub(CommandSpec child) {
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        return new Invocation(child, sender, label, rest, messages);
    }
}
