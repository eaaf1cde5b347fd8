package co.callavan.xmoney.command;

import co.callavan.xmoney.XMoney;
import co.callavan.xmoney.config.XMConfig;
import co.callavan.xmoney.core.command.CommandFailure;
import co.callavan.xmoney.core.command.Invocation;
import co.callavan.xmoney.core.text.Placeholders;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Small helpers shared by the command implementations. */
final class Replies {

    private Replies() {
    }

    /**
     * Parses an amount from the command arguments.
     *
     * @throws CommandFailure when the argument is missing or unreadable
     */
    static long amount(final XMoney money, final Invocation invocation, final int index) {
        final String raw = invocation.arg(index);
        if (raw == null) {
            // A missing amount shows the usage line, not the invalid-amount message.
            throw invocation.usage();
        }
        final XMConfig.AmountMessages messages = money.config().messages().amount();
        try {
            // The bank's format turns the text into whole units, throwing IllegalArgumentException
            // when the text breaks a rule.
            return money.bank().format().parse(raw);
        } catch (final IllegalArgumentException failure) {
            // The parser's message says which rule the amount broke.
            throw switch (failure.getMessage()) {
                case "too many decimals" -> new CommandFailure(messages.tooPrecise(),
                        Placeholders.text("decimals", money.bank().decimals()));
                case "too large" -> new CommandFailure(messages.tooLarge());
                default -> new CommandFailure(messages.invalid(), Placeholders.text("amount", raw));
            };
        }
    }

    /** The name of whoever ran the command, or "Console" for anything but a player. */
    static String source(final CommandSender sender) {
        // Anything that is not a player, such as the console, is shown as "Console".
        return sender instanceof Player player ? player.getName() : "Console";
    }

    /**
     * Runs the reply for the sender once the future completes.
     *
     * <p>A failure is logged and reported to the sender instead.</p>
     */
    static <T> void later(final XMoney money, final CommandSender sender, final CompletableFuture<T> future,
                          final Consumer<T> reply) {
        // Both outcomes are handed to the sender's task, so the reply runs where the sender can be
        // messaged. On failure the stack trace is logged and the sender gets a generic error; the
        // reply never runs.
        future.whenComplete((result, failure) -> money.tasks().sender(sender, () -> {
            if (failure != null) {
                money.getLogger().log(Level.SEVERE, "A command failed", failure);
                money.config().messages().error().failed().send(sender);
                return;
            }
            reply.accept(result);
        }));
    }

    /** A single named value to drop into a message. */
    static TagResolver text(final String name, final Object value) {
        return Placeholders.text(name, value);
    }
}
