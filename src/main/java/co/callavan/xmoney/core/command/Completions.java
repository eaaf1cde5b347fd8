package co.callavan.xmoney.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Tab completions commands share. Case is ignored throughout. */
public final class Completions {

    private Completions() {
    }

    /** Online players' names starting with {@code prefix}. */
    public static List<String> players(CommandSender sender, String prefix) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return matching(prefix, names);
    }

    /** As {@link #players(CommandSender, String)}, but nothing without {@code permission} (blank passes). */
    public static List<String> players(CommandSender sender, String prefix, String permission) {
        if (!CommandSpec.permits(sender, permission)) return List.of();
        return players(sender, prefix);
    }

    /** The options starting with {@code prefix}. */
    public static List<String> matching(String prefix, List<String> options) {
        String start = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(start)) matches.add(option);
        }
        return matches;
    }
}
