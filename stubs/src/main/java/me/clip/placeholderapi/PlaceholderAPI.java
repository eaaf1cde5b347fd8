// Stand-in for PlaceholderAPI, written for xMoney's builds, tests and runs.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Fills {@code %<identifier>_<params>%} placeholders from the registered expansions. */
public final class PlaceholderAPI {

    // %identifier_params%: the identifier is up to the first underscore.
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    // Registered expansions by lower-case identifier.
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * The text with each placeholder of a registered expansion replaced by its answer; a placeholder nobody
     * registered, or whose expansion answers null, stays as typed.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(text);
        int copied = 0;
        int from = 0;
        while (from < text.length() && matcher.find(from)) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            if (value == null) {
                // Not ours to fill: its closing % may open the next placeholder, so look again just past its start.
                from = matcher.start() + 1;
                continue;
            }
            out.append(text, copied, matcher.start()).append(value);
            copied = matcher.end();
            from = copied;
        }
        return out.append(text, copied, text.length()).toString();
    }

    /** Registers the expansion; false when its identifier is already taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(key(expansion), expansion) == null;
    }

    /** Unregisters the expansion; false when it wasn't registered. */
    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(key(expansion), expansion);
    }

    /** The server's side: forgets every expansion when PlaceholderAPI stops. */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }

    private static String key(PlaceholderExpansion expansion) {
        return expansion.getIdentifier().toLowerCase(Locale.ROOT);
    }
}
