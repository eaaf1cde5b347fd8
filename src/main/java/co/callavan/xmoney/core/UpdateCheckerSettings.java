package co.callavan.xmoney.core;

import co.callavan.xmoney.core.config.Comment;

/**
 * Whether to look for new releases. No release source is named for this build, so nothing
 * is checked either way; the setting is kept so config.yml stays stable.
 */
public record UpdateCheckerSettings(
    @Comment("No release source is set for this build, so nothing is checked yet.") boolean enabled) {

    public static final UpdateCheckerSettings DEFAULTS = new UpdateCheckerSettings(false);
}
