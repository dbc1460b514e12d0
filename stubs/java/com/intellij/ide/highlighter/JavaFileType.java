// Stand-in for IntelliJ's JavaFileType: the file type of Java sources (extension "java").
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

public final class JavaFileType implements FileType {
    public static final JavaFileType INSTANCE = new JavaFileType();

    private JavaFileType() {
    }

    @Override
    public String getName() {
        return "JAVA";
    }

    @Override
    public String getDefaultExtension() {
        return "java";
    }

    @Override
    public boolean isBinary() {
        return false;
    }
}
