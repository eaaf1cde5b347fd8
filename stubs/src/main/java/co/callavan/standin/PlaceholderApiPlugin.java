// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The built-in "PlaceholderAPI" plugin: no jar, just an enabled plugin of that name (so plugins
 * that hook into it do) and the command {@code /papi parse <player> <text...>}.
 */
final class PlaceholderApiPlugin implements Plugin {

    static final String NAME = "PlaceholderAPI";

    private final PluginDescriptionFile description =
        new PluginDescriptionFile(NAME, "1.0.0", PlaceholderApiPlugin.class.getName());
    private final File dataFolder;
    private final Logger logger = Logger.getLogger(NAME);
    private volatile boolean enabled;

    PlaceholderApiPlugin(File pluginsFolder) {
        this.dataFolder = new File(pluginsFolder, NAME);
    }

    /** Turns it on (registering /papi) or off (forgetting every expansion). */
    void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            Bukkit.getCommandMap().register("placeholderapi", new Papi());
        } else {
            Bukkit.getCommandMap().getKnownCommands().values().removeIf(command -> command instanceof Papi);
            PlaceholderAPI.unregisterAll();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return description;
    }

    /** {@code /papi parse <player> <text...>}: answers the text with the player's placeholders filled in. */
    private static final class Papi extends Command {
        private static final String USAGE = "/papi parse <player> <text...>";

        Papi() {
            super("papi", "PlaceholderAPI", USAGE, List.of("placeholderapi"));
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!sender.hasPermission("placeholderapi.parse")) {
                sender.sendMessage(Component.text("You don't have permission to do that."));
                return true;
            }
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                sender.sendMessage(Component.text("Usage: " + USAGE));
                return true;
            }
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(player(sender, args[1]), text)));
            return true;
        }

        // "me" is the sender; an online player by name; else whoever the server knows by it.
        private static OfflinePlayer player(CommandSender sender, String name) {
            if (name.equalsIgnoreCase("me") && sender instanceof OfflinePlayer self) return self;
            OfflinePlayer online = Bukkit.getPlayerExact(name);
            return online != null ? online : Bukkit.getOfflinePlayer(name);
        }
    }
}
