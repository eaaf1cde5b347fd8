package co.callavan.xmoney.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Modifying;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Long lists shown a page at a time, with a footer to move between pages. */
public final class ChatPages {

    /** Keeps what the tag encloses. */
    private static final Tag KEEP = Tag.inserting(Component.empty());
    /** Drops what the tag encloses: every component inside becomes empty. */
    private static final Tag DROP = (Modifying) (current, depth) -> Component.empty();

    private ChatPages() {
    }

    /**
     * One page of rows.
     *
     * @param rows  the rows on this page
     * @param total rows on all pages
     * @param page  this page's number, from 1
     * @param pages how many pages there are, at least 1
     */
    public record Page<T>(List<T> rows, long total, int page, int pages) {
    }

    /** How many pages {@code total} rows fill; at least 1, so nothing at all is page 1 of 1. */
    public static int pages(long total, int perPage) {
        int size = Math.max(1, perPage);
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, (total + size - 1) / size));
    }

    /** How many rows come before {@code page}. */
    public static long offset(int page, int perPage) {
        return (long) (Math.max(1, page) - 1) * perPage;
    }

    public static <T> Page<T> of(List<T> rows, long total, int page, int perPage) {
        return new Page<>(rows, total, page, pages(total, perPage));
    }

    /**
     * A line a row, then the footer when there is more than one page. The footer
     * has {@code <page>}, {@code <pages>}, {@code <previous>} and {@code <next>}
     * ({@code command} with {@code {page}} filled in), and
     * {@code <has_previous>…</has_previous>}, {@code <has_next>…</has_next>}, which
     * keep what they enclose only where that page exists.
     */
    public static <T> List<Component> lines(Page<T> page, Function<T, Component> row, Message footer,
                                            String command) {
        List<Component> lines = new ArrayList<>();
        for (T each : page.rows()) lines.add(row.apply(each));
        if (page.pages() <= 1) return lines;

        int number = page.page();
        lines.add(footer.chat(
            Placeholders.text("page", number),
            Placeholders.text("pages", page.pages()),
            Placeholders.click("previous", command.replace("{page}", String.valueOf(Math.max(1, number - 1)))),
            Placeholders.click("next", command.replace("{page}", String.valueOf(Math.min(page.pages(), number + 1)))),
            TagResolver.resolver("has_previous", number > 1 ? KEEP : DROP),
            TagResolver.resolver("has_next", number < page.pages() ? KEEP : DROP)));
        return lines;
    }
}
