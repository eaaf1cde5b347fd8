package co.callavan.xmoney;

import co.callavan.standin.StandInServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Assumptions;

/**
 * The stand-in server, in this JVM, with xMoney from target/classes: what the tests start, join
 * players on and type into. The console's log is kept for the tests to read.
 */
final class TestServer implements AutoCloseable {

    static final Duration WAIT = Duration.ofSeconds(10);
    static final Path CLASSES = Path.of("target", "classes");

    final StandInServer server;
    private final Map<String, Integer> read = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    // Held here: loggers are kept only weakly, and one collected before the server asks for it would come back
    // without the handler.
    private final List<Logger> loggers = List.of(Logger.getLogger("xMoney"), Logger.getLogger("Server"));

    private TestServer(Path folder, boolean placeholderApi, List<Path> others) {
        List<Path> plugins = new ArrayList<>(others);
        plugins.addFirst(CLASSES);
        // Kept from the first line on: the server puts its own handler on the root logger as it starts.
        loggers.forEach(logger -> logger.addHandler(handler));
        server = StandInServer.start(folder, plugins, placeholderApi);
    }

    static TestServer start(Path folder) {
        return new TestServer(folder, true, List.of());
    }

    static TestServer start(Path folder, boolean placeholderApi, Path... others) {
        return new TestServer(folder, placeholderApi, List.of(others));
    }

    XMoney plugin() {
        return (XMoney) Bukkit.getPluginManager().getPlugin(XMoney.NAME);
    }

    /** A console line: join, op, "Name: /command", or a console command. */
    String run(String line) {
        return server.run(line);
    }

    /**
     * Waits for a line sent to the player (or "Console") holding the text, looking only past the
     * line the last await for that name found, so a reply that comes twice is waited for twice.
     */
    String await(String name, String containing) {
        long end = System.nanoTime() + WAIT.toNanos();
        while (System.nanoTime() < end) {
            List<String> lines = server.sent(name);
            for (int i = read.getOrDefault(name, 0); i < lines.size(); i++) {
                if (lines.get(i).contains(containing)) {
                    read.put(name, i + 1);
                    return lines.get(i);
                }
            }
            sleep(20);
        }
        throw new IllegalStateException(name + " was sent no '" + containing + "': " + server.sent(name));
    }

    /** Waits for a log line holding the text. */
    String awaitLog(String containing) {
        long end = System.nanoTime() + WAIT.toNanos();
        while (System.nanoTime() < end) {
            synchronized (log) {
                for (String line : log) if (line.contains(containing)) return line;
            }
            sleep(20);
        }
        throw new IllegalStateException("No log line holds '" + containing + "': " + log);
    }

    List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    /** Waits until the writer has saved everything queued so far. */
    void saved() {
        plugin().ledger().flush().join();
    }

    @Override
    public void close() {
        server.stop();
        loggers.forEach(logger -> logger.removeHandler(handler));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Replaces text in the server's plugins/xMoney/config.yml. */
    static void edit(Path folder, String from, String to) {
        Path file = folder.resolve("plugins/xMoney/config.yml");
        try {
            String text = Files.readString(file);
            if (!text.contains(from)) throw new IllegalArgumentException("config.yml has no '" + from + "'");
            Files.writeString(file, text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a config.yml that keeps balances in the test MariaDB under a table prefix of its own. */
    static void useMySql(Path folder, String prefix, boolean network) {
        Assumptions.assumeTrue(System.getenv("XMONEY_TEST_MYSQL") != null || mysqlAnswers(),
            "no MariaDB on localhost:3306");
        try {
            Files.createDirectories(folder.resolve("plugins/xMoney"));
            Files.writeString(folder.resolve("plugins/xMoney/config.yml"), """
                storage:
                  type: mysql
                  table-prefix: %s
                  mysql:
                    host: localhost
                    port: 3306
                    database: xmoney_test
                    username: xmoney
                    password: xmoney
                    properties: useSSL=false&allowPublicKeyRetrieval=true
                network:
                  enabled: %s
                """.formatted(prefix, network));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player's offline-mode id, as the stand-in server gives it. */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String prefix() {
        return "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
    }

    private static boolean mysqlAnswers() {
        try (Socket ignored = new Socket("localhost", 3306)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Another plugin, as its own jar would be: compiles the source into a folder of its own (not
     * on the test class path) with a plugin.yml, for the server to load with its own class loader.
     */
    static Path plugin(Path folder, String name, String main, String source) {
        try {
            Path dir = Files.createDirectories(folder.resolve(name));
            Path file = dir.resolve(main.substring(main.lastIndexOf('.') + 1) + ".java");
            Files.writeString(file, source);
            int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), file.toString());
            if (result != 0) throw new IllegalStateException("The plugin " + name + " didn't compile");
            Files.delete(file);
            Files.writeString(dir.resolve("plugin.yml"), "name: " + name + "\nversion: 1.0\nmain: " + main + "\n");
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A second stand-in server in a process of its own, with xMoney from target/classes: console
     * lines go to its standard input, and what it prints is kept.
     */
    static final class Other implements AutoCloseable {
        private final Process process;
        private final List<String> out = Collections.synchronizedList(new ArrayList<>());
        private int read;

        Other(Path folder) throws IOException {
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbstats.relocatecheck=false", "-cp", System.getProperty("java.class.path"),
                Other.class.getName(), folder.toString())
                .redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) out.add(line);
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The other server's main: starts on the folder and runs each line of standard input. */
        public static void main(String[] args) throws IOException {
            StandInServer server = StandInServer.start(Path.of(args[0]), List.of(CLASSES), false);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.equals("stop")) server.run(line);
            server.stop();
            System.exit(0);
        }

        void run(String line) throws IOException {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        /** Waits for a printed line holding the text, past the line the last await found. */
        String await(String containing) {
            long end = System.nanoTime() + WAIT.toNanos();
            while (System.nanoTime() < end) {
                synchronized (out) {
                    for (int i = read; i < out.size(); i++) {
                        if (out.get(i).contains(containing)) {
                            read = i + 1;
                            return out.get(i);
                        }
                    }
                }
                sleep(20);
            }
            throw new IllegalStateException("The other server printed no '" + containing + "': " + out);
        }

        @Override
        public void close() throws Exception {
            run("stop");
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
