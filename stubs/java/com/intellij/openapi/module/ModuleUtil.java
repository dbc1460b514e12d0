// Stand-in for IntelliJ's ModuleUtil: the module whose folder holds a file (the innermost one).
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;

public class ModuleUtil {
    public static Module findModuleForFile(VirtualFile file, Project project) {
        if (file == null || project == null) {
            return null;
        }
        Path path = file.toNioPath().toAbsolutePath().normalize();
        Module best = null;
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            if (path.startsWith(module.getModuleNioDir()) && (best == null
                || module.getModuleNioDir().getNameCount() > best.getModuleNioDir().getNameCount())) {
                best = module;
            }
        }
        return best;
    }

    /** The module of a PSI file on disk; null for a file made from text. */
    public static Module findModuleForFile(PsiFile file) {
        return file == null ? null : findModuleForFile(file.getVirtualFile(), file.getProject());
    }
}
