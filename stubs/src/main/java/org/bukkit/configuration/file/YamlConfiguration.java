// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file of top-level keys, with defaults for keys it doesn't set. */
public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's keys; none when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (loaded instanceof Map<?, ?> map) {
                map.forEach((key, value) -> config.values.put(String.valueOf(key), value));
            }
        } catch (IOException | YAMLException e) {
            // Like a missing file: the caller's defaults apply.
        }
        return config;
    }

    /** Whether the key has a value of its own (defaults don't count). */
    public boolean isSet(String key) {
        return values.containsKey(key);
    }

    public void addDefault(String key, Object value) {
        defaults.put(key, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Writes the header as comment lines, then the keys; creates the folder if needed. */
    public void save(File file) throws IOException {
        if (options.copyDefaults()) defaults.forEach(values::putIfAbsent);
        StringBuilder text = new StringBuilder();
        String header = options.header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!values.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            text.append(new Yaml(dump).dump(values));
        }
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) Files.createDirectories(folder.toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return get(key) instanceof Boolean value ? value : fallback;
    }

    /** The value as text, or null when neither it nor a default is set. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    private Object get(String key) {
        return values.containsKey(key) ? values.get(key) : defaults.get(key);
    }
}
