package co.callavan.xmoney.core;

import co.callavan.xmoney.core.command.CommandSpec;
import co.callavan.xmoney.core.command.Subcommands;
import co.callavan.xmoney.core.config.ConfigSpec;
import co.callavan.xmoney.core.text.Message;
import co.callavan.xmoney.core.text.Theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin's life: loads config.yml through {@link #configSpec()}, calls {@link #setup}
 * and runs what it declares (modules, permissions, commands and a root command named after
 * the plugin holding the subcommands and {@code reload}). {@link #reload()} declares afresh
 * from the file; modules declared again under the same name keep running.
 *
 * @param <C> the plugin's config record
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

    private static final Message RELOADED = Message.of("<prefix><success>Reloaded</success> config.yml.");

    private final Tasks tasks = new Tasks(this);
    // Read from async tasks too (Bank reads config() off the server thread), hence volatile.
    private volatile C config;
    private Metrics metrics;
    // Running modules by name, in the order they were declared.
    private Map<String, Module> modules = new LinkedHashMap<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();

    protected abstract ConfigSpec<C> configSpec();

    protected abstract int bStatsId();

    /** Declares modules, commands and permissions from the config; runs again on every reload. */
    protected abstract void setup(Setup setup, C config);

    /** Called last when the plugin is disabled, after modules and commands are gone. */
    protected void shutdown() {
    }

    /** The config in force. */
    public C config() {
        return config;
    }

    public Tasks tasks() {
        return tasks;
    }

    @Override
    public final void onEnable() {
        loadConfig();
        try {
            metrics = new Metrics(this, bStatsId());
        } catch (RuntimeException e) {
            // Metrics are no reason for the plugin not to run.
            getLogger().log(Level.WARNING, "bStats didn't start", e);
        }
        declare();
    }

    @Override
    public final void onDisable() {
        List<String> names = new ArrayList<>(modules.keySet());
        for (String name : names.reversed()) disable(name, modules.get(name));
        modules = new LinkedHashMap<>();
        unregisterCommands();
        removePermissions();
        if (metrics != null) metrics.shutdown();
        shutdown();
    }

    /** Reads config.yml again and declares afresh (what {@code /<plugin> reload} runs). */
    public void reload() {
        loadConfig();
        declare();
    }

    private void loadConfig() {
        config = configSpec().load(getDataFolder().toPath().resolve("config.yml"), getLogger());
        Theme.use(config.theme());
    }

    private String id() {
        return getName().toLowerCase(Locale.ROOT);
    }

    /** Calls setup and makes the running modules, permissions and commands match it. */
    private void declare() {
        Setup setup = new Setup();
        setup(setup, config);
        setup.subcommand(CommandSpec.named("reload")
            .permission(id() + ".reload")
            .description("Reads config.yml again.")
            .usage("/" + id() + " reload")
            .executes(invocation -> {
                reload();
                RELOADED.send(invocation.sender());
            }));

        // Modules no longer declared stop first, newest first.
        List<String> running = new ArrayList<>(modules.keySet());
        for (String name : running.reversed()) {
            if (!setup.modules.containsKey(name)) disable(name, modules.get(name));
        }
        Map<String, Module> next = new LinkedHashMap<>();
        for (Map.Entry<String, Supplier<Module>> declared : setup.modules.entrySet()) {
            String name = declared.getKey();
            Module module = modules.get(name);
            if (module == null) module = enable(name, declared.getValue());
            if (module != null) next.put(name, module);
        }
        modules = next;

        removePermissions();
        PluginManager manager = Bukkit.getPluginManager();
        for (Map.Entry<String, PermissionDefault> permission : setup.permissions.entrySet()) {
            // One declared elsewhere (another plugin's plugin.yml) keeps its own default.
            if (manager.getPermission(permission.getKey()) != null) continue;
            manager.addPermission(new Permission(permission.getKey(), permission.getValue()));
            permissions.add(permission.getKey());
        }

        unregisterCommands();
        for (CommandSpec spec : setup.commands) register(spec);
        List<CommandSpec> subcommands = List.copyOf(setup.subcommands);
        register(CommandSpec.named(id())
            .description(getName() + "'s own commands.")
            .usage("/" + id() + " " + Subcommands.names(subcommands))
            .completes(Subcommands.completer(subcommands))
            .executes(Subcommands.executor(subcommands)));
    }

    private Module enable(String name, Supplier<Module> supplier) {
        try {
            Module module = supplier.get();
            module.enable();
            return module;
        } catch (RuntimeException e) {
            // One broken module shouldn't take the rest down; it isn't kept, so it isn't disabled.
            getLogger().log(Level.SEVERE, "Module " + name + " failed to start", e);
            return null;
        }
    }

    private void disable(String name, Module module) {
        try {
            module.disable();
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Module " + name + " failed to stop", e);
        }
    }

    private void removePermissions() {
        for (String name : permissions) Bukkit.getPluginManager().removePermission(name);
        permissions.clear();
    }

    private void register(CommandSpec spec) {
        Command command = new SpecCommand(spec);
        Bukkit.getCommandMap().register(id(), command);
        commands.add(command);
    }

    private void unregisterCommands() {
        Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
        for (Command command : commands) {
            // Every label it holds: name, aliases and their prefixed forms.
            List<String> labels = known.entrySet().stream()
                .filter(entry -> entry.getValue() == command)
                .map(Map.Entry::getKey)
                .toList();
            for (String label : labels) known.remove(label);
        }
        commands.clear();
    }

    /** A command in the server's command map that runs a {@link CommandSpec}. */
    private final class SpecCommand extends Command {
        private final CommandSpec spec;

        SpecCommand(CommandSpec spec) {
            super(spec.name(), Objects.requireNonNullElse(spec.description(), ""),
                Objects.requireNonNullElse(spec.usage(), ""), Objects.requireNonNullElse(spec.aliases(), List.of()));
            this.spec = spec;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            spec.execute(sender, label, args, config().errorMessages(), getLogger());
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return spec.complete(sender, args);
        }
    }
}
