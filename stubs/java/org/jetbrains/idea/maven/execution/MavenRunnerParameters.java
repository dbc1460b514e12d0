// Stand-in for IntelliJ's MavenRunnerParameters: where and with which goals mvn runs.
package org.jetbrains.idea.maven.execution;

import java.util.ArrayList;
import java.util.List;

public class MavenRunnerParameters {
    private String workingDirPath;

    private String pomFileName;

    private List<String> goals = new ArrayList<>();

    public String getWorkingDirPath() {
        return workingDirPath;
    }

    public void setWorkingDirPath(String workingDirPath) {
        this.workingDirPath = workingDirPath;
    }

    public String getPomFileName() {
        return pomFileName;
    }

    public void setPomFileName(String pomFileName) {
        this.pomFileName = pomFileName;
    }

    public List<String> getGoals() {
        return goals;
    }

    public void setGoals(List<String> goals) {
        this.goals = goals == null ? new ArrayList<>() : new ArrayList<>(goals);
    }
}
