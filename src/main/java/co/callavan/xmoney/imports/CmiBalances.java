package co.callavan.xmoney.imports;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** CMI balances: the {@code users} table of its SQLite database, {@code CMI/cmi.sqlite.db}. */
public final class CmiBalances implements Source {

    /** SQLite's SQLITE_OPEN_READONLY flag. */
    private static final String READ_ONLY = "1";

    private final Path file;
    private final Executor executor;

    public CmiBalances(Path pluginsFolder, Executor executor) {
        this.file = pluginsFolder.resolve("CMI").resolve("cmi.sqlite.db");
        this.executor = executor;
    }

    @Override
    public String name() {
        return "CMI";
    }

    @Override
    public CompletableFuture<List<Balance>> read() {
        return CompletableFuture.supplyAsync(this::readAll, executor);
    }

    private List<Balance> readAll() {
        if (!Files.isRegularFile(file)) {
            throw new ImportException("there's no plugins/CMI/cmi.sqlite.db.", true);
        }
        try {
            // DriverManager doesn't see drivers from every class loader a plugin runs in, so the
            // driver is loaded by name.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new ImportException("the server has no SQLite driver.", false);
        }
        // Read-only, so CMI's database is never changed or created by us.
        Properties options = new Properties();
        options.setProperty("open_mode", READ_ONLY);
        List<Balance> balances = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath(), options);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT player_uuid, username, Balance FROM users");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                balances.add(new Balance(id(rows.getString(1)), rows.getString(2), Importer.amount(rows.getString(3))));
            }
        } catch (SQLException e) {
            throw new ImportException("plugins/CMI/cmi.sqlite.db couldn't be read: " + e.getMessage(), false);
        }
        return balances;
    }

    /** A row with no usable id is skipped, not fatal. */
    private static UUID id(String text) {
        try {
            return text == null ? null : UUID.fromString(text.strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
