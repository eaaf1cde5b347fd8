package co.callavan.xmoney.ledger;

import java.util.UUID;

/** An account. Balance mutates under this object's monitor; the identity is immutable. */
public final class Account {
    private final UUID id;
    private final boolean player;
    // The latest name observed; the name index is keyed on it.
    private volatile String name;
    // Written under this object's monitor, read freely.
    volatile long balance;
    // Credits posted on a shared ledger since the account was loaded.
    long pending;

    Account(UUID id, String name, boolean player, long balance) {
        this.id = id;
        this.name = name;
        this.player = player;
        this.balance = balance;
    }

    public UUID id() {
        return id;
    }

    /** The latest name this account was seen under, or the start of its id when it has none. */
    public String name() {
        String current = this.name;
        // An empty or missing name shows as the first eight characters of the UUID string, the hex
        // group before the first hyphen.
        return current == null || current.isEmpty() ? id.toString().substring(0, 8) : current;
    }

    /** The raw name for stores, empty instead of a placeholder. */
    String storedName() {
        String current = this.name;
        // Stores always get a non-null string; an empty string means nameless, which the name
        // index never binds.
        return current == null ? "" : current;
    }

    void name(String name) {
        this.name = name;
    }

    public boolean player() {
        return player;
    }

    public long balance() {
        return balance;
    }
}
