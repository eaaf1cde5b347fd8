package co.callavan.xmoney.core.db;

/**
 * The database can't be opened or brought up to date. The message says what went wrong and what to fix, so it can be
 * shown to the server owner as it is.
 */
public final class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
