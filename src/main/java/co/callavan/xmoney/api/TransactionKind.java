package co.callavan.xmoney.api;

/**
 * What put the money there.
 */
public enum TransactionKind {
    /** The first time a player is seen. */
    START,
    /** A player paying a player. */
    PAY,
    /** An admin or the console giving money to a player. */
    GIVE,
    /** The other direction. */
    TAKE,
    /** A balance set exactly. */
    SET,
    /** Another plugin calling the API. */
    PLUGIN,
    /** A migration. */
    IMPORT
}
