// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Where the server writes: every line goes to stdout whole, one at a time, so lines from the
 * server thread and the async pool never mix. While a server runs, its handler replaces the root
 * logger's, so plugin loggers print {@code [HH:mm:ss LEVEL] [Name] message}.
 */
final class Console {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Object LOCK = new Object();

    private Console() {
    }

    /** Prints one line. */
    static void print(String line) {
        synchronized (LOCK) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** The handler a running server puts on the root logger, and the handlers it took down. */
    static final class Install {
        private final Logger root = Logger.getLogger("");
        private final List<Handler> previous = new ArrayList<>();
        private final Handler handler = new LogHandler();

        Install() {
            for (Handler old : root.getHandlers()) {
                previous.add(old);
                root.removeHandler(old);
            }
            root.addHandler(handler);
        }

        /** Puts the previous handlers back. */
        void remove() {
            root.removeHandler(handler);
            previous.forEach(root::addHandler);
        }
    }

    /** {@code [HH:mm:ss LEVEL] [LoggerName] message}, then the stack trace if there is one. */
    private static final class LogHandler extends Handler {
        private final Formatter text = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };

        @Override
        public void publish(LogRecord record) {
            if (record == null || !isLoggable(record)) return;
            String name = record.getLoggerName() == null || record.getLoggerName().isEmpty()
                ? "Server" : record.getLoggerName();
            StringBuilder out = new StringBuilder()
                .append('[').append(LocalTime.now().format(TIME)).append(' ')
                .append(level(record.getLevel())).append("] [").append(name).append("] ")
                .append(text.format(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                out.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            print(out.toString());
        }

        private static String level(Level level) {
            return level == null ? "INFO" : level.getName();
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }
}
