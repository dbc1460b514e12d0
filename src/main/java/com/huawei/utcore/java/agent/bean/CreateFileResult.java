package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A test class written to a temporary directory for a javac run: the .java file's path and the
 * directory to delete afterwards; on failure an empty path, a non-zero code and a message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateFileResult {
    private String filePath = "";

    private String testDirectory;

    private int code;

    private String message;
}
