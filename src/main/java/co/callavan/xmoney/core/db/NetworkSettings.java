package co.callavan.xmoney.core.db;

import co.callavan.xmoney.core.config.Comment;

/** Whether this server shares its database with other servers, which then hear of each other's changes. */
public record NetworkSettings(
    @Comment({
        "true on every server that shares the database. Needs storage type mysql; on sqlite",
        "the server runs alone."
    }) boolean enabled) {

    /** A server on its own. */
    public static final NetworkSettings DEFAULTS = new NetworkSettings(false);
}
