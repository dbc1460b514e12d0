// Stand-in for IntelliJ's PsiFileFactory: in-memory (non-physical, editable) files made from text.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.JavaFileImpl;
import com.intellij.psi.impl.PlainFileImpl;
import com.intellij.testFramework.LightVirtualFile;

public class PsiFileFactory {
    private final Project project;

    public PsiFileFactory(Project project) {
        this.project = project;
    }

    public static PsiFileFactory getInstance(Project project) {
        return project.getService(PsiFileFactory.class);
    }

    /** A Java file when the type is Java (extension "java") or the name ends with ".java". */
    public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
        return createFileFromText(name, fileType, text, 0, false);
    }

    /** With the event system enabled, the file gets an in-memory virtual file holding its text. */
    public PsiFile createFileFromText(String name, FileType fileType, CharSequence text, long modificationStamp,
        boolean eventSystemEnabled) {
        boolean java = fileType != null && "java".equalsIgnoreCase(fileType.getDefaultExtension());
        return create(name, text, java || (name != null && name.endsWith(".java")), eventSystemEnabled);
    }

    public PsiFile createFileFromText(String name, CharSequence text) {
        return create(name, text, name != null && name.endsWith(".java"), false);
    }

    private PsiFile create(String name, CharSequence text, boolean java, boolean withVirtualFile) {
        PsiManager manager = PsiManager.getInstance(project);
        String fileName = name == null ? "" : name;
        LightVirtualFile file = withVirtualFile ? new LightVirtualFile(fileName, text) : null;
        return java ? new JavaFileImpl(manager, file, fileName, text) : new PlainFileImpl(manager, file, fileName, text);
    }
}
