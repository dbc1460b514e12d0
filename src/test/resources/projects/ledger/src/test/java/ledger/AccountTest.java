/*
 * JUnit 5 tests of Account, run with Mockito's extension, which builds a mock Audit and injects it
 * into a new Account before each test.
 */
package ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class AccountTest {
    @Mock
    private Audit audit;

    @InjectMocks
    private Account account;

    @Test
    void depositAdds() {
        // The expected 5 holds only if a newly injected Account starts at a zero balance.
        account.deposit(5);
        assertEquals(5, account.getBalance());
    }

    @Test
    void withdrawRefused() {
        // Expects a withdrawal of 10 from a fresh Account to return null rather than throw.
        assertNull(account.withdraw(10));
    }
}
