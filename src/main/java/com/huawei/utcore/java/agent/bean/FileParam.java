package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import lombok.Getter;

import java.io.File;

/**
 * The files of one method under test, from its source ("ori") path, absolute or relative to the
 * project: the unit-test file by the naming convention of PathUtil.replacePath (".../main/.../Foo.java"
 * -> ".../test/.../FooTest.java"; a path that already names a test file keeps its name), its absolute
 * path, its VirtualFile (null while it does not exist) and its content: the content written to it
 * when given, else its current text (an unsaved document first), else "".
 */
@Getter
public class FileParam {
    private final String oriPath;

    private final String oriAbsolutePath;

    private final String testAbsolutePath;

    private final VirtualFile testVirtualFile;

    private final String testFileContent;

    public FileParam(Project project, String oriPath) {
        this(project, oriPath, null);
    }

    public FileParam(Project project, String oriPath, String writeToFileContent) {
        this.oriPath = oriPath;
        this.oriAbsolutePath = toAbsolutePath(project, oriPath);
        this.testAbsolutePath = PathUtil.replacePath(oriAbsolutePath);
        this.testVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(testAbsolutePath);
        this.testFileContent = writeToFileContent != null && !writeToFileContent.isEmpty()
            ? writeToFileContent : readContent(testVirtualFile);
    }

    /**
     * The values as JSON (without the VirtualFile); "oriAbsolutePath" brings a later step back to the
     * same files.
     *
     * @return a new JSONObject
     */
    public JSONObject getJSONFileParam() {
        JSONObject json = new JSONObject();
        json.put("oriPath", oriPath);
        json.put("oriAbsolutePath", oriAbsolutePath);
        json.put("testAbsolutePath", testAbsolutePath);
        json.put("testFileContent", testFileContent);
        return json;
    }

    private static String toAbsolutePath(Project project, String path) {
        String normalized = path == null ? "" : path.replace('\\', '/');
        String basePath = project.getBasePath();
        if (basePath == null || normalized.startsWith(basePath) || new File(normalized).exists()) {
            return normalized;
        }
        String base = basePath.replace('\\', '/');
        return normalized.startsWith("/") ? base + normalized : base + "/" + normalized;
    }

    private static String readContent(VirtualFile file) {
        if (file == null || !file.exists()) {
            return "";
        }
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
        return document == null ? "" : document.getText();
    }

    @Override
    public String toString() {
        return "FileParam{oriAbsolutePath=" + oriAbsolutePath + ", testAbsolutePath=" + testAbsolutePath + "}";
    }
}
