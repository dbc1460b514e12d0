// Stand-in for IntelliJ's BaseCoverageSuite: a run's coverage, loaded from the intellij-coverage-agent's
// data file.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;

public class BaseCoverageSuite implements CoverageSuite {
    private final String name;

    private final File dataFile;

    private final ProjectData data;

    public BaseCoverageSuite(String name, File dataFile, ProjectData data) {
        this.name = name;
        this.dataFile = dataFile;
        this.data = data;
    }

    @Override
    public ProjectData getCoverageData(CoverageDataManager coverageDataManager) {
        return data;
    }

    @Override
    public String getPresentableName() {
        return name;
    }

    @Override
    public String getCoverageDataFileName() {
        return dataFile.getPath();
    }

    public void deleteCachedCoverageData() {
        dataFile.delete();
    }

    @Override
    public String toString() {
        return "CoverageSuite(" + name + ")";
    }
}
