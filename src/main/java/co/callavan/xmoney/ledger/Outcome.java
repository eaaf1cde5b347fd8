/*
 * Records a balance change's status, the amount moved and the balance that followed.
 */
package co.callavan.xmoney.ledger;

import co.callavan.xmoney.api.TransactionResult;

/** The result of a balance change. */
public record Outcome(TransactionResult.Status status, long amount, long balance) {
    public boolean success() {
        return status == TransactionResult.Status.SUCCESS;
    }

    /**
     * A refusal always reports zero moved, alongside the balance as it stood.
     */
    static Outcome failed(TransactionResult.Status status, long balance) {
        return new Outcome(status, 0, balance);
    }
}
