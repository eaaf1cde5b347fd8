package co.callavan.xmoney.core;

/**
 * A part of a plugin that runs while it is declared in setup. Enabled once when first
 * declared, disabled when no longer declared or when the plugin stops.
 */
public interface Module {
    void enable();

    void disable();
}
