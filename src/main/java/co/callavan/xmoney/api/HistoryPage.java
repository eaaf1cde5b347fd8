package co.callavan.xmoney.api;

import java.util.List;

/** One page of history. */
public record HistoryPage(List<HistoryEntry> entries, int page, int pages, long total) {
}
