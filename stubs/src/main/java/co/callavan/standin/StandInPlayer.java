// The stand-in Paper server, written for xMoney's runs and tests.
package co.callavan.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * An online player: one object per stay, from join to quit. Its id is the offline-mode one; what
 * it is sent is recorded and printed by the server.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final boolean playedBefore;
    private volatile boolean online = true;
    private final EntityScheduler scheduler = new Tasks();

    StandInPlayer(StandInServer server, UUID id, String name, boolean playedBefore) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    /** Marks the player gone: their entity tasks retire from now on. */
    void left() {
        online = false;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Whether the server had seen this player before this stay began. */
    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(id, node);
    }

    @Override
    public void sendMessage(Component message) {
        server.deliver(name, message);
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String toString() {
        return "Player{" + name + ", " + id + "}";
    }

    /** The player's own scheduler: tasks run on the server thread while they stay online. */
    private final class Tasks implements EntityScheduler {
        @Override
        public boolean execute(Plugin plugin, Runnable task, Runnable retired, long delayTicks) {
            if (!online) return false;
            Scheduler.Task tracked = server.scheduler().task(plugin);
            // A player who quits before the task's turn retires it instead.
            server.scheduler().later(delayTicks, () -> tracked.once(() -> {
                if (online) {
                    task.run();
                } else if (retired != null) {
                    retired.run();
                }
            }));
            return true;
        }
    }
}
