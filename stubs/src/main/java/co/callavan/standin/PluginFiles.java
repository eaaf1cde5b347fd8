// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Finds the plugins to load: reads each jar's or class directory's plugin.yml, drops those that
 * can't load (logging {@code Could not load plugin '<file>' ...}), and puts the rest in load
 * order (after their dependencies and soft dependencies).
 */
final class PluginFiles {

    /** A plugin found on disk, not loaded yet. */
    record Found(Path source, String file, PluginDescriptionFile description) {
        String name() {
            return description.getName();
        }
    }

    private PluginFiles() {
    }

    /** Every {@code *.jar} in the folder, by file name. */
    static List<Path> jars(Path pluginsFolder) throws IOException {
        try (Stream<Path> files = Files.list(pluginsFolder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".jar") && Files.isRegularFile(file))
                .sorted()
                .toList();
        }
    }

    /**
     * The plugins among the sources that can load, in load order.
     *
     * @param taken names already held (the built-in PlaceholderAPI)
     */
    static List<Found> find(List<Path> sources, Set<String> taken, Logger log) {
        List<Found> found = new ArrayList<>();
        for (Path source : sources) {
            String file = Files.isDirectory(source) ? source.toString() : source.getFileName().toString();
            try {
                found.add(new Found(source, file, describe(source)));
            } catch (IOException | RuntimeException e) {
                log.log(Level.SEVERE, "Could not load plugin '" + file + "': " + e.getMessage(), e);
            }
        }

        // A name another plugin provides is that plugin's: the one by that name stays out.
        Map<String, String> providers = new HashMap<>();
        for (Found plugin : found) {
            for (String provided : plugin.description().getProvides()) {
                providers.putIfAbsent(provided.toLowerCase(Locale.ROOT), plugin.name());
            }
        }
        List<Found> kept = new ArrayList<>();
        List<String> names = new ArrayList<>(taken.stream().map(name -> name.toLowerCase(Locale.ROOT)).toList());
        for (Found plugin : found) {
            String key = plugin.name().toLowerCase(Locale.ROOT);
            String provider = providers.get(key);
            if (provider != null && !provider.equals(plugin.name())) {
                log.severe("Could not load plugin '" + plugin.file() + "': " + provider + " provides "
                    + plugin.name() + ", so it isn't loaded as well");
            } else if (names.contains(key)) {
                log.severe("Could not load plugin '" + plugin.file() + "': a plugin named "
                    + plugin.name() + " is already loaded");
            } else {
                names.add(key);
                kept.add(plugin);
            }
        }
        return ordered(kept);
    }

    /** plugin.yml from a jar or a class directory. */
    private static PluginDescriptionFile describe(Path source) throws IOException {
        if (Files.isDirectory(source)) {
            Path yml = source.resolve("plugin.yml");
            if (!Files.isRegularFile(yml)) throw new IOException("no plugin.yml in " + source);
            try (InputStream in = Files.newInputStream(yml)) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(source.toFile())) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IOException("the jar has no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /**
     * Load order: file order, except that a plugin comes after the plugins it depends or
     * soft-depends on (by name or by what they provide). A cycle is broken in file order.
     */
    private static List<Found> ordered(List<Found> plugins) {
        List<Found> left = new ArrayList<>(plugins);
        List<Found> order = new ArrayList<>();
        while (!left.isEmpty()) {
            Found next = left.stream().filter(plugin -> waitsFor(plugin, left) == null).findFirst()
                .orElse(left.getFirst());
            left.remove(next);
            order.add(next);
        }
        return order;
    }

    // A plugin still to load that this one depends or soft-depends on, or null.
    private static Found waitsFor(Found plugin, List<Found> left) {
        for (String wanted : Stream.concat(plugin.description().getDepend().stream(),
            plugin.description().getSoftDepend().stream()).toList()) {
            for (Found other : left) {
                if (other != plugin && (other.name().equalsIgnoreCase(wanted)
                    || other.description().getProvides().stream().anyMatch(wanted::equalsIgnoreCase))) {
                    return other;
                }
            }
        }
        return null;
    }
}
