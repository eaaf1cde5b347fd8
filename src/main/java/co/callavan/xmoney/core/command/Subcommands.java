package co.callavan.xmoney.core.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A command made of subcommands, as {@code /eco give|take|...}: the first argument picks one. */
public final class Subcommands {

    private Subcommands() {
    }

    /** The names for a usage line: {@code <give|take|set|reset|history>}. */
    public static String names(List<CommandSpec> subcommands) {
        return subcommands.stream().map(CommandSpec::name).collect(Collectors.joining("|", "<", ">"));
    }

    /**
     * Completes the first argument with the subcommands the sender may use, and later
     * ones with the chosen subcommand's own completions.
     */
    public static CommandSpec.Completer completer(List<CommandSpec> subcommands) {
        return (sender, args) -> {
            if (args.length == 0) return List.of();
            if (args.length == 1) {
                List<String> names = new ArrayList<>();
                for (CommandSpec sub : subcommands) {
                    if (sub.allows(sender)) names.add(sub.name());
                }
                return Completions.matching(args[0], names);
            }
            CommandSpec sub = find(subcommands, args[0]);
            // complete() itself answers nothing without the subcommand's permission.
            return sub == null ? List.of() : sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        };
    }

    /**
     * Runs the subcommand the first argument names (case ignored) on the remaining
     * arguments, once its permission is checked; none or an unknown one answers with
     * the parent's usage.
     */
    public static CommandSpec.Executor executor(List<CommandSpec> subcommands) {
        return invocation -> {
            String name = invocation.arg(0);
            CommandSpec sub = name == null ? null : find(subcommands, name);
            if (sub == null) throw invocation.usage();
            invocation.require(sub.permission());
            sub.run(invocation.sub(sub));
        };
    }

    private static CommandSpec find(List<CommandSpec> subcommands, String name) {
        for (CommandSpec sub : subcommands) {
            if (sub.name().equalsIgnoreCase(name)) return sub;
        }
        return null;
    }
}
