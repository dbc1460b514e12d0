/*
 * Records an audit entry by printing the owner and the event to standard output.
 */
package ledger;

public class Audit {
    public void record(String owner, String what) {
        System.out.println(owner + ": " + what);
    }
}
