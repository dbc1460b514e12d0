// Stand-in for IntelliJ's MavenRunnerSettings: run options (VM options for mvn, skip tests).
package org.jetbrains.idea.maven.execution;

public class MavenRunnerSettings {
    private String vmOptions = "";

    private boolean skipTests;

    public String getVmOptions() {
        return vmOptions;
    }

    public void setVmOptions(String vmOptions) {
        this.vmOptions = vmOptions == null ? "" : vmOptions;
    }

    public boolean isSkipTests() {
        return skipTests;
    }

    public void setSkipTests(boolean skipTests) {
        this.skipTests = skipTests;
    }
}
