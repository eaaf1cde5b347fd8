package co.callavan.xmoney.core.text;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * A message written in MiniMessage, parsed when it is sent so the current
 * {@link Theme}'s tags and the caller's placeholders apply.
 */
public final class Message {

    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message of(String text) {
        return new Message(Objects.requireNonNull(text, "text"));
    }

    /** The MiniMessage text, as written in config.yml. */
    public String text() {
        return text;
    }

    /** Sends the message to {@code sender} as a whole line. */
    public void send(CommandSender sender, TagResolver... placeholders) {
        sender.sendMessage(chat(placeholders));
    }

    /** A whole line: in the theme's text style, unless the message says otherwise. */
    public Component chat(TagResolver... placeholders) {
        return Component.text().style(Theme.current().text().style()).append(render(placeholders)).build();
    }

    /** A piece to put inside another message: it takes the style around it. */
    public Component render(TagResolver... placeholders) {
        // The caller's placeholders come first, so they win over a theme tag of the same name.
        return MiniMessage.miniMessage().deserialize(text,
            TagResolver.resolver(TagResolver.resolver(placeholders), Theme.current().tags()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Message that && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
