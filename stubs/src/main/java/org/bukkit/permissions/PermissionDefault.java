// Stand-in for Paper's API, written for xMoney's builds, tests and runs.
package org.bukkit.permissions;

/** Who holds a registered permission when nothing sets it for them. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a sender who is (or isn't) op holds the permission by default. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
