// Stand-in for IntelliJ's CoverageDataManager: the project's coverage suites and suite listeners. When a
// run with coverage ends, it loads the agent's data file into a suite, annotates the files, tells the
// listeners and shows the "Coverage" tool window, as the IDE does.
package com.intellij.coverage;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.rt.coverage.util.ProjectDataLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoverageDataManager {
    private final Project project;

    private final List<CoverageSuite> suites = new CopyOnWriteArrayList<>();

    private final List<CoverageSuiteListener> listeners = new CopyOnWriteArrayList<>();

    public CoverageDataManager(Project project) {
        this.project = project;
    }

    public static CoverageDataManager getInstance(Project project) {
        return project.getService(CoverageDataManager.class);
    }

    public void addSuiteListener(CoverageSuiteListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    public void removeSuiteListener(CoverageSuiteListener listener) {
        listeners.remove(listener);
    }

    public CoverageSuite[] getSuites() {
        return suites.toArray(new CoverageSuite[0]);
    }

    public void removeCoverageSuite(CoverageSuite suite) {
        suites.remove(suite);
        if (suite instanceof BaseCoverageSuite) {
            ((BaseCoverageSuite) suite).deleteCachedCoverageData();
        }
    }

    /** Called by the coverage runner when the run's JVM has ended and written its data file. */
    public void coverageRunFinished(ExecutionEnvironment env, File dataFile) {
        ProjectData data = dataFile.isFile() ? ProjectDataLoader.load(dataFile) : null;
        if (data == null) {
            System.err.println("[coverage] no coverage data in " + dataFile);
        }
        CoverageSuite suite = new BaseCoverageSuite(env.getRunnerAndConfigurationSettings().getName(), dataFile, data);
        suites.add(suite);
        CoverageEditorAnnotatorImpl.annotate(project, data);
        for (CoverageSuiteListener listener : listeners) {
            try {
                listener.coverageGathered(suite);
                listener.beforeSuiteChosen();
                listener.afterSuiteChosen();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ToolWindow coverageWindow = ToolWindowManager.getInstance(project).getToolWindow("Coverage");
        if (coverageWindow != null) {
            coverageWindow.show();
        }
    }
}
