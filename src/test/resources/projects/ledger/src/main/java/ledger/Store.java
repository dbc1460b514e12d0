/*
 * One-method contract through which a Receipt is handed over to be saved.
 */
package ledger;

public interface Store {
    void save(Receipt receipt);
}
