package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
