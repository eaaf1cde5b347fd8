package co.callavan.xmoney.core;

import co.callavan.xmoney.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/**
 * What a plugin declares in {@code setup}: its modules, commands, subcommands of its root
 * command and permissions. Declared afresh on every reload.
 */
public final class Setup {

    // Insertion order is kept: modules are enabled in it and disabled in reverse.
    final Map<String, Supplier<Module>> modules = new LinkedHashMap<>();
    final List<CommandSpec> commands = new ArrayList<>();
    final List<CommandSpec> subcommands = new ArrayList<>();
    final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();

    Setup() {
    }

    /** A module; the supplier is only called when no module of that name is running yet. */
    public void module(String name, Supplier<Module> module) {
        modules.put(name, module);
    }

    public void command(CommandSpec command) {
        commands.add(command);
    }

    /** A subcommand of the plugin's root command; its own permission defaults to OP. */
    public void subcommand(CommandSpec command) {
        subcommands.add(command);
        permission(command.permission(), PermissionDefault.OP);
    }

    /** A permission to register; a blank name is skipped, the first default declared wins. */
    public void permission(String name, PermissionDefault byDefault) {
        if (name == null || name.isBlank()) return;
        permissions.putIfAbsent(name, byDefault);
    }
}
