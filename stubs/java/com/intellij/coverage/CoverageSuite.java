// Stand-in for IntelliJ's CoverageSuite: the coverage data of one run.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;

public interface CoverageSuite {
    ProjectData getCoverageData(CoverageDataManager coverageDataManager);

    String getPresentableName();

    String getCoverageDataFileName();
}
