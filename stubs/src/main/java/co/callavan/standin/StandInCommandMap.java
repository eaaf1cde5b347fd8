// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by lower-case label, and the dispatch of a typed line. */
final class StandInCommandMap implements CommandMap {

    static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    private final Logger log;
    // Live: plugins remove their labels through getKnownCommands(); read from any thread.
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommandMap(Logger log) {
        this.log = log;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean named = claim(command.getName(), command);
        claim(prefix + ":" + command.getName(), command);
        for (String alias : command.getAliases()) {
            claim(alias, command);
            claim(prefix + ":" + alias, command);
        }
        return named;
    }

    // A label another command holds stays with it.
    private boolean claim(String label, Command command) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        if (key.isEmpty()) return false;
        Command holder = known.putIfAbsent(key, command);
        return holder == null || holder == command;
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a typed command line (with or without its slash) for the sender; an unknown label gets
     * the unknown-command answer. Call on the server thread.
     */
    void dispatch(CommandSender sender, String line) {
        String typed = line.strip();
        if (typed.startsWith("/")) typed = typed.substring(1);
        List<String> words = new ArrayList<>(Arrays.asList(typed.split(" +")));
        String label = words.removeFirst();
        Command command = label.isEmpty() ? null : getCommand(label);
        if (command == null) {
            sender.sendMessage(Component.text(UNKNOWN));
            return;
        }
        try {
            command.execute(sender, label, words.toArray(String[]::new));
        } catch (RuntimeException | LinkageError e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + typed + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }
}
