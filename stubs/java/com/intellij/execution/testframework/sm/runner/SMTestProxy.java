// Stand-in for IntelliJ's SMTestProxy: a node of a test run's result tree (root, one suite per class,
// one leaf per test) with its state, failure message, stack trace and expected/actual.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.testframework.stacktrace.DiffHyperlink;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy {
    private final String name;

    private final boolean suite;

    private final List<SMTestProxy> children = new ArrayList<>();

    private SMTestProxy parent;

    private TestStateInfo.Magnitude magnitude = TestStateInfo.Magnitude.NOT_RUN_INDEX;

    private String errorMessage;

    private String stacktrace;

    private DiffHyperlink diffViewerProvider;

    /**
     * The location URL is dropped in this stub, whereas IntelliJ's SMTestProxy keeps it.
     */
    public SMTestProxy(String name, boolean suite, String locationUrl) {
        this.name = name;
        this.suite = suite;
    }

    public String getName() {
        return name;
    }

    public boolean isSuite() {
        return suite;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public synchronized void addChild(SMTestProxy child) {
        children.add(child);
        child.parent = this;
    }

    public synchronized List<? extends SMTestProxy> getChildren() {
        return new ArrayList<>(children);
    }

    public SMTestProxy getParent() {
        return parent;
    }

    public SMTestProxy getRoot() {
        SMTestProxy node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /** The leaf's own state; a suite's state is the worst of its children's. */
    public TestStateInfo.Magnitude getMagnitudeInfo() {
        if (isLeaf()) {
            return magnitude;
        }
        TestStateInfo.Magnitude worst = TestStateInfo.Magnitude.PASSED_INDEX;
        for (SMTestProxy child : getChildren()) {
            if (child.getMagnitudeInfo().getSortWeight() > worst.getSortWeight()) {
                worst = child.getMagnitudeInfo();
            }
        }
        return worst;
    }

    public void setMagnitude(TestStateInfo.Magnitude magnitude) {
        this.magnitude = magnitude;
    }

    public boolean isPassed() {
        TestStateInfo.Magnitude state = getMagnitudeInfo();
        return state == TestStateInfo.Magnitude.PASSED_INDEX || state == TestStateInfo.Magnitude.COMPLETE_INDEX;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setTestFailed(String message, String stackTrace, boolean testError) {
        this.magnitude = testError ? TestStateInfo.Magnitude.ERROR_INDEX : TestStateInfo.Magnitude.FAILED_INDEX;
        this.errorMessage = message;
        this.stacktrace = stackTrace;
    }

    public void setTestComparisonFailed(String message, String stackTrace, String actual, String expected) {
        setTestFailed(message, stackTrace, false);
        this.diffViewerProvider = new DiffHyperlink(expected, actual);
    }

    public void setTestIgnored(String reason, String stackTrace) {
        this.magnitude = TestStateInfo.Magnitude.IGNORED_INDEX;
        this.errorMessage = reason;
        this.stacktrace = stackTrace;
    }

    public DiffHyperlink getDiffViewerProvider() {
        return diffViewerProvider;
    }

    @Override
    public String toString() {
        return name + " " + getMagnitudeInfo();
    }

    /** The invisible root of a run's tree. */
    public static class SMRootTestProxy extends SMTestProxy {
        public SMRootTestProxy() {
            super("[root]", true, null);
        }
    }
}
