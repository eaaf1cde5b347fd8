package co.callavan.xmoney.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** The placeholders messages are sent with. */
public final class Placeholders {

    private Placeholders() {
    }

    /** {@code <name>} as plain text: never parsed, so a {@code <} in a player's name stays a {@code <}. */
    public static TagResolver text(String name, Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /**
     * {@code <name>} as a command, usable inside {@code <click:run_command:'<name>'>} and
     * {@code <hover:show_text:'<name>'>} as well as in text.
     */
    public static TagResolver click(String name, String command) {
        // Only a pre-process tag is filled in inside another tag's argument. There it lands as
        // the argument's value whole, so a quote in it can't end the argument early. The hover's
        // text and the message itself are parsed, hence the escaped tags: the command can't open
        // tags of its own (a rare '<' in it then reaches a click as '\<').
        return TagResolver.resolver(name, Tag.preProcessParsed(MiniMessage.miniMessage().escapeTags(command, EVERY)));
    }

    /** Knows every tag name, so escaping covers placeholders and theme tags, not only MiniMessage's own. */
    private static final TagResolver EVERY = new TagResolver() {
        @Override
        public Tag resolve(String name, ArgumentQueue arguments, Context context) {
            return null;
        }

        @Override
        public boolean has(String name) {
            return true;
        }
    };

    /** {@code <name>} as a ready-made component. */
    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
