package co.callavan.xmoney.core;

import co.callavan.xmoney.core.text.Theme;

/**
 * What the framework reads from every plugin's config record.
 */
public interface XenaConfig {
    /** What commands answer when they fail. */
    ErrorMessages errorMessages();

    /** The look every message takes its tags from. */
    Theme theme();
}
