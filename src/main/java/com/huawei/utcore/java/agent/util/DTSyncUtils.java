/*
 * Pushes a file that changed on disk back into the IDE. It refreshes the virtual file system,
 * reloads the file's PSI from disk, and can then schedule a refresh of the VCS changes view.
 */
package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ChangesViewManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public class DTSyncUtils {
    public static void syncFileToMemory(Project project, VirtualFile virtualFile) {
        DTLogUtils.printTimeLog("enter syncFileToMemory");
        // The refresh and the reload both run inside one write action. Passing false makes the
        // refresh synchronous, so the PSI lookup below sees the refreshed file.
        ApplicationManager.getApplication().runWriteAction(() -> {
            VirtualFileManager.getInstance().refreshWithoutFileWatcher(false);
            if (virtualFile.getFileType().isBinary()) {
                // binary files are not reloaded into PSI
                return;
            }
            PsiFile psiFile = ReadAction.compute(() -> {
                return PsiManager.getInstance(project).findFile(virtualFile);
            });
            // The file may have no PSI, or invalid PSI, after the refresh; only a valid PsiFile is
            // reloaded.
            if (psiFile != null && psiFile.isValid()) {
                PsiManager.getInstance(project).reloadFromDisk(psiFile);
            }
        });
        DTLogUtils.printTimeLog("exit syncFileToMemory");
    }

    public static void syncFileCore(Project project, VirtualFile virtualFile) {
        // Memory is synced first, so the changes-view refresh scheduled next works from the
        // reloaded content.
        DTSyncUtils.syncFileToMemory(project, virtualFile);
        ChangesViewManager.getInstance(project).scheduleRefresh();
    }
}
