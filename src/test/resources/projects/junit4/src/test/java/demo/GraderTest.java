/*
 * JUnit 4 counterpart of grader's GraderTest, run against grader's Grader once the test copies it
 * in.
 */
package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraderTest {
    @Test
    public void gradeHigh() {
        assertEquals("A", new Grader().grade(95));
    }

    @Test
    public void gradeLow() {
        assertEquals("C", new Grader().grade(50));
    }
}
