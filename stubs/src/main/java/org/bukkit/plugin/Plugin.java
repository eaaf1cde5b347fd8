// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {

    String getName();

    /** plugins/&lt;name&gt;, where the plugin keeps its files. */
    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();
}
