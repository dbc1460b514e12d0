/*
 * One passing test, used where BuildUtilTest needs a test file that compiles.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GraderPassTest {
    @Test
    public void gradeHigh() {
        assertEquals("A", new Grader().grade(90));
    }
}
