// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A plugin's plugin.yml. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> provides;
    private final List<String> depend;
    private final List<String> softDepend;

    /** Reads plugin.yml text (UTF-8). */
    public PluginDescriptionFile(InputStream in) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Reads plugin.yml text.
     *
     * @throws IllegalArgumentException when it isn't YAML, or lacks {@code name} or {@code main}
     */
    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(loaded instanceof Map<?, ?> read)) {
                throw new IllegalArgumentException("plugin.yml is not a map of keys");
            }
            map = read;
        } catch (YAMLException e) {
            throw new IllegalArgumentException("plugin.yml is not valid YAML: " + e.getMessage(), e);
        }
        name = text(map, "name");
        main = text(map, "main");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("plugin.yml has no name");
        if (main == null || main.isBlank()) throw new IllegalArgumentException("plugin.yml has no main");
        String read = text(map, "version");
        version = read == null ? "" : read;
        provides = list(map.get("provides"));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
    }

    /** For a plugin the server makes in code, without a plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.provides = List.of();
        this.depend = List.of();
        this.softDepend = List.of();
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // A version like 1.0 reads as a number: keep it as written.
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> list(Object value) {
        if (value == null) return List.of();
        if (!(value instanceof List<?> items)) return List.of(String.valueOf(value));
        List<String> names = new ArrayList<>();
        for (Object item : items) if (item != null) names.add(String.valueOf(item));
        return List.copyOf(names);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** The plugin's main class, a {@link org.bukkit.plugin.java.JavaPlugin}. */
    public String getMain() {
        return main;
    }

    /** Other plugins' names this plugin stands in for. */
    public List<String> getProvides() {
        return provides;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
