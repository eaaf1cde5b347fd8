// Stand-in for Vault's API, written for xMoney's builds, tests and runs.
package net.milkbowl.vault.economy;

/** What an economy call did: the amount moved, the balance after it, and why it failed if it did. */
public class EconomyResponse {

    /** How a call ended. */
    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
