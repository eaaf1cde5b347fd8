package co.callavan.xmoney.core;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs work on Paper's region-aware schedulers, owned by one plugin.
 */
public final class Tasks {

    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs off the server thread, now. Also usable as an Executor: {@code tasks::async}. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    /** Runs off the server thread after {@code delay}, then every {@code period}. */
    public ScheduledTask asyncRepeating(Runnable task, Duration delay, Duration period) {
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
            delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Runs on the thread that owns the player; dropped if they have left. */
    public void entity(Player player, Runnable task) {
        player.getScheduler().execute(plugin, task, null, 0);
    }

    /** Runs where it is safe to answer the sender: a player's own scheduler, else the global one. */
    public void sender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            entity(player, task);
        } else {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        }
    }
}
