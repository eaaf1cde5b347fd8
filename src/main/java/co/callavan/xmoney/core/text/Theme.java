package co.callavan.xmoney.core.text;

import java.util.Objects;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The look every {@link Message} shares: the tags {@code <prefix>},
 * {@code <highlight>}, {@code <success>} and {@code <error>}, and the style of
 * plain text in a line.
 *
 * @param prefix    MiniMessage put where a message says {@code <prefix>}
 * @param text      the style of a whole line
 * @param highlight the style of {@code <highlight>}
 * @param success   the style of {@code <success>}
 * @param error     the style of {@code <error>}
 */
public record Theme(String prefix, TextStyle text, TextStyle highlight, TextStyle success, TextStyle error) {

    // Until the plugin sets its config's theme, messages still read well.
    private static volatile Theme current = new Theme("", TextStyle.parse("<gray>"),
        TextStyle.parse("<white>"), TextStyle.parse("<green>"), TextStyle.parse("<red>"));

    /** Makes {@code theme} the one messages use from now on. */
    public static void use(Theme theme) {
        current = Objects.requireNonNull(theme, "theme");
    }

    public static Theme current() {
        return current;
    }

    /** The theme's tags, for parsing a message. */
    public TagResolver tags() {
        return TagResolver.resolver(
            // Self-closing, so what follows the prefix isn't put inside it.
            TagResolver.resolver("prefix", Tag.selfClosingInserting(MiniMessage.miniMessage().deserialize(prefix))),
            TagResolver.resolver("highlight", styling(highlight)),
            TagResolver.resolver("success", styling(success)),
            TagResolver.resolver("error", styling(error)));
    }

    private static Tag styling(TextStyle style) {
        return Tag.styling(builder -> builder.merge(style.style()));
    }
}
