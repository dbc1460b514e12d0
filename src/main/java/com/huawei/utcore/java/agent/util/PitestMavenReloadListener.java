/*
 * Runs a callback once after a forced Maven reload of a module and then unregisters itself.
 * reloadAndRun creates a Disposable registered under the project and adds this listener bound to
 * it. It then triggers the update on a pooled thread. When the import completes, the callback runs
 * and the Disposable is disposed, which detaches the listener; if starting the update throws, the
 * Disposable is disposed at once and the callback never runs.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Collections;

import lombok.Data;

import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听 Maven 项目刷新完成，执行回调后释放监听
 */
@Data
public class PitestMavenReloadListener implements MavenProjectsManager.Listener {
    private static final Logger log = LoggerFactory.getLogger(PitestMavenReloadListener.class);
    private Project project;
    private Runnable onReloadFinished;
    /**
     * Lifetime handle passed to addManagerListener; disposing it removes this listener.
     */
    private Disposable disposable;

    public PitestMavenReloadListener(final Project project, Runnable onReloadFinished, Disposable disposable) {
        this.project = project;
        this.onReloadFinished = onReloadFinished;
        this.disposable = disposable;
    }

    @Override
    public void projectImportCompleted() {
        try {
            if (onReloadFinished != null) {
                onReloadFinished.run();
            }
        } catch (final Exception e) {
            LogUtil.error("projectImportCompleted error ", e);
        } finally {
            // Disposal sits in finally so the listener is detached even if the callback throws;
            // invokeLater defers it until this notification has returned.
            ApplicationManager.getApplication().invokeLater(() -> Disposer.dispose(disposable));
        }
    }

    /**
     * 刷新 module 后执行
     *
     * @param module 待刷新的模块
     * @param runnable 刷新完成后执行的任务
     */
    public static void reloadAndRun(Module module, Runnable runnable) {
        Project project = module.getProject();

        Disposable disposable = Disposer.newDisposable("PiTestMavenReloadListener-" + module.getName());
        // Parenting to the project makes the Disposable, and with it the listener, go away on
        // project close even if no import ever completes.
        Disposer.register(project, disposable);

        PitestMavenReloadListener reloadListener = new PitestMavenReloadListener(project, runnable, disposable);

        MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);
        mavenProjectsManager.addManagerListener(reloadListener, disposable);

        // The forced update is started off the calling thread; only exceptions thrown while
        // starting it reach the catch below.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                MavenProject mavenProject = mavenProjectsManager.findProject(module);
                mavenProjectsManager.forceUpdateProjects(Collections.singletonList(mavenProject));
            } catch (final Exception ex) {
                Disposer.dispose(disposable);
                LogUtil.error("PitestMavenReloadListener reloadAndRun error ", ex);
            }
        });
    }


}
