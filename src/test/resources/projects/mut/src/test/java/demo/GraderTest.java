/*
 * Checks Grader at one high and one low score: 95 gives A and 10 gives C.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraderTest {
    @Test
    void gradesHighAndLowScores() {
        assertEquals("A", new Grader().grade(95));
        assertEquals("C", new Grader().grade(10));
    }
}
