package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/**
 * Keeps the state of the test file after the latest fix step in the workflow context.
 */
public class SnapshotUtil {
    /**
     * Stores the snapshot as the context's current one; its test file content is taken from the
     * context's test file when not set.
     *
     * @param project     the project
     * @param newSnapshot the counts of the step (execute -1 = not run)
     */
    public static void refreshSnapshot(Project project, Snapshot newSnapshot) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        PsiFile testFile = context.getTestFile();
        if (newSnapshot.getTestFileContent() == null && testFile != null) {
            newSnapshot.setTestFileContent(ReadAction.compute(testFile::getText));
        }
        Snapshot previous = context.getSnapshot();
        LogUtil.info("refreshSnapshot: compile errors {} -> {}, execute errors {} -> {}",
                previous == null ? null : previous.getCompileErrorNum(), newSnapshot.getCompileErrorNum(),
                previous == null ? null : previous.getExecuteErrorNum(), newSnapshot.getExecuteErrorNum());
        context.setSnapshot(newSnapshot);
    }
}
