// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.configuration.file;

/** How a {@link YamlConfiguration} is saved. */
public final class YamlConfigurationOptions {

    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    /** Text written above the keys, each line as a comment. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Whether saving writes the defaults of keys that aren't set. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
