package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import lombok.Data;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

/**
 * The DT-Agent state of one project, kept for the project by its service container: the source file
 * being worked on, the methods chosen for generation and the index of the current one, the file
 * context sent with questions, and the per-method statistics ("dot") reported when a method is done.
 * The chat host fills what it owns (chosen methods, token counts, parameter play-back) through the
 * setters.
 */
@Data
public class DTAgentPersistentState {
    /**
     * Source file whose methods get tests, as the webview names it (absolute or project-relative).
     */
    private String filePath = "";

    /**
     * JSON array of the chosen methods, each "name(paramTypes)", e.g. ["foo(int, String)"].
     */
    private String methodSignature = "[]";

    /**
     * Index in {@link #methodSignature} of the method being worked on.
     */
    private int methodNumber;

    /**
     * File context of the source file: {type:"file", file_path, content, in_workspace}.
     */
    private Object contexts = new JSONObject();

    // ---------------- per-method statistics (dot) ----------------
    private String taskEndProcess = "";

    private int currentFixTime;

    private int planGenerateCompletionTokens;

    private int codeGenerateCompletionTokens;

    private int firstFixCodeCompletionTokens;

    private int secondFixCodeCompletionTokens;

    private String paramPlayBack = "";

    private String writeToFileContent = "";

    private String writeToFileLine = "";

    private String innerCalls = "";

    /**
     * Start time (ms) of the current method's dot.
     */
    private long dotStartTime = System.currentTimeMillis();

    /**
     * Compile statistics per stage name (e.g. "MODEL_FIX_GET_COMPILE_MESSAGE"):
     * {exitCode, compileErrorCount, compileErrorCaseCount}, the last compile of that stage.
     */
    private JSONObject compileDot = new JSONObject(new LinkedHashMap<>());

    public static DTAgentPersistentState getInstance(Project project) {
        return project.getService(DTAgentPersistentState.class);
    }

    /**
     * Starts work on a new source file: stores its path and file context, clears the chosen methods
     * and starts a fresh dot.
     *
     * @param project project
     * @param filePath source file path
     */
    public static void initAll(Project project, String filePath) {
        DTAgentPersistentState state = getInstance(project);
        state.setFilePath(filePath);
        state.setMethodSignature("[]");
        state.setMethodNumber(0);
        state.setContexts(fileContext(project, filePath));
        initDot(project, "");
    }

    /**
     * Starts the dot of the next method: clears the statistics, sets the end status to start with and
     * the start time.
     *
     * @param project project
     * @param taskEndProcess end status to start with ("" = not ended)
     */
    public static void initDot(Project project, String taskEndProcess) {
        refreshDot(project);
        DTAgentPersistentState state = getInstance(project);
        state.setTaskEndProcess(taskEndProcess == null ? "" : taskEndProcess);
        state.setDotStartTime(System.currentTimeMillis());
    }

    /**
     * Clears the statistics of the method whose dot was sent.
     *
     * @param project project
     */
    public static void refreshDot(Project project) {
        DTAgentPersistentState state = getInstance(project);
        state.setTaskEndProcess("");
        state.setCurrentFixTime(0);
        state.setPlanGenerateCompletionTokens(0);
        state.setCodeGenerateCompletionTokens(0);
        state.setFirstFixCodeCompletionTokens(0);
        state.setSecondFixCodeCompletionTokens(0);
        state.setParamPlayBack("");
        state.setWriteToFileContent("");
        state.setWriteToFileLine("");
        state.setInnerCalls("");
        state.setCompileDot(new JSONObject(new LinkedHashMap<>()));
    }

    /**
     * Records the compile result of a stage in the dot.
     *
     * @param compileResult compile result
     * @param stage stage name
     * @param project project
     */
    public static void updateDot(CompileResult compileResult, String stage, Project project) {
        if (compileResult == null) {
            return;
        }
        JSONObject stats = new JSONObject(new LinkedHashMap<>());
        stats.put("exitCode", compileResult.getExitCode());
        stats.put("compileErrorCount", compileResult.getCompileErrorCount());
        stats.put("compileErrorCaseCount", compileResult.getCompileErrorCaseCount());
        getInstance(project).getCompileDot().put(stage, stats);
    }

    /**
     * Name of the current method, e.g. "foo" for "foo(int, String)"; "" when there is none.
     *
     * @param project project
     * @return method name
     */
    public static String collectMethodName(Project project) {
        String signature = currentSignature(project);
        int paren = signature.indexOf('(');
        return (paren < 0 ? signature : signature.substring(0, paren)).trim();
    }

    /**
     * Parameter types of the current method, e.g. "int, String" for "foo(int, String)"; "" when there
     * is none.
     *
     * @param project project
     * @return parameter types
     */
    public static String collectParamTypes(Project project) {
        String signature = currentSignature(project);
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        return open < 0 || close < open ? "" : signature.substring(open + 1, close).trim();
    }

    /**
     * The current method as the webview names it: {methodName, paramTypes, filePath}.
     *
     * @param project project
     * @return a new JSONObject
     */
    public static JSONObject collectMethodNameAndParamTypes(Project project) {
        JSONObject json = new JSONObject();
        json.put("methodName", collectMethodName(project));
        json.put("paramTypes", collectParamTypes(project));
        json.put("filePath", getInstance(project).getFilePath());
        return json;
    }

    private static String currentSignature(Project project) {
        DTAgentPersistentState state = getInstance(project);
        try {
            JSONArray methods = JSONArray.parseArray(state.getMethodSignature());
            int index = state.getMethodNumber();
            if (methods == null || index < 0 || index >= methods.size()) {
                return "";
            }
            String signature = methods.getString(index);
            return signature == null ? "" : signature;
        } catch (RuntimeException e) {
            LogUtil.error("bad methodSignature {}", state.getMethodSignature(), e);
            return "";
        }
    }

    private static JSONObject fileContext(Project project, String filePath) {
        JSONObject context = new JSONObject();
        context.put("type", "file");
        String basePath = project.getBasePath();
        VirtualFile file = filePath == null ? null : LocalFileSystem.getInstance().findFileByPath(filePath);
        if (file == null && filePath != null && basePath != null) {
            file = LocalFileSystem.getInstance().findFileByPath(basePath + "/" + filePath.replaceFirst("^/", ""));
        }
        String relative = filePath == null ? "" : filePath;
        if (file != null && basePath != null) {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path path = file.toNioPath().toAbsolutePath().normalize();
            relative = path.startsWith(base) ? base.relativize(path).toString().replace('\\', '/') : path.toString();
        }
        context.put("file_path", relative);
        VirtualFile found = file;
        Document document = found == null ? null
            : ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(found));
        context.put("content", document == null ? "" : document.getText());
        context.put("in_workspace", true);
        return context;
    }
}
