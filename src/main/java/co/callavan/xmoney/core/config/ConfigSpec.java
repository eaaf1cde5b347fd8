/*
 * Maps a config record to config.yml and back. load parses the file with SnakeYAML's safe loader,
 * Reading matches each record component to its kebab-case key by reflection, falling back per
 * value with a warning, and construct rebuilds each record through its canonical constructor.
 * render then turns the values in force back into text, which load saves only when it differs from
 * what is on disk. A missing, empty or invalid file yields the defaults, and invalid YAML is
 * copied aside before being replaced. Builder fixes the header and version, and the spec holds
 * nothing that changes between loads.
 */
package co.callavan.xmoney.core.config;

import co.callavan.xmoney.core.text.Message;
import co.callavan.xmoney.core.text.TextStyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Maps a config record to a YAML file: kebab-case keys, nested records as sections,
 * {@link Comment} lines above their keys, a header on top and {@code config-version}.
 * Takes Strings, ints, longs, doubles, booleans, string lists, enums (lower case),
 * {@link Message} and {@link TextStyle} (as their text) and nested records. A missing key
 * takes its default; a wrong or out-of-range value takes its default with a warning.
 */
public final class ConfigSpec<C extends Record> {

    /**
     * This key is written at the top of every file. section reads only the record's own keys, so
     * it is never read back and is rewritten from version each time.
     */
    private static final String VERSION_KEY = "config-version";

    private final Class<C> type;
    /**
     * These values are the fallback for every missing or rejected value, and what load returns
     * when the file cannot be used at all.
     */
    private final C defaults;
    private final List<String> header;
    private final int version;

    private ConfigSpec(Class<C> type, C defaults, List<String> header, int version) {
        this.type = type;
        this.defaults = defaults;
        this.header = header;
        this.version = version;
    }

    public static <C extends Record> Builder<C> builder(Class<C> type, C defaults) {
        return new Builder<>(type, defaults);
    }

    /** Builds a {@link ConfigSpec}. */
    public static final class Builder<C extends Record> {
        private final Class<C> type;
        private final C defaults;
        private List<String> header = List.of();
        /**
         * Stays 1 unless version() is called.
         */
        private int version = 1;

        private Builder(Class<C> type, C defaults) {
            this.type = type;
            this.defaults = defaults;
        }

        /** Lines written as comments at the top of the file. */
        public Builder<C> header(String... lines) {
            // List.of copies the lines and refuses a null one.
            header = List.of(lines);
            return this;
        }

        /** Stored in the file as {@code config-version}. */
        public Builder<C> version(int version) {
            this.version = version;
            return this;
        }

        public ConfigSpec<C> build() {
            return new ConfigSpec<>(type, defaults, header, version);
        }
    }

    /**
     * Reads the file, falling back per key, and writes it back whole with the header,
     * version, comments and the values in force. Never throws over the file's content.
     */
    public C load(Path file, Logger logger) {
        String name = file.getFileName().toString();
        C values = defaults;
        // A missing file skips to the end, where the defaults are written out as a new file.
        if (Files.exists(file)) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file);
            } catch (IOException e) {
                // Unreadable, so not ours to overwrite either.
                logger.warning("Couldn't read " + name + " (" + e.getMessage() + "); using the defaults.");
                return defaults;
            }
            Object tree;
            try {
                // SafeConstructor builds only plain maps, lists and scalars. An empty file loads
                // as null and is read below as an empty section, while a list or scalar at the top
                // level takes the broken-file path like a syntax error.
                tree = new Yaml(new SafeConstructor(new LoaderOptions())).load(new ByteArrayInputStream(bytes));
                if (tree != null && !(tree instanceof Map)) throw new YAMLException("the top level isn't a set of keys");
            } catch (YAMLException e) {
                // For config.yml this is config.yml.broken beside it, and an earlier copy there is
                // replaced.
                Path broken = file.resolveSibling(name + ".broken");
                try {
                    Files.copy(file, broken, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copy) {
                    // Writing a fresh file now would lose the owner's edits.
                    logger.warning(name + " isn't valid YAML and couldn't be kept aside (" + copy.getMessage()
                        + "); using the defaults and leaving it as it is.");
                    return defaults;
                }
                logger.warning(name + " isn't valid YAML; using the defaults. It's kept as " + broken.getFileName()
                    + ", and a fresh " + name + " is written. The problem: " + e.getMessage());
                // Reached only once the copy exists, so the owner's text survives this overwrite.
                write(file, render(defaults), logger);
                return defaults;
            }
            Map<?, ?> map = tree == null ? Map.of() : (Map<?, ?>) tree;
            // Keys the record lacks are ignored here and disappear from the rewritten text.
            values = type.cast(new Reading(logger, name).section(type, map, defaults, ""));
            String text = render(values);
            // Left alone when nothing changed, so the file keeps its date.
            if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8))) write(file, text, logger);
            return values;
        }
        // Reached only when no file existed, so values is still the defaults.
        write(file, render(values), logger);
        return values;
    }

    private static void write(Path file, String text, Logger logger) {
        try {
            // A bare file name has no parent, so no folder is made for it.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write only warns; the values already loaded stay in force.
            logger.warning("Couldn't write " + file.getFileName() + ": " + e.getMessage());
        }
    }

    // --- reading ---

    /** One read of a file, so every warning names it. */
    private record Reading(Logger logger, String file) {

        /**
         * Builds one record of type from map, where prefix is the dotted path so far, empty at the
         * top. A component whose key is missing takes the same component of fallback.
         */
        Record section(Class<?> type, Map<?, ?> map, Record fallback, String prefix) {
            RecordComponent[] parts = type.getRecordComponents();
            Object[] values = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                RecordComponent part = parts[i];
                String key = key(part.getName());
                String path = prefix.isEmpty() ? key : prefix + "." + key;
                // Read even when the key is present, since a rejected value falls back to it.
                Object old = get(part, fallback);
                // containsKey rather than a null test: a key present but left empty still reaches
                // value, where a list reads it as empty and a section as missing.
                values[i] = map.containsKey(key) ? value(part, map.get(key), old, path) : old;
            }
            try {
                return construct(type, parts, values);
            } catch (IllegalArgumentException e) {
                // The record itself refused the values (a compact constructor's check).
                logger.warning(file + ": " + (prefix.isEmpty() ? "the file" : prefix) + " was refused ("
                    + e.getMessage() + "); using its defaults.");
                // Only this section falls back; an enclosing section keeps its other values as
                // read.
                return fallback;
            }
        }

        private Object value(RecordComponent part, Object raw, Object fallback, String path) {
            Class<?> type = part.getType();
            // This comes before the record branch so Message and TextStyle are read from text;
            // writeSection and bad likewise keep them out of section handling.
            if (type == Message.class || type == TextStyle.class || type == String.class) {
                // Numbers and booleans become text here, so name: 5 reads as "5".
                String text = text(raw);
                if (text == null) return bad(path, raw, "isn't text", fallback);
                if (type == String.class) return text;
                try {
                    // A parse failure keeps the old value and puts the parser's message in the
                    // warning.
                    return type == Message.class ? Message.of(text) : TextStyle.parse(text);
                } catch (RuntimeException e) {
                    return bad(path, raw, "can't be read (" + e.getMessage() + ")", fallback);
                }
            }
            if (type.isRecord()) {
                // A key left empty reads as null: the section takes its defaults, as if missing.
                if (raw == null) return fallback;
                if (!(raw instanceof Map<?, ?> map)) return bad(path, raw, "isn't a section", fallback);
                return section(type, map, (Record) fallback, path);
            }
            if (type == List.class) {
                // An empty key clears the list, unlike a section, which keeps its defaults when
                // empty.
                if (raw == null) return List.of();
                if (!(raw instanceof List<?> list)) return bad(path, raw, "isn't a list", fallback);
                List<String> texts = new ArrayList<>();
                for (Object item : list) {
                    String text = text(item);
                    // One map or list among the items rejects the whole list, not just that item.
                    if (text == null) return bad(path, raw, "isn't a list of text", fallback);
                    texts.add(text);
                }
                return List.copyOf(texts);
            }
            if (type == boolean.class) {
                // Only a YAML boolean is taken; a quoted "true" is a string and falls back.
                return raw instanceof Boolean flag ? flag : bad(path, raw, "isn't true or false", fallback);
            }
            if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    // Matching ignores case and surrounding spaces and treats dashes as
                    // underscores, so "Light-Blue" finds a LIGHT_BLUE constant.
                    if (raw instanceof String text
                        && ((Enum<?>) constant).name().equalsIgnoreCase(text.trim().replace('-', '_'))) {
                        return constant;
                    }
                }
                // The warning lists every constant in lower case, as the file would spell it.
                return bad(path, raw, "isn't one of " + Arrays.stream(type.getEnumConstants())
                    .map(constant -> ((Enum<?>) constant).name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", ")), fallback);
            }
            if (type == int.class || type == long.class || type == double.class) {
                // Non-numbers become NaN, so one test rejects them along with infinite or NaN
                // values such as .inf.
                Number number = raw instanceof Number n ? n : null;
                double value = number == null ? Double.NaN : number.doubleValue();
                if (number == null || !Double.isFinite(value)) return bad(path, raw, "isn't a number", fallback);
                if (type != double.class) {
                    long min = type == int.class ? Integer.MIN_VALUE : Long.MIN_VALUE;
                    long max = type == int.class ? Integer.MAX_VALUE : Long.MAX_VALUE;
                    // SnakeYAML reads integers beyond a long as BigInteger, and one under 64 bits
                    // still fits. A double counts as whole with no fraction and a size under 2^63,
                    // so 2.5 or 1e19 fails.
                    boolean whole = number instanceof BigInteger big ? big.bitLength() < 64
                        : value == Math.rint(value) && Math.abs(value) < 0x1p63;
                    // For an int, 3000000000 is whole but above Integer.MAX_VALUE, so it is
                    // rejected before any range check.
                    if (!whole || number.longValue() < min || number.longValue() > max) {
                        return bad(path, raw, "isn't a whole number", fallback);
                    }
                }
                Range range = part.getAnnotation(Range.class);
                // Range bounds are compared as doubles for every numeric type, after the
                // whole-number test.
                if (range != null && (value < range.min() || value > range.max())) {
                    return bad(path, raw, "is outside " + number(range.min()) + " to " + number(range.max()),
                        fallback);
                }
                if (type == int.class) return number.intValue();
                // The casts to Object stop the conditional from promoting the long to a double.
                return type == long.class ? (Object) number.longValue() : (Object) value;
            }
            // Any other component type ends here, and load does not catch this as it does problems
            // in the file's content.
            throw new IllegalStateException(path + ": " + type.getName() + " can't be kept in a config");
        }

        private Object bad(String path, Object raw, String reason, Object fallback) {
            // Text is shown quoted and cut to 80 characters: the first 77 plus "...".
            String shown = raw instanceof String text ? "\"" + text + "\"" : String.valueOf(raw);
            if (shown.length() > 80) shown = shown.substring(0, 77) + "...";
            // A nested section's fallback is a whole record, so the warning says "its defaults"
            // instead of printing it.
            String used = fallback instanceof Record && !(fallback instanceof Message) && !(fallback instanceof TextStyle)
                ? "its defaults" : "the default, " + scalar(fallback);
            logger.warning(file + ": " + path + " is " + shown + ", which " + reason + "; using " + used + ".");
            return fallback;
        }

        /** A scalar as text; an empty value is empty text. Null for maps, lists and dates. */
        private static String text(Object raw) {
            if (raw == null) return "";
            if (raw instanceof String || raw instanceof Number || raw instanceof Boolean) return String.valueOf(raw);
            return null;
        }
    }

    private static Record construct(Class<?> type, RecordComponent[] parts, Object[] values) {
        // The component types, in declaration order, select the canonical constructor, and values
        // is in that same order.
        Class<?>[] types = Arrays.stream(parts).map(RecordComponent::getType).toArray(Class<?>[]::new);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor(types);
            // Needed to build records that are not public.
            constructor.setAccessible(true);
            return (Record) constructor.newInstance(values);
        } catch (InvocationTargetException e) {
            // Unwrapped so section can catch a compact constructor's refusal and fall back.
            if (e.getCause() instanceof IllegalArgumentException refused) throw refused;
            throw new IllegalStateException("Couldn't make a " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't make a " + type.getName(), e);
        }
    }

    private static Object get(RecordComponent part, Record record) {
        try {
            var accessor = part.getAccessor();
            // Accessors of records that are not public need this before invoke.
            accessor.setAccessible(true);
            return accessor.invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't read " + part.getName(), e);
        }
    }

    /** {@code maxBalance} is {@code max-balance}. */
    static String key(String name) {
        // The first pass splits at a lower-to-upper boundary, and the second splits the last
        // capital of a run from the word after it. So XMLFile becomes xml-file and bStatsId
        // becomes b-stats-id.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1-$2")
            .replaceAll("([A-Z])([A-Z][a-z])", "$1-$2")
            .toLowerCase(Locale.ROOT);
    }

    // --- writing ---

    private String render(Record values) {
        StringBuilder out = new StringBuilder();
        for (String line : header) comment(out, "", line);
        // The blank line sets the header apart from the version key.
        if (!header.isEmpty()) out.append('\n');
        out.append(VERSION_KEY).append(": ").append(version).append('\n');
        writeSection(out, values, 0);
        return out.toString();
    }

    private static void writeSection(StringBuilder out, Record values, int depth) {
        String indent = "  ".repeat(depth);
        boolean first = true;
        for (RecordComponent part : values.getClass().getRecordComponents()) {
            Comment comment = part.getAnnotation(Comment.class);
            // Blank lines between top-level keys and above commented keys, so comments read as
            // belonging to the key below them.
            if (depth == 0 || (comment != null && !first)) out.append('\n');
            first = false;
            if (comment != null) for (String line : comment.value()) comment(out, indent, line);
            out.append(indent).append(key(part.getName())).append(':');
            Object value = get(part, values);
            Class<?> type = part.getType();
            // Message and TextStyle are written as quoted text, not as sections.
            if (type.isRecord() && type != Message.class && type != TextStyle.class) {
                out.append('\n');
                writeSection(out, (Record) value, depth + 1);
            } else if (value instanceof List<?> list) {
                // An empty list is written inline as key: [], any other as one "- item" line per
                // item, two spaces deeper than its key.
                if (list.isEmpty()) out.append(" []");
                for (Object item : list) out.append('\n').append(indent).append("  - ").append(scalar(item));
                out.append('\n');
            } else {
                out.append(' ').append(scalar(value)).append('\n');
            }
        }
    }

    private static void comment(StringBuilder out, String indent, String line) {
        out.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
    }

    /** One value as YAML: text in double quotes, numbers written so YAML reads them back as numbers. */
    private static String scalar(Object value) {
        // Every value but booleans and numbers is double-quoted, so text such as "true" or "5"
        // reads back as text. Enums keep their underscores, for example "light_blue", which
        // reading accepts.
        return switch (value) {
            case Boolean flag -> flag.toString();
            case Integer number -> number.toString();
            case Long number -> number.toString();
            case Double number -> number(number);
            case Enum<?> constant -> quote(constant.name().toLowerCase(Locale.ROOT));
            case Message message -> quote(message.text());
            case TextStyle style -> quote(style.text());
            case null -> quote("");
            default -> quote(value.toString());
        };
    }

    /** {@code 1e12} as {@code 1000000000000}: YAML 1.1 reads {@code 1.0E12} as text. */
    private static String number(double value) {
        // This gives the shortest plain digits, so 2.50 is 2.5 and 3.0 is 3. Read back as an
        // integer, 3 still suits a double component, since value takes any Number.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                case '\r' -> out.append("\\r");
                default -> {
                    // YAML refuses control characters written as they are.
                    if (c < 0x20 || (c >= 0x7F && c < 0xA0) || c == 0x2028 || c == 0x2029 || c == 0xFEFF) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }
}
