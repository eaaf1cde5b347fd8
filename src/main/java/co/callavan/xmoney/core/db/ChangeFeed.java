package co.callavan.xmoney.core.db;

import co.callavan.xmoney.core.Tasks;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How servers sharing one MySQL/MariaDB database hear of each other's changes. A change is published as a row of the
 * {@code {p}feed} table inside the transaction that makes it, so others see it only once that commits; every server
 * polls the table and hands the rows of the others to the subscribers of their topic, in order.
 *
 * <p>A gap in the row ids is first waited for, since a transaction still running may fill it. If it stays a gap the
 * row is lost to this server (rolled back, or deleted while it wasn't reading), and the resync handlers are called.
 */
public final class ChangeFeed {

    /** One change another server made: what kind ({@code topic}) and about what ({@code payload}). */
    public record Signal(String topic, String payload) { }

    static final Duration POLL = Duration.ofMillis(250);
    /** How long a gap in the ids may stay before it is taken for lost. */
    static final long GAP_WAIT_MS = 5000;
    /** How old a row gets before it is deleted. */
    static final long KEEP_MS = TimeUnit.MINUTES.toMillis(10);
    static final long CLEAN_EVERY_MS = TimeUnit.MINUTES.toMillis(1);
    static final long ERROR_LOG_EVERY_MS = TimeUnit.MINUTES.toMillis(1);
    static final int NETWORK_TIMEOUT_MS = 5000;
    static final int BATCH = 1000;

    private static final ChangeFeed OFF = new ChangeFeed(null, null, 0);

    /** Null when the feed is off. */
    private final Database database;
    private final Logger logger;
    /** This server's id in the rows, so it skips its own. */
    private final String server = UUID.randomUUID().toString();
    private final Map<String, List<Consumer<Signal>>> subscribers = new ConcurrentHashMap<>();
    private final List<Runnable> resyncHandlers = new CopyOnWriteArrayList<>();
    /** Held by the poll that runs, so a slow one isn't overlapped by the next. */
    private final ReentrantLock polling = new ReentrantLock();
    private volatile ScheduledTask task;
    private volatile boolean closed;
    // The fields below belong to the poll, under `polling`.
    private long last;
    private long gapSince;
    private long lastClean;
    private long lastErrorLog;
    private Connection connection;

    private ChangeFeed(Database database, Logger logger, long last) {
        this.database = database;
        this.logger = logger;
        this.last = last;
    }

    /** A feed that is off: this server runs alone. */
    public static ChangeFeed off() {
        return OFF;
    }

    /**
     * The feed for this database: off unless the network is enabled, and off on SQLite, which can't be shared. On, it
     * makes its table if missing and starts after the newest row in it.
     *
     * @throws SQLException the table can't be made or read
     */
    public static ChangeFeed open(Database database, NetworkSettings network, Logger logger) throws SQLException {
        if (!network.enabled()) {
            return OFF;
        }
        if (database.dialect() != Dialect.MYSQL) {
            logger.warning("network is enabled, but a network needs a shared MySQL or MariaDB database (storage type"
                    + " mysql). This server runs alone on SQLite.");
            return OFF;
        }
        try (Connection connection = database.connect(); Statement statement = connection.createStatement()) {
            statement.execute(database.sql("CREATE TABLE IF NOT EXISTS {p}feed (id {rowid}, server CHAR(36) NOT NULL, "
                    + "topic VARCHAR(32) NOT NULL, payload VARCHAR(64) NOT NULL, time BIGINT NOT NULL){table}"));
            try (ResultSet rows = statement.executeQuery(database.sql("SELECT MAX(id) FROM {p}feed"))) {
                // An empty table gives NULL, read as 0: the first row to come is 1.
                return new ChangeFeed(database, logger, rows.next() ? rows.getLong(1) : 0);
            }
        }
    }

    /** Whether the feed is on: other servers share the database. */
    public boolean on() {
        return database != null;
    }

    /** Hands the payloads of other servers' signals on this topic to the consumer, on the polling thread. */
    public void subscribe(String topic, Consumer<Signal> consumer) {
        if (on()) {
            subscribers.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(consumer);
        }
    }

    /** Runs the handler, on the polling thread, when signals were lost and everything should be read again. */
    public void onResync(Runnable handler) {
        if (on()) {
            resyncHandlers.add(handler);
        }
    }

    /** Starts polling for other servers' signals. */
    public void start(Tasks tasks) {
        if (on() && task == null && !closed) {
            task = tasks.asyncRepeating(this::poll, POLL, POLL);
        }
    }

    /**
     * Announces a change on the caller's connection, so it lands with the caller's commit, or not at all.
     *
     * @throws SQLException the row can't be inserted
     */
    public void publish(Connection connection, String topic, String payload) throws SQLException {
        if (!on()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                database.sql("INSERT INTO {p}feed (server, topic, payload, time) VALUES (?, ?, ?, ?)"))) {
            statement.setString(1, server);
            statement.setString(2, topic);
            statement.setString(3, payload);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /** Stops polling. */
    public void close() {
        if (!on()) {
            return;
        }
        closed = true;
        ScheduledTask running = task;
        if (running != null) {
            running.cancel();
        }
        // Waits for a poll that is running, then drops its connection.
        polling.lock();
        try {
            closeConnection();
        } finally {
            polling.unlock();
        }
    }

    private void poll() {
        if (closed || !polling.tryLock()) {
            return;
        }
        try {
            if (closed) {
                return;
            }
            read();
            long now = System.currentTimeMillis();
            if (now - lastClean >= CLEAN_EVERY_MS) {
                lastClean = now;
                clean(now - KEEP_MS);
            }
        } catch (SQLException e) {
            closeConnection();
            long now = System.currentTimeMillis();
            if (now - lastErrorLog >= ERROR_LOG_EVERY_MS) {
                lastErrorLog = now;
                // The driver's message can run over several lines; the first says what happened.
                String reason = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
                logger.warning("Can't read other servers' changes from " + database.description() + " (" + reason
                        + "). Trying again.");
            }
        } finally {
            polling.unlock();
        }
    }

    /** Reads the rows after the last one seen, and hands them on up to a gap still waited for. */
    private void read() throws SQLException {
        try (PreparedStatement statement = connection().prepareStatement(database.sql(
                "SELECT id, server, topic, payload FROM {p}feed WHERE id > ? ORDER BY id LIMIT " + BATCH))) {
            statement.setLong(1, last);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    long id = rows.getLong(1);
                    if (id != last + 1) {
                        long now = System.currentTimeMillis();
                        if (gapSince == 0) {
                            gapSince = now;
                        }
                        if (now - gapSince < GAP_WAIT_MS) {
                            // The rows after the gap wait with it, so signals stay in order.
                            return;
                        }
                        resync();
                    }
                    gapSince = 0;
                    last = id;
                    if (!server.equals(rows.getString(2))) {
                        deliver(new Signal(rows.getString(3), rows.getString(4)));
                    }
                }
            }
        }
    }

    private void deliver(Signal signal) {
        for (Consumer<Signal> consumer : subscribers.getOrDefault(signal.topic(), List.of())) {
            try {
                consumer.accept(signal);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Handling " + signal + " from another server failed", e);
            }
        }
    }

    private void resync() {
        for (Runnable handler : resyncHandlers) {
            try {
                handler.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Reading everything again after lost changes failed", e);
            }
        }
    }

    /**
     * Deletes rows older than {@code before}. Rows from the last one seen on are kept, so the newest row always stays
     * and a server starting up continues after it.
     */
    private void clean(long before) throws SQLException {
        try (PreparedStatement statement = connection().prepareStatement(
                database.sql("DELETE FROM {p}feed WHERE id < ? AND time < ?"))) {
            statement.setLong(1, last);
            statement.setLong(2, before);
            statement.executeUpdate();
        }
    }

    /** The poll's own connection, kept open between polls. */
    private Connection connection() throws SQLException {
        if (connection == null) {
            connection = database.connect();
            // A hung network fails the poll after a few seconds instead of stalling it.
            connection.setNetworkTimeout(Runnable::run, NETWORK_TIMEOUT_MS);
        }
        return connection;
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // it is dropped either way
            }
            connection = null;
        }
    }
}
