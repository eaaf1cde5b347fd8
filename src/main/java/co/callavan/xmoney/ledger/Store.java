package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionKind;
import co.callavan.xmoney.core.db.Database;
import co.callavan.xmoney.core.db.DatabaseException;
import co.callavan.xmoney.core.db.StorageSettings;
import co.callavan.xmoney.money.Format;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The persistent tier of the ledger: plain SQL over the tables {@link Schema} owns. Nothing here is cached; every method
 * goes to the database.
 */
public final class Store {

    /** The database file inside the plugin folder. */
    public static final String FILE = "money.db";

    private final Database database;

    private Store(Database database) {
        this.database = database;
    }

    /**
     * Opens the configured database (with {@link #FILE} inside {@code root} as the file location) and migrates it to the
     * current schema.
     *
     * @throws DatabaseException the database cannot be opened or migrated
     */
    public static Store open(StorageSettings settings, Path root) throws DatabaseException {
        // The schema is migrated before the store is built, so every Store handed out works on
        // current tables; a failed migration throws and no Store is returned.
        Database owned = Database.open(settings, root.resolve(FILE));
        owned.migrate(Schema.STEPS);
        return new Store(owned);
    }

    /**
     * A database for the writer. On MySQL this opens a separate connection whose connect and socket timeouts are three
     * seconds, appended to the configured connection properties; any other engine returns {@code fallback}.
     */
    public static Database forWriter(StorageSettings settings, Path root, Database fallback) throws DatabaseException {
        if (settings.type() != StorageSettings.Type.MYSQL) {
            return fallback;
        }
        StorageSettings.MySql mysql = settings.mysql();
        // Connector timeouts are in milliseconds, so 3000 is three seconds each for connecting and
        // for a stalled read.
        String timeouts = "connectTimeout=3000&socketTimeout=3000";
        // The timeouts are joined after any configured properties, e.g. "useSSL=false" becomes
        // "useSSL=false&connectTimeout=3000&socketTimeout=3000"; blank properties give the
        // timeouts alone.
        String properties = mysql.properties().isBlank() ? timeouts : mysql.properties().strip() + "&" + timeouts;
        // Type and table prefix are copied unchanged, so the writer addresses the same tables as
        // the main store.
        return Database.open(new StorageSettings(settings.type(), settings.tablePrefix(),
                new StorageSettings.MySql(mysql.host(), mysql.port(), mysql.database(), mysql.username(),
                        mysql.password(), properties)),
                root.resolve(FILE));
    }

    /**
     * The store over a connection the caller already opened. Migrates it to the current schema first.
     */
    public static Store of(Database database) throws DatabaseException {
        database.migrate(Schema.STEPS);
        return new Store(database);
    }

    /** The underlying database. */
    public Database database() {
        return database;
    }

    /** Engine and location, for display. */
    public String description() {
        return database.description();
    }

    /**
     * Loads every stored account, with its balance, into the cache.
     *
     * @throws SQLException the tables could not be read
     */
    public void load(Accounts cache) throws SQLException {
        // Both reads in readAll share this one connection, which is closed once they finish.
        try (Connection connection = database.connect()) {
            readAll(database, connection, stored -> cache.load(stored.id(), stored.name(), stored.player(), stored.balance()));
        }
    }

    /** One account as read from the store: id, name, whether it is a player, and its balance in units. */
    record Stored(UUID id, String name, boolean player, long balance) { }

    static void readAll(Database database, Connection connection,
                        Consumer<Stored> consumer) throws SQLException {
        // The balances of the current currency, keyed for the join with the accounts below.
        Map<UUID, Long> balances = new HashMap<>();
        // Only rows of the current currency id are read; balances stored under any other currency
        // are ignored.
        try (PreparedStatement statement =
                     connection.prepareStatement(database.sql("SELECT uuid, balance FROM {p}balances WHERE currency = ?"))) {
            statement.setString(1, Format.currencyId());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // A malformed uuid makes UUID.fromString throw IllegalArgumentException, which
                    // ends the whole load.
                    balances.put(UUID.fromString(rows.getString(1)), rows.getLong(2));
                }
            }
        }
        // Each account is handed on as it is read; a matched balance is removed from the map, so what remains are
        // balances without an account row.
        try (PreparedStatement statement =
                     connection.prepareStatement(database.sql("SELECT uuid, name, player FROM {p}accounts"));
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                UUID id = UUID.fromString(rows.getString(1));
                // An account with no balance row of this currency is handed on with zero.
                Long balance = balances.remove(id);
                // The player flag is stored as an integer; any non-zero value counts as a player.
                consumer.accept(new Stored(id, rows.getString(2), rows.getInt(3) != 0,
                        balance == null ? 0L : balance));
            }
        }
        // Balances with no account row: treated as players, named by the first eight characters of their uuid.
        balances.forEach((id, balance) ->
                consumer.accept(new Stored(id, id.toString().substring(0, 8), true, balance)));
    }

    /**
     * Every account with a logged transaction of a kind other than {@link TransactionKind#START} and
     * {@link TransactionKind#IMPORT}.
     *
     * @throws SQLException the database could not be read
     */
    public Set<UUID> changedHere() throws SQLException {
        Set<UUID> changed = new HashSet<>();
        try (Connection connection = database.connect();
             PreparedStatement statement = connection.prepareStatement(database.sql(
                     "SELECT DISTINCT uuid FROM {p}transactions WHERE kind <> ? AND kind <> ?"))) {
            // Kinds are matched by enum name, so the kind column has to hold TransactionKind
            // names.
            statement.setString(1, TransactionKind.START.name());
            statement.setString(2, TransactionKind.IMPORT.name());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    changed.add(UUID.fromString(rows.getString(1)));
                }
            }
        }
        return changed;
    }

    /**
     * One history entry: the delta, the balance that resulted, its kind, source, reason and the other party, if any.
     */
    public record Row(long id, long time, long amount, long balance, TransactionKind kind, String source,
                      String reason, UUID other) { }

    /**
     * How many logged transactions the account has.
     *
     * @throws SQLException the store could not be read
     */
    public long count(UUID id) throws SQLException {
        try (Connection connection = database.connect();
             PreparedStatement statement = connection.prepareStatement(
                     database.sql("SELECT COUNT(*) FROM {p}transactions WHERE uuid = ?"))) {
            statement.setString(1, id.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always returns a row; the zero covers a driver that returns none.
                return rows.next() ? rows.getLong(1) : 0L;
            }
        }
    }

    /**
     * One page of the account's history, newest first, ordered by id.
     *
     * @throws SQLException the store could not be read
     */
    public List<Row> history(UUID id, long offset, int size) throws SQLException {
        // A negative size makes the ArrayList constructor throw IllegalArgumentException before
        // any query runs.
        List<Row> rows = new ArrayList<>(size);
        try (Connection connection = database.connect();
             PreparedStatement statement = connection.prepareStatement(database.sql(
                     "SELECT id, time, amount, balance, kind, source, reason, other "
                             + "FROM {p}transactions WHERE uuid = ? ORDER BY id DESC LIMIT ? OFFSET ?"))) {
            statement.setString(1, id.toString());
            statement.setInt(2, size);
            statement.setLong(3, offset);
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    // A null other column means the transaction had no other party.
                    String other = set.getString(8);
                    rows.add(new Row(set.getLong(1), set.getLong(2), set.getLong(3), set.getLong(4),
                            kind(set.getString(5)), set.getString(6), set.getString(7),
                            other == null ? null : UUID.fromString(other)));
                }
            }
        }
        return rows;
    }

    /** A kind this version does not know falls back to {@link TransactionKind#PLUGIN}. */
    private static TransactionKind kind(String name) {
        try {
            return TransactionKind.valueOf(name);
        } catch (IllegalArgumentException notThisVersion) {
            return TransactionKind.PLUGIN;
        }
    }

}
