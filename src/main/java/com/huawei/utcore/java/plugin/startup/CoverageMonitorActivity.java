/*
 * Starts, for each opened project, a once-a-second poll that watches the coverage run flagged in
 * the project's WorkFlowContext. When a run is flagged and the Coverage tool window is visible, it
 * reads the source method's coverage, first opening the file in an editor if nothing is found. It
 * then clears the running flag, stores the result, publishes it on CoverageFinishedTopic and hides
 * the coverage view.
 */
package com.huawei.utcore.java.plugin.startup;

import com.huawei.utcore.common.utils.EditorUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.topic.CoverageFinishedTopic;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * 覆盖率监控加载事件
 *
 */
public class CoverageMonitorActivity implements StartupActivity {
    @Override
    public void runActivity(@NotNull Project project) {
        LogUtil.info("CoverageMonitorActivity start");
        Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> checkCoverage(project));
        // Polls every second until the project is disposed, starting immediately. Each check
        // runs on the UI thread through invokeLater.
        ScheduledFuture<?> future = AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay(runnable, 0, 1, TimeUnit.SECONDS);
        // cancel(false) lets a tick already running finish; later ticks stop once the project is
        // disposed.
        Disposer.register(project, () -> future.cancel(false));
    }

    private void checkCoverage(Project project) {
        // An invokeLater callback can still run after disposal, so the project is checked again
        // here.
        if (project == null || project.isDisposed()) {
            return;
        }

        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        if (!workFlowContext.isRunningCoverage()) {
            return;
        }
        PsiMethod sourceMethod = workFlowContext.getSourceMethod();
        if (sourceMethod == null) {
            return;
        }
        PsiFile sourceFile = sourceMethod.getContainingFile();
        if (sourceFile == null) {
            return;
        }
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow coverageWindow = toolWindowManager.getToolWindow("Coverage");
        // While the window is missing or hidden, the run stays pending and only the opened state
        // is recorded; the next tick tries again.
        if (coverageWindow == null || !coverageWindow.isVisible()) {
            workFlowContext.setCoverageOpened(false);
            return;
        }
        workFlowContext.setCoverageOpened(true);
        Map<Integer, Boolean> coverage = CoverageUtil.getCoverage(sourceMethod);
        if (coverage.isEmpty()) {
            VirtualFile virtualFile = FileUtils.getVirtualFile(sourceFile);
            // Editor state is captured before openAndScroll, because opening the file would make
            // it present.
            boolean editorOpen = EditorUtil.getEditor(sourceFile).isPresent();
            FileUtils.openAndScroll(virtualFile, sourceMethod);
            // If the editor was already open and coverage is still empty, the run ends with the
            // empty map.
            if (!editorOpen) {
                return; // the flag stays set: the next tick reads the coverage of the editor just opened
            }
        }
        // The flag is cleared and the result stored before publishing, so subscribers see a
        // finished context; syncPublisher delivers to them on this thread before the coverage view
        // is hidden.
        workFlowContext.setRunningCoverage(false);
        workFlowContext.setCoverage(coverage);
        CoverageFinishedTopic publisher = ApplicationManager.getApplication()
                .getMessageBus()
                .syncPublisher(CoverageFinishedTopic.TOPIC);
        publisher.onCoverageFinished(workFlowContext);
        CoverageUtil.hideCoverage(project);
        LogUtil.info("coverage finished");
    }
}
