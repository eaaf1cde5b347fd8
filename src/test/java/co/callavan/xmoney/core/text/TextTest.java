/*
 * Checks three text helpers that commands use: ChatPages, which splits rows into pages with a
 * clickable footer; Durations.format, which writes short durations; and Message rendering of a
 * click placeholder. Rendered components are read back as plain text through PLAIN, and their
 * click commands by walking the component tree.
 */
package co.callavan.xmoney.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.callavan.xmoney.config.XMConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

/** The text rules commands rest on: page footers, durations and click placeholders. */
class TextTest {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @Test
    void footerOffersPreviousAndNextOnlyWhereThosePagesExist() {
        Message footer = XMConfig.DEFAULTS.messages().baltop().footer();
        String[][] expected = {
            {"Page 1 of 3 Next »", "[/top 2]"},
            {"Page 2 of 3 « Previous Next »", "[/top 1, /top 3]"},
            {"Page 3 of 3 « Previous", "[/top 2]"}};
        for (int page = 1; page <= 3; page++) {
            // 21 entries at 10 a page make 3 pages. Only one row is passed, so the result is that
            // row plus the footer, and {page} in the command becomes each neighbouring page
            // number.
            List<Component> lines = ChatPages.lines(ChatPages.of(List.of("row"), 21, page, 10),
                Component::text, footer, "/top {page}");
            assertEquals(2, lines.size());
            assertEquals(expected[page - 1][0], PLAIN.serialize(lines.get(1)));
            assertEquals(expected[page - 1][1], clicks(lines.get(1), new ArrayList<>()).toString());
        }
        // One page (or none at all): the rows alone.
        assertEquals(List.of(Component.text("row")),
            ChatPages.lines(ChatPages.of(List.of("row"), 10, 1, 10), Component::text, footer, "/top {page}"));
        // Zero entries still count as one page, and page 3 at 10 a page starts at entry 20.
        assertEquals(1, ChatPages.pages(0, 10));
        assertEquals(20, ChatPages.offset(3, 10));
    }

    private static List<String> clicks(Component component, List<String> found) {
        // Collects click commands depth first, so they come out in the order they appear; each
        // payload is read as text.
        if (component.clickEvent() != null) found.add(((ClickEvent.Payload.Text) component.clickEvent().payload()).value());
        for (Component child : component.children()) clicks(child, found);
        return found;
    }

    @Test
    void durationsShowTheTwoLargestUnits() {
        // A negative duration shows as 0s. 345,900 s is 4d 0h 5m and shows as 4d: the two units
        // are days and the next one down, hours, and a zero unit is dropped, not replaced by
        // minutes.
        long[] seconds = {-5, 0, 45, 60, 200, 7_200, 7_500, 90_000, 345_900};
        String[] shown = {"0s", "0s", "45s", "1m", "3m 20s", "2h", "2h 5m", "1d 1h", "4d"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(shown[i], Durations.format(Duration.ofSeconds(seconds[i])), seconds[i] + "s");
        }
    }

    @Test
    void aClickCommandRunsWholeAndShowsAsPlainText() {
        Message message = Message.of("<click:run_command:'<command>'><hover:show_text:'<command>'>[Go]</hover></click> <command>");
        // Both kinds of quote and the spaces must reach the click, the hover and the shown text
        // unchanged.
        String quoted = "/pay O'Brien \"5\" confirm";
        Component sent = message.render(Placeholders.click("command", quoted));
        Component button = sent.children().getFirst();
        assertEquals(quoted, ((ClickEvent.Payload.Text) button.clickEvent().payload()).value());
        assertEquals(quoted, PLAIN.serialize((Component) button.hoverEvent().value()));
        assertEquals("[Go] " + quoted, PLAIN.serialize(sent));

        // Tags in a command open nothing: MiniMessage's own, placeholders and theme tags alike.
        String tagged = "/eco history <red>x</red><command><prefix> 2";
        sent = message.render(Placeholders.click("command", tagged), Placeholders.text("x", "X"));
        button = sent.children().getFirst();
        assertEquals(tagged, PLAIN.serialize((Component) button.hoverEvent().value()));
        assertEquals("[Go] " + tagged, PLAIN.serialize(sent));
    }
}
