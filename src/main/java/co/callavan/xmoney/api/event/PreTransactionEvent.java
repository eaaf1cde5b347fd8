package co.callavan.xmoney.api.event;

import co.callavan.xmoney.api.TransactionKind;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Posted before a balance changes; cancelling it stops the change.
 *
 * <p>Check {@link #isAsync()} before touching anything Bukkit.
 */
public final class PreTransactionEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final BigDecimal change;
    private final TransactionKind kind;
    private final String source;
    private final String reason;
    private final UUID other;
    /**
     * Starts false. Any listener may set or clear it, and the value after the last listener
     * decides the outcome.
     */
    private boolean cancelled;

    public PreTransactionEvent(boolean async, UUID player, BigDecimal change,
                               TransactionKind kind, String source, String reason, UUID other) {
        // The caller decides whether the event is async, and the value must match the thread it is
        // fired from. Bukkit rejects an async event fired from the main thread.
        super(async);
        this.player = player;
        this.change = change;
        this.kind = kind;
        this.source = source;
        this.reason = reason;
        this.other = other;
    }

    /** Whose balance is changing. */
    public UUID player() {
        return player;
    }

    /** The signed amount to apply. */
    public BigDecimal change() {
        return change;
    }

    /** Why it is changing. */
    public TransactionKind kind() {
        return kind;
    }

    /** Who is initiating the change. */
    public String source() {
        return source;
    }

    /** A note saying why. */
    public String reason() {
        return reason;
    }

    /** The other party of the change, if any. */
    public UUID other() {
        return other;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when registering listeners, so it must stay
     * public and static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
