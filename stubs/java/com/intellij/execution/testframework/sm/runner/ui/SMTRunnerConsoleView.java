// Stand-in for IntelliJ's SMTRunnerConsoleView: the console of a test run, with its results tree and
// the process output.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ExecutionConsole;

public class SMTRunnerConsoleView implements ExecutionConsole {
    private final SMTestRunnerResultsForm resultsViewer;

    private final String output;

    public SMTRunnerConsoleView(SMTestProxy.SMRootTestProxy root, String output) {
        this.resultsViewer = new SMTestRunnerResultsForm(root);
        this.output = output;
    }

    public SMTestRunnerResultsForm getResultsViewer() {
        return resultsViewer;
    }

    /** The run's console text (stand-in helper). */
    public String getOutput() {
        return output;
    }
}
