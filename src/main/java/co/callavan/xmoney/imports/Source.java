package co.callavan.xmoney.imports;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Another economy's balances, read for {@code /xmoney import}. */
public interface Source {

    /** The name shown to players and kept in the history as the import's source. */
    String name();

    /**
     * Reads every balance. Fails with an {@link ImportException} when there is nothing to
     * read or it can't be read at all.
     */
    CompletableFuture<List<Balance>> read();

    /**
     * One account's balance as the other plugin keeps it. The id or the amount is null when
     * that entry couldn't be read, so the importer counts it as skipped.
     */
    record Balance(UUID id, String name, BigDecimal amount) {
    }
}
