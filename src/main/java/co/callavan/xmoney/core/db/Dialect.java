package co.callavan.xmoney.core.db;

/** The SQL engine behind a {@link Database}, for the statements that differ between them. */
public enum Dialect {
    SQLITE("INSERT OR IGNORE"),
    /** MySQL and MariaDB. */
    MYSQL("INSERT IGNORE");

    private final String insertIgnore;

    Dialect(String insertIgnore) {
        this.insertIgnore = insertIgnore;
    }

    /** The start of an insert that skips rows whose key is already taken, e.g. {@code INSERT IGNORE}. */
    public String insertIgnore() {
        return insertIgnore;
    }
}
