package com.huawei.utcore.common.utils;

import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

/**
 * In-memory PSI files.
 */
public class PsiFileUtil {
    /**
     * An in-memory (non-physical, editable) Java file with the given text, parsed as Java whatever
     * the name (which may be "").
     *
     * @param project project whose classes the file's names resolve against
     * @param fileName file name, e.g. "FooTest.java"
     * @param text Java source
     * @return a PsiJavaFile
     */
    public static PsiFile createPsiJavaFile(Project project, String fileName, String text) {
        return ReadAction.compute(() -> PsiFileFactory.getInstance(project)
            .createFileFromText(fileName == null ? "" : fileName, JavaFileType.INSTANCE, text == null ? "" : text,
                System.currentTimeMillis(), true));
    }
}
