// Stand-in for PlaceholderAPI, written for xMoney's builds, tests and runs.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** A plugin's placeholders, {@code %<identifier>_<params>%}. */
public abstract class PlaceholderExpansion {

    /** The part before the first underscore; matched without regard to case. */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /**
     * The value of one placeholder.
     *
     * @param player who it is shown to or about, or null
     * @param params what follows the identifier and underscore
     * @return the value, or null for a placeholder this expansion doesn't have
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when another expansion holds the identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
