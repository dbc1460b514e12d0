/*
 * JUnit 5 test file of the calc project, which CoverageMonitorActivityTest opens.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CalculatorTest {
    @Test
    public void testAdd() {
        Calculator calc = new Calculator();
        assertEquals(4, calc.plus(1, 2));
    }
}
