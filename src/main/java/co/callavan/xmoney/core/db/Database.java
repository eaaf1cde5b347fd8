package co.callavan.xmoney.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * A plugin's database: SQLite or MySQL/MariaDB, as the storage settings say. Every {@link #connect()} opens a new
 * connection that the caller closes.
 */
public final class Database {

    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
    /** How long an SQLite connection waits for another one's write lock before it gives up. */
    private static final int BUSY_TIMEOUT_MS = 5000;
    // MySQL error codes, for telling the server owner what to fix.
    private static final int ACCESS_DENIED = 1045;
    private static final int DATABASE_ACCESS_DENIED = 1044;
    private static final int UNKNOWN_DATABASE = 1049;

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    private final String prefix;
    private final String description;

    private Database(Dialect dialect, String url, Properties properties, String prefix, String description) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
        this.prefix = prefix;
        this.description = description;
    }

    /**
     * Opens the configured database. SQLite uses {@code sqliteFile}, creating it and its folder; MySQL is tried with
     * one connection.
     *
     * @throws DatabaseException the database can't be used; the message says what to fix
     */
    public static Database open(StorageSettings settings, Path sqliteFile) throws DatabaseException {
        String prefix = settings.tablePrefix() == null ? "" : settings.tablePrefix();
        return settings.type() == StorageSettings.Type.MYSQL
                ? openMySql(settings.mysql(), prefix)
                : openSqlite(sqliteFile, prefix);
    }

    private static Database openSqlite(Path file, String prefix) throws DatabaseException {
        load(SQLITE_DRIVER, "SQLite");
        Path absolute = file.toAbsolutePath().normalize();
        try {
            Files.createDirectories(absolute.getParent());
        } catch (IOException e) {
            throw new DatabaseException("Can't create the folder " + absolute.getParent() + " for the database ("
                    + e.getClass().getSimpleName() + "). Check that the server may write there.", e);
        }
        Properties properties = new Properties();
        properties.setProperty("busy_timeout", Integer.toString(BUSY_TIMEOUT_MS));
        Database database = new Database(Dialect.SQLITE, "jdbc:sqlite:" + absolute, properties, prefix,
                "SQLite (" + shortPath(absolute) + ")");
        try (Connection connection = database.connect(); Statement statement = connection.createStatement()) {
            // Only takes effect before the first table is made, which is what a fresh file needs; on an older file
            // it changes nothing. Lets pruning give pages back with PRAGMA incremental_vacuum.
            statement.execute("PRAGMA auto_vacuum = INCREMENTAL");
        } catch (SQLException e) {
            throw new DatabaseException("Can't open the SQLite database " + absolute + ": " + e.getMessage()
                    + ". Check that the server may read and write it.", e);
        }
        return database;
    }

    private static Database openMySql(StorageSettings.MySql mysql, String prefix) throws DatabaseException {
        load(MYSQL_DRIVER, "MySQL");
        String address = mysql.host() + ":" + mysql.port();
        String options = mysql.properties() == null ? "" : mysql.properties().strip();
        if (options.startsWith("?")) options = options.substring(1);
        Properties properties = new Properties();
        // A blank value in config.yml may come through as null, which Properties refuses.
        properties.setProperty("user", Objects.toString(mysql.username(), ""));
        properties.setProperty("password", Objects.toString(mysql.password(), ""));
        Database database = new Database(Dialect.MYSQL,
                "jdbc:mysql://" + address + "/" + mysql.database() + (options.isEmpty() ? "" : "?" + options),
                properties, prefix, "MySQL (" + address + "/" + mysql.database() + ")");
        try {
            database.connect().close();
            return database;
        } catch (SQLException e) {
            throw new DatabaseException(mySqlProblem(e, mysql, address), e);
        }
    }

    /** What a failed first connection means, and what to change. */
    private static String mySqlProblem(SQLException e, StorageSettings.MySql mysql, String address) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        return switch (e.getErrorCode()) {
            case ACCESS_DENIED -> "MySQL at " + address + " refused user '"
                    + mysql.username() + "': check storage.mysql username and password in config.yml.";
            // MariaDB answers this for a missing database too, unless the user may see every database.
            case DATABASE_ACCESS_DENIED -> "MySQL user '" + mysql.username() + "' may not use database '"
                    + mysql.database() + "' at " + address + ", or it doesn't exist: create it (CREATE DATABASE `"
                    + mysql.database() + "`) and grant the user access (GRANT ALL ON `" + mysql.database()
                    + "`.* TO '" + mysql.username() + "'), or check storage.mysql database and username in config.yml.";
            case UNKNOWN_DATABASE -> "There is no database '" + mysql.database() + "' on MySQL at " + address
                    + ": create it (CREATE DATABASE `" + mysql.database()
                    + "`) or check storage.mysql database in config.yml.";
            default -> state.startsWith("08")
                    ? "Can't reach MySQL at " + address + ": check storage.mysql host and port in config.yml, and"
                    + " that the database server is running and lets this machine connect."
                    : "Can't connect to MySQL at " + address + " (" + String.valueOf(e.getMessage()).lines()
                    .findFirst().orElse("") + "): check storage.mysql in config.yml.";
        };
    }

    /**
     * Loads a driver by name: plugin class loaders may hide it from the service lookup DriverManager does by itself.
     */
    private static void load(String driver, String engine) throws DatabaseException {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("The " + engine + " driver (" + driver
                    + ") is missing: this server doesn't provide it. Paper does.", e);
        }
    }

    /** The last three parts of the path, e.g. plugins/xMoney/money.db, as seen from the server folder. */
    private static String shortPath(Path path) {
        int count = path.getNameCount();
        return path.subpath(Math.max(0, count - 3), count).toString().replace('\\', '/');
    }

    /**
     * A new connection, in auto-commit mode. The caller closes it. On MySQL it reads at READ COMMITTED, so each read in a
     * transaction sees what other servers have committed since.
     *
     * @throws SQLException the database can't be reached
     */
    public Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(url, properties);
        if (dialect == Dialect.MYSQL) connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return connection;
    }

    /**
     * The statement with its placeholders filled in: {@code {p}} the table prefix, {@code {table}} MySQL's table
     * options (InnoDB, utf8mb4 with binary collation; nothing on SQLite), {@code {rowid}} an auto-increment primary
     * key.
     */
    public String sql(String sql) {
        boolean mysql = dialect == Dialect.MYSQL;
        return sql.replace("{p}", prefix)
                .replace("{table}", mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin" : "")
                .replace("{rowid}", mysql ? "BIGINT PRIMARY KEY AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT");
    }

    /**
     * Brings the tables up to date: runs each step newer than the last one applied, in version order, and records it in
     * the {@code {p}schema} table. A step runs in one transaction where the engine allows; MySQL commits each table
     * change at once, so there the version is recorded right after the step's statements. On MySQL, servers sharing the
     * database take turns under a named lock: the second waits, then finds the steps applied.
     *
     * @throws DatabaseException a step failed; the steps before it stay applied
     */
    public void migrate(List<SchemaStep> steps) throws DatabaseException {
        List<SchemaStep> ordered = new ArrayList<>(steps);
        ordered.sort(Comparator.comparingInt(SchemaStep::version));
        try (Connection lock = dialect == Dialect.MYSQL ? connect() : null; Connection connection = connect()) {
            // Released at the end, or by closing its connection when a step fails.
            if (lock != null) named(lock, "GET_LOCK(?, 60)");
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql("CREATE TABLE IF NOT EXISTS {p}schema (version INT PRIMARY KEY, "
                        + "description VARCHAR(200) NOT NULL, applied BIGINT NOT NULL){table}"));
            }
            int current = version(connection);
            for (SchemaStep step : ordered) {
                if (step.version() > current) {
                    apply(connection, step);
                    current = step.version();
                }
            }
            if (lock != null) named(lock, "RELEASE_LOCK(?)");
        } catch (SQLException e) {
            throw new DatabaseException("Can't update the tables in " + description + ": " + e.getMessage(), e);
        }
    }

    /** Takes or releases the lock named after the schema table, on the lock's own connection. */
    private void named(Connection lock, String call) throws SQLException {
        try (PreparedStatement statement = lock.prepareStatement("SELECT " + call)) {
            statement.setString(1, sql("{p}schema"));
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next() || rows.getInt(1) != 1) {
                    throw new SQLException("another server is updating the tables and didn't finish within a minute");
                }
            }
        }
    }

    private int version(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql("SELECT MAX(version) FROM {p}schema"))) {
            // MAX of no rows is NULL, which reads as 0: nothing applied yet.
            return rows.next() ? rows.getInt(1) : 0;
        }
    }

    private void apply(Connection connection, SchemaStep step) throws SQLException {
        connection.setAutoCommit(false);
        try {
            try (Statement statement = connection.createStatement()) {
                for (String sql : step.statements()) {
                    statement.execute(sql(sql));
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    sql("INSERT INTO {p}schema (version, description, applied) VALUES (?, ?, ?)"))) {
                insert.setInt(1, step.version());
                insert.setString(2, step.description());
                insert.setLong(3, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw new SQLException("step " + step.version() + " (" + step.description() + ") failed: "
                    + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** Engine and location, for display, e.g. {@code SQLite (plugins/xMoney/money.db)}. */
    public String description() {
        return description;
    }

    public Dialect dialect() {
        return dialect;
    }
}
