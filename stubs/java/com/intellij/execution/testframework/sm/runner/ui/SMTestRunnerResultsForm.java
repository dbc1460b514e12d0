// Stand-in for IntelliJ's SMTestRunnerResultsForm: the results view holding a test run's tree.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;

public class SMTestRunnerResultsForm {
    private final SMTestProxy.SMRootTestProxy root;

    public SMTestRunnerResultsForm(SMTestProxy.SMRootTestProxy root) {
        this.root = root;
    }

    public SMTestProxy.SMRootTestProxy getTestsRootNode() {
        return root;
    }
}
