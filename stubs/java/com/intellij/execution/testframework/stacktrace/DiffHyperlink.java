// Stand-in for IntelliJ's DiffHyperlink: expected (left) and actual (right) of a failed comparison.
package com.intellij.execution.testframework.stacktrace;

public class DiffHyperlink {
    private final String expected;

    private final String actual;

    public DiffHyperlink(String expected, String actual) {
        this.expected = expected;
        this.actual = actual;
    }

    public String getLeft() {
        return expected;
    }

    public String getRight() {
        return actual;
    }
}
