package co.callavan.xmoney.imports;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** EssentialsX balances: one {@code Essentials/userdata/<uuid>.yml} per player. */
public final class EssentialsBalances implements Source {

    private final Path folder;
    private final Executor executor;

    public EssentialsBalances(Path pluginsFolder, Executor executor) {
        this.folder = pluginsFolder.resolve("Essentials").resolve("userdata");
        this.executor = executor;
    }

    @Override
    public String name() {
        return "Essentials";
    }

    @Override
    public CompletableFuture<List<Balance>> read() {
        return CompletableFuture.supplyAsync(this::readAll, executor);
    }

    private List<Balance> readAll() {
        if (!Files.isDirectory(folder)) {
            throw new ImportException("there's no plugins/Essentials/userdata folder.", true);
        }
        List<Balance> balances = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.yml")) {
            for (Path file : files) balances.add(read(file));
        } catch (IOException e) {
            throw new ImportException("plugins/Essentials/userdata couldn't be listed: " + e.getMessage(), false);
        }
        if (balances.isEmpty()) {
            throw new ImportException("plugins/Essentials/userdata has no player files.", true);
        }
        return balances;
    }

    /** One player's file; anything that can't be read gives a null id or amount. */
    private static Balance read(Path file) {
        String stem = file.getFileName().toString();
        stem = stem.substring(0, stem.length() - ".yml".length());
        UUID id;
        try {
            id = UUID.fromString(stem);
        } catch (IllegalArgumentException e) {
            // Files named after players predate UUIDs; there's no id to import them to.
            return new Balance(null, stem, null);
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The safe constructor builds plain maps and never instantiates classes named in the file.
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            if (!(root instanceof Map<?, ?> user)) return new Balance(id, null, null);
            Object name = user.get("last-account-name");
            // Essentials writes money as a quoted string, older files as a plain number.
            return new Balance(id, name == null ? null : name.toString(), Importer.amount(user.get("money")));
        } catch (IOException | RuntimeException e) {
            // A broken file is skipped; the rest still import.
            return new Balance(id, null, null);
        }
    }
}
