/*
 * Immutable record of a withdrawal: the owner and the total taken, fee included.
 */
package ledger;

public class Receipt {
    private final String owner;

    private final int total;

    public Receipt(String owner, int total) {
        this.owner = owner;
        this.total = total;
    }

    public String getOwner() {
        return owner;
    }

    public int getTotal() {
        return total;
    }
}
