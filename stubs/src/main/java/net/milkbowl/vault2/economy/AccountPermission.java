// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault2.economy;

/** What a member of a shared account may do. */
public enum AccountPermission {
    DEPOSIT, WITHDRAW, BALANCE, TRANSFER_OWNERSHIP, INVITE_MEMBER, REMOVE_MEMBER, CHANGE_MEMBER_PERMISSION, OWNER,
    DELETE
}
