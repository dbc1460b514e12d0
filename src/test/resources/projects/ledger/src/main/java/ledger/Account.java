/*
 * Bank account that holds a balance, an audit and the receipts it issued. withdraw refuses an
 * amount below 1 or above Rules.limit of the balance, and records the refusal. Otherwise it
 * deducts the amount plus a fee, then stores and returns a receipt.
 */
package ledger;

import java.util.ArrayList;
import java.util.List;

public class Account {
    // the owner's name
    private final String owner;

    private final Audit audit;

    private final List<Receipt> receipts = new ArrayList<>();

    private int balance;

    public Account(String owner, Audit audit) {
        this.owner = owner;
        this.audit = audit;
    }

    /**
     * Takes money out, with a fee.
     */
    public Receipt withdraw(int amount) {
        if (amount <= 0 || amount > Rules.limit(balance)) {
            audit.record(owner, "refused");
            return null;
        }
        // The fee is 2 above 100 and 1 otherwise, so withdrawing 150 costs 152 and withdrawing 50
        // costs 51.
        int total = amount + fee(amount);
        balance -= total;
        Receipt receipt = new Receipt(owner, total);
        receipts.add(receipt);
        return receipt;
    }

    public void deposit(int amount) {
        balance += amount;
    }

    public int getBalance() {
        return balance;
    }

    private int fee(int amount) {
        return amount > 100 ? 2 : 1;
    }
}
