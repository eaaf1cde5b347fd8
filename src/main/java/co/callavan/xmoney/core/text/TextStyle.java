package co.callavan.xmoney.core.text;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * A style written as MiniMessage opening tags, such as {@code <gray>},
 * {@code <#10AC79>} or {@code <gold><bold>}. Keeps its text so config.yml
 * shows it as written.
 */
public final class TextStyle {

    // Parsed before this marker; the marker's own style is the one the tags give.
    private static final String MARKER = "x";

    private final String text;
    private final Style style;

    private TextStyle(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    /** The style the tags in {@code text} give to what follows them. */
    public static TextStyle parse(String text) {
        Objects.requireNonNull(text, "text");
        Component parsed = MiniMessage.miniMessage().deserialize(text + MARKER);
        return new TextStyle(text, styleOfLast(parsed, Style.empty()));
    }

    /** Walks down to the last piece of text, merging the styles it inherits on the way. */
    private static Style styleOfLast(Component component, Style inherited) {
        Style style = inherited.merge(component.style());
        if (component.children().isEmpty()) return style;
        return styleOfLast(component.children().getLast(), style);
    }

    /** The tags as written. */
    public String text() {
        return text;
    }

    public Style style() {
        return style;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextStyle that && text.equals(that.text);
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
