package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Project-model look-ups for PSI elements.
 */
public class ProjectUtil {
    /**
     * The module holding the element's file.
     *
     * @param element element
     * @return the module, or null for an element without a file on disk or outside every module
     */
    public static Module getModule(PsiElement element) {
        if (element == null) {
            return null;
        }
        return ReadAction.compute(() -> {
            PsiFile file = element.getContainingFile();
            VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
            return virtualFile == null ? null : ModuleUtil.findModuleForFile(virtualFile, element.getProject());
        });
    }
}
