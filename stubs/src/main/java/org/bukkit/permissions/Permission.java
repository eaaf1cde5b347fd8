// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.permissions;

/** A permission node registered with the server, with its default. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        // Like a permission declared without a default: ops only.
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
