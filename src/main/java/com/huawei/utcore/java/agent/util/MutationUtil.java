/*
 * Builds the expected location of a PIT HTML report for a method's source file. It starts from the
 * first content root of the method's module and follows the layout
 * root/target/pit-reports/package/file.html.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.ProjectUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.io.File;

public class MutationUtil {
    public static File getPiTestReportFile(PsiMethod sourceMethod) {
        Module module = ProjectUtil.getModule(sourceMethod);
        ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
        VirtualFile[] contentRoots = rootManager.getContentRoots();
        String root = contentRoots[0].getPath();
        StringBuilder reportFilePath = new StringBuilder(root + "/target/pit-reports/");
        PsiFile containingFile = sourceMethod.getContainingFile();
        // Non-Java files yield new File(""), so callers get a File rather than null.
        if (!(containingFile instanceof PsiJavaFile)) {
            return new File("");
        }
        PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
        // Example: root "/p", package "com.a" and file "Foo.java" give
        // "/p/target/pit-reports/com.a" + separator + "Foo.java.html".
        reportFilePath.append(ReadAction.compute(psiJavaFile::getPackageName))
                .append(File.separator)
                .append(psiJavaFile.getName())
                .append(".html");
        return new File(reportFilePath.toString());
    }
}
