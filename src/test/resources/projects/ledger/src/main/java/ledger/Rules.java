/*
 * Withdrawal limit: the balance, or zero when the balance is negative.
 */
package ledger;

public final class Rules {
    public static int limit(int balance) {
        return Math.max(balance, 0);
    }
}
