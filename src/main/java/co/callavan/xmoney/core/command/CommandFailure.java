package co.callavan.xmoney.core.command;

import co.callavan.xmoney.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * Ends a command early with a message for whoever ran it. Thrown from a
 * command's code; the command answers with the message.
 */
public final class CommandFailure extends RuntimeException {

    private final transient Message message;
    private final transient TagResolver[] placeholders;

    public CommandFailure(Message message, TagResolver... placeholders) {
        // An answer, not an error: no stack trace is needed.
        super(message.text(), null, false, false);
        this.message = message;
        this.placeholders = placeholders.clone();
    }

    /** Sends the message to {@code sender}. */
    public void send(CommandSender sender) {
        message.send(sender, placeholders);
    }
}
