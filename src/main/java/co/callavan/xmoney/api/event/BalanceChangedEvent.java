package co.callavan.xmoney.api.event;

import co.callavan.xmoney.api.TransactionKind;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Posted after a player's balance has changed. Always asynchronous.
 *
 * <p>Use {@link PreTransactionEvent} to veto a change before it happens.
 */
public final class BalanceChangedEvent extends Event {

    /**
     * Each event class needs its own static HandlerList, returned by both getHandlers and
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final BigDecimal change;
    private final BigDecimal balance;
    private final TransactionKind kind;
    private final String source;
    private final String reason;
    private final UUID other;

    public BalanceChangedEvent(UUID player, BigDecimal change, BigDecimal balance,
                               TransactionKind kind, String source, String reason, UUID other) {
        // Passing true marks the event asynchronous. Bukkit refuses to fire it from the main
        // server thread, so listeners must not call main-thread-only API.
        super(true);
        this.player = player;
        this.change = change;
        this.balance = balance;
        this.kind = kind;
        this.source = source;
        this.reason = reason;
        this.other = other;
    }

    /** Whose balance changed. */
    public UUID player() {
        return player;
    }

    /** The signed amount applied. */
    public BigDecimal change() {
        return change;
    }

    /** Their balance from now on. */
    public BigDecimal balance() {
        return balance;
    }

    /** Why it changed. */
    public TransactionKind kind() {
        return kind;
    }

    /** Who initiated the change. */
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
