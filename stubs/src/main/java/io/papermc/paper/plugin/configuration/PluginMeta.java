// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package io.papermc.paper.plugin.configuration;

/** What a plugin says about itself. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
