/*
 * Loads a config.yml through a ConfigSpec built from two nested records, and checks three things:
 * each bad key falls back to its own default with one warning, the file is rewritten in full with
 * defaults, comments and the version, and YAML that can't be used is moved to config.yml.broken.
 * Warnings are caught by a handler on a private logger that the instance block sets up, and each
 * test reads that list after its loads.
 */
package co.callavan.xmoney.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigSpec's rules: per-key fallbacks, what it writes back, and a broken file kept aside. */
class ConfigSpecTest {

    enum Mode { QUIET, VERY_LOUD }

    /**
     * count carries a comment, which is written above it, and a range of 1 to 10; 11 falls outside
     * the range, so count takes the default 3.
     */
    record Inner(@Comment("How many.") @Range(min = 1, max = 10) int count, Mode mode) {
    }

    record Settings(String name, boolean flag, int size, List<String> tags, Inner inner) {
    }

    static final Settings DEFAULTS = new Settings("x", true, 4, List.of("a"), new Inner(3, Mode.QUIET));
    static final ConfigSpec<Settings> SPEC = ConfigSpec.builder(Settings.class, DEFAULTS).header("Top.").version(2).build();

    @TempDir
    Path folder;
    final List<String> warnings = new ArrayList<>();
    final Logger logger = Logger.getAnonymousLogger();

    {
        // Cut off from the parent handlers so warnings land only in the list and not on the
        // console; JUnit makes a new instance for each test, so each test starts with an empty
        // list.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    void fallsBackPerKeyAndWritesMissingKeysBack() throws Exception {
        Path file = folder.resolve("config.yml");
        // tags is left out and mode is written Very-Loud. The missing key is filled from the
        // defaults and written back, and Very-Loud is read as VERY_LOUD without a warning, so case
        // and a dash don't matter in enum names.
        Files.writeString(file, "name: [1]\nflag: \"yes\"\nsize: 2.5\ninner:\n  count: 11\n  mode: Very-Loud\n");
        Settings read = SPEC.load(file, logger);
        assertEquals(new Settings("x", true, 4, List.of("a"), new Inner(3, Mode.VERY_LOUD)), read);
        assertEquals(List.of(
            "config.yml: name is [1], which isn't text; using the default, \"x\".",
            "config.yml: flag is \"yes\", which isn't true or false; using the default, true.",
            "config.yml: size is 2.5, which isn't a whole number; using the default, 4.",
            "config.yml: inner.count is 11, which is outside 1 to 10; using the default, 3."), warnings);
        String written = """
            # Top.

            config-version: 2

            name: "x"

            flag: true

            size: 4

            tags:
              - "a"

            inner:
              # How many.
              count: 3
              mode: "very_loud"
            """;
        assertEquals(written, Files.readString(file));
        // What it wrote reads back the same, without a word.
        assertEquals(read, SPEC.load(file, logger));
        assertEquals(4, warnings.size());
    }

    @Test
    void keepsABrokenFileAsideAndWritesTheDefaults() throws Exception {
        Path file = folder.resolve("config.yml");
        // The first text is an unclosed list; the second is valid YAML but has a list at the top
        // instead of keys. Each pass replaces config.yml.broken, and the second load reads the
        // freshly written defaults.
        for (String broken : List.of("name: [x\n", "- a list\n")) {
            Files.writeString(file, broken);
            assertEquals(DEFAULTS, SPEC.load(file, logger));
            assertEquals(broken, Files.readString(folder.resolve("config.yml.broken")));
            assertEquals(DEFAULTS, SPEC.load(file, logger));
        }
        // Two in all: one for each broken file, and none for the loads of the fresh file.
        assertEquals(2, warnings.size());
        assertTrue(warnings.getFirst().startsWith("config.yml isn't valid YAML; using the defaults. "
            + "It's kept as config.yml.broken, and a fresh config.yml is written."), warnings.getFirst());
    }
}
