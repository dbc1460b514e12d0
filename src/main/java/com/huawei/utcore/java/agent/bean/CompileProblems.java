package com.huawei.utcore.java.agent.bean;

import com.intellij.openapi.vfs.VirtualFile;

import lombok.Data;

/**
 * One ERROR-level problem of a file: the file, the compiler's description, its 1-based start and end
 * lines and the code of the start line.
 */
@Data
public class CompileProblems {
    private VirtualFile file;

    private String description;

    private int startLine;

    private int endLine;

    private String codeLine;
}
