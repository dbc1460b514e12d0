/*
 * Two-case test file kept outside src/test, which AnalyzeUtilTest and BuildUtilTest pass to the
 * host.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GraderBrokenTest {
    @Test
    public void gradeHigh() {
        assertEquals("A", new Grader().grade(90));
    }

    @Test
    public void rank() {
        assertEquals(1, new Grader().rank(90));
    }
}
