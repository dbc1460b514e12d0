/*
 * Builds JSON "add question" messages for the DT-Agent chat workflow and passes them, serialized
 * with toJSONString, to the addQuestion callback held by the project's WorkFlowContext. Most
 * methods start from buildAddQuestionMessage and then add test file content, compile results or
 * tool results. Many first push a procedure status through SendMessageUtil, using procedure 0 for
 * a failed compile and procedure 3 for a successful one. localFixFailRequestV2 sends no question:
 * it reloads the test file, checks it for build errors, and then either starts an enhanced model
 * fix or shows a diff and completes the flow. All shared state lives in
 * WorkFlowContext.getInstance(project).
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.ToolResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.utils.BuildUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.HashMap;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static helpers with no fields of their own; each call looks up the per-project
 * WorkFlowContext again.
 */
public class RequestUtil {
    /**
     * Reports a failed compile after model fix attempt number times. The message carries the
     * compiler output as errorMsg, the cropped test text, an empty dtMessage and a dtDotParam
     * object with the error counts. compileResult is dereferenced directly, so it must not be
     * null.
     */
    public static void modelFixFailRequest(Project project, int times, String testFileContent, CompileResult compileResult) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(0), "Compilation failed");
        JSONObject dtMessage = new JSONObject();
        JSONObject dtDotParam = new JSONObject();
        dtDotParam.put("compileMessage", compileResult.getCompileMessage());
        dtDotParam.put("compileErrorCount", compileResult.getCompileErrorCount());
        dtDotParam.put("compileErrorCaseCount", compileResult.getCompileErrorCaseCount());
        JSONObject jsonObj = buildAddQuestionMessage();
        jsonObj.put("fixTime", times);
        jsonObj.put("testFileContent", testFileContent);
        // Here the original content is the same text as the current content, unlike addQuestion,
        // which reads the existing test file from disk.
        jsonObj.put("oriTestFileContent", testFileContent);
        jsonObj.put("cropTestFileContent", compileResult.getCropTestFileContent());
        jsonObj.put("errorMsg", compileResult.getCompileMessage());
        jsonObj.put("dtMessage", dtMessage);
        jsonObj.put("dtDotParam", dtDotParam);
        LogUtil.info("modelFixFailRequest: {}", jsonObj);
        // The callback is invoked directly, so it must already be registered in the context before
        // any of these requests runs.
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Posts the failure status but sends only the five base fields from buildAddQuestionMessage,
     * with no file content or errors.
     */
    public static void nextModelFixRequest(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(0), "Compilation failed");
        JSONObject jsonObj = buildAddQuestionMessage();
        LogUtil.info("modelFixFailRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Sends the bare base message and posts no procedure status first.
     */
    public static void modelReviewCodeRequest(Project project) {
        JSONObject jsonObj = buildAddQuestionMessage();
        LogUtil.info("modelReviewCodeRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = WorkFlowContext.getInstance(project).getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Success counterpart of modelFixFailRequest: it posts procedure 3, sends an empty errorMsg,
     * and adds no dtDotParam or cropped content.
     */
    public static void modelFixSuccessRequest(Project project, int times, String testFileContent) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(3), "Compilation success");
        JSONObject dtMessage = new JSONObject();
        JSONObject jsonObj = buildAddQuestionMessage();
        jsonObj.put("fixTime", times);
        jsonObj.put("testFileContent", testFileContent);
        jsonObj.put("errorMsg", "");
        jsonObj.put("oriTestFileContent", testFileContent);
        jsonObj.put("dtMessage", dtMessage);
        LogUtil.info("modelFixSuccessRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());

    }

    /**
     * Failure report after a local fix. fixTime is fixed at 0 and tool_results is added, while the
     * error fields match modelFixFailRequest.
     */
    public static void localFixFailRequest(Project project, CompileResult compileResult, String testFileContent) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(0), "Compilation failed");
        ToolResult toolResult = ConvertUtil.getToolExcResult();
        // The single ToolResult from ConvertUtil is wrapped in an array because tool_results is
        // sent as a list.
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(toolResult);
        JSONObject dtDotParam = new JSONObject();
        dtDotParam.put("compileMessage", compileResult.getCompileMessage());
        dtDotParam.put("compileErrorCount", compileResult.getCompileErrorCount());
        dtDotParam.put("compileErrorCaseCount", compileResult.getCompileErrorCaseCount());
        JSONObject jsonObj = buildAddQuestionMessage();
        jsonObj.put("fixTime", 0);
        jsonObj.put("testFileContent", testFileContent);
        jsonObj.put("oriTestFileContent", testFileContent);
        jsonObj.put("cropTestFileContent", compileResult.getCropTestFileContent());
        jsonObj.put("errorMsg", compileResult.getCompileMessage());
        jsonObj.put("tool_results", jsonArray);
        jsonObj.put("dtDotParam", dtDotParam);
        LogUtil.info("localFixFailRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Decides, without asking the model, whether the generated test still fails to build. If
     * errors remain, it switches the context into enhanced fix mode and fires the create listener.
     * Otherwise it reports success, shows the generated text against the file now on disk, and
     * ends the flow.
     */
    public static void localFixFailRequestV2(Project project) {
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(0), "Compilation failed");
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // Re-reads the test file for the source method's class from disk when one exists. If none
        // exists, the context keeps whatever test file it held before, and that file is what gets
        // checked below.
        com.huawei.utcore.java.utils.FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                .filter(File::exists)
                .ifPresent(
                        (file) -> {
                            PsiFile testFile = FileUtils.getPsiFile(file, project);
                            workFlowContext.setTestFile(testFile);
                        });
        PsiFile testFile = workFlowContext.getTestFile();
        // A non-blank result from BuildUtil.getErrorMsg is treated as remaining build errors. A
        // blank or null result takes the success branch.
        String errorMsg = BuildUtil.getErrorMsg(testFile);
        if (StringUtils.isNotBlank(errorMsg)) {
            workFlowContext.setEnhancedFixMode(true);
            workFlowContext.setErrorMsg(errorMsg);
            // Clears the XML text and the next-task parameters so the enhanced fix run does not
            // pick up values left from an earlier task.
            workFlowContext.setXmlText("");
            workFlowContext.setNextTaskParameters(new HashMap<>());
            // The listener receives the project, the test file's VirtualFile, null for its third
            // argument and the mode string MODEL_FIX_ENHANCED.
            workFlowContext.getCreateListener()
                    .accept(
                            project,
                            testFile.getVirtualFile(),
                            null,
                            "MODEL_FIX_ENHANCED");
        } else {
            SendMessageUtil.sendProcedureMessage(
                    project,
                    ConvertUtil.getProcedure(3),
                    "Compilation success");
            // The right side of the diff is the file text as it stands now, and the left side is
            // the generated content stored in the context.
            String rightContent = workFlowContext.getTestFile().getText();
            String leftContent = workFlowContext.getGenTestFile();
            String testFilePath = workFlowContext.getTestFile().getVirtualFile().getPath();
            workFlowContext
                    .getShowDiff()
                    .accept(project, leftContent, testFilePath, rightContent);
            // 发送完成流程的消息
            SendMessageUtil.sendCompleteMessage(project, testFilePath);
        }
    }

    /**
     * Same payload and status as nextModelFixRequest: the failure procedure followed by the bare
     * base message.
     */
    public static void firstModelFixRequest(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(0), "Compilation failed");
        JSONObject jsonObj = buildAddQuestionMessage();
        LogUtil.info("localFixFailRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Local-fix success report: the given content is sent as both current and original content,
     * with tool_results and an empty dtMessage, but without fixTime.
     */
    public static void localFixSuccessRequest(Project project, String testFileContent) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project,
                ConvertUtil.getProcedure(3), "Compilation success");
        ToolResult toolResult = ConvertUtil.getToolExcResult();
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(toolResult);
        JSONObject dtMessage = new JSONObject();
        JSONObject jsonObj = buildAddQuestionMessage();
        jsonObj.put("testFileContent", testFileContent);
        jsonObj.put("errorMsg", "");
        jsonObj.put("oriTestFileContent", testFileContent);
        jsonObj.put("tool_results", jsonArray);
        jsonObj.put("dtMessage", dtMessage);
        LogUtil.info("localFixSuccessRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Same shape as localFixSuccessRequest, except that it posts no procedure status and the
     * execution result is sent as the test content.
     */
    public static void codeGenerationSuccessRequest(Project project, String execResult) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        ToolResult toolResult = ConvertUtil.getToolExcResult();
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(toolResult);
        JSONObject dtMessage = new JSONObject();
        JSONObject jsonObj = buildAddQuestionMessage();
        jsonObj.put("testFileContent", execResult);
        jsonObj.put("errorMsg", "");
        jsonObj.put("oriTestFileContent", execResult);
        jsonObj.put("tool_results", jsonArray);
        jsonObj.put("dtMessage", dtMessage);
        LogUtil.info("codeGenerationSuccessRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Returns a new object on every call, so callers can add or overwrite keys without affecting
     * one another. The fields are the ADD_QUESTION type, an empty value, reAnswer false, the
     * dt-generate menu task and the DT-Agent id.
     */
    public static JSONObject buildAddQuestionMessage() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        jsonObj.put("value", "");
        jsonObj.put("reAnswer", false);
        jsonObj.put("menuTask", "dt-generate");
        jsonObj.put("agentId", "DT-Agent");
        return jsonObj;
    }

    /**
     * Sends generated test content for the source file at filePath. The original content comes
     * from the matching test file when it already exists on disk. Any exception is caught and
     * logged at info level, so nothing propagates to the caller.
     */
    public static void addQuestion(Project project, String filePath, String testFileContent) {
        LogUtil.info("Enter addQuestion: " + filePath + " testFileContent: " + testFileContent);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        try {
            String root = project.getBasePath();
            String testFilePath = filePath.replace("/main/", "/test/").replace(".java", "Test.java");
            String oriTestFileContent = "";
            if (new File(testFilePath).exists()) {
                // Only when the file exists is the path made project-relative. With base path
                // /proj, the example becomes /src/test/java/a/FooTest.java. Otherwise the absolute
                // path is sent and oriTestFileContent stays empty.
                testFilePath = testFilePath.replace(root, "");
                VirtualFile fileByPath = FileUtil.getFileByPath(testFilePath, project);
                oriTestFileContent = FileUtil.getFileContent(fileByPath, project);
            }
            JSONObject dtMessage = new JSONObject();
            dtMessage.put("filePath", testFilePath);
            // The base message here comes from ConvertUtil.getFixAddQuestionMessage, built around
            // dtMessage, and not from buildAddQuestionMessage.
            JSONObject jsonObject = ConvertUtil.getFixAddQuestionMessage(dtMessage);
            jsonObject.put("testFileContent", testFileContent);
            jsonObject.put("errorMsg", "");
            jsonObject.put("oriTestFileContent", oriTestFileContent);
            ToolResult toolResult = ConvertUtil.getToolExcResult();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(toolResult);
            jsonObject.put("tool_results", jsonArray);
            LogUtil.info("After addQuestion: " + jsonObject);
            BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
            addQuestion.accept(project, jsonObject.toJSONString());
        } catch (Exception e) {
            LogUtil.info("addQuestion" + e.getMessage());
        }
    }

    /**
     * Uses the same path mapping as addQuestion but reads no file. The given content is sent as
     * both current and original content, and value is set to "no".
     */
    public static void rejectCode(Project project, String filePath, String testFileContent) {
        LogUtil.info("Enter rejectCode: " + filePath + " testFileContent: " + testFileContent);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        try {
            String root = project.getBasePath();
            String testFilePath = filePath.replace("/main/", "/test/").replace(".java", "Test.java");
            if (new File(testFilePath).exists()) {
                testFilePath = testFilePath.replace(root, "");
            }
            JSONObject dtMessage = new JSONObject();
            dtMessage.put("filePath", testFilePath);
            JSONObject jsonObject = ConvertUtil.getFixAddQuestionMessage(dtMessage);
            jsonObject.put("testFileContent", testFileContent);
            jsonObject.put("errorMsg", "");
            jsonObject.put("oriTestFileContent", testFileContent);
            ToolResult toolResult = ConvertUtil.getToolExcResult();
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(toolResult);
            jsonObject.put("tool_results", jsonArray);
            // Overwrites the value placed by getFixAddQuestionMessage with "no", which is what
            // separates this rejection from an ordinary addQuestion payload.
            jsonObject.put("value", "no");
            LogUtil.info("After addQuestion: " + jsonObject);
            BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
            addQuestion.accept(project, jsonObject.toJSONString());
        } catch (Exception e) {
            LogUtil.info("rejectCode" + e.getMessage());
        }
    }

    /**
     * filePath and testFileContent are used only for logging. The rejection itself is delegated to
     * Workflow.rejectWithoutReport, and any exception it throws is logged.
     */
    public static void rejectFixCode(Project project, String filePath, String testFileContent) {
        LogUtil.info("Enter rejectFixCode: " + filePath + " testFileContent: " + testFileContent);
        try {
            Workflow.rejectWithoutReport(project);
        } catch (Exception e) {
            LogUtil.info("addQuestion" + e.getMessage());
        }
    }

    /**
     * Builds a free-text question from the method names and parameter types collected in
     * DTAgentPersistentState. Errors are logged rather than thrown, and the exit log line runs in
     * both cases.
     */
    public static void addIncrGenerateQuestion(Project project) {
        try {
            JSONObject dtMessage = DTAgentPersistentState.collectMethodNameAndParamTypes(project);
            JSONArray contexts = new JSONArray();
            // The stored contexts are added as one element of a new array, not merged into it
            // element by element.
            contexts.add(DTAgentPersistentState.getInstance(project).getContexts());
            JSONObject object = buildAddQuestionMessage();
            object.put("dtMessage", dtMessage);
            object.put("contexts", contexts);
            object.put("agentId", "DT-Agent");
            object.put("menuTask", "dt-generate");
            object.put("reAnswer", false);
            // Replaces the ADD_QUESTION type set by buildAddQuestionMessage. The other puts here
            // write the same values the builder already set.
            object.put("type", "addFreeTextQuestion");
            object.put("value", "");
            String message = object.toJSONString();
            BiConsumer<Project, String> addQuestion = WorkFlowContext.getInstance(project).getAddQuestion();
            addQuestion.accept(project, message);
            LogUtil.info("addQuestion: " + message);
        } catch (Exception e) {
            LogUtil.error("addIncrGenerateQuestion error", e);
        }
        LogUtil.info("exit addIncrGenerateQuestion");
    }

    /**
     * Sends the bare base message; the PIT request adds no fields of its own.
     */
    public static void pitestQuestionRequest(Project project) {
        JSONObject jsonObj = buildAddQuestionMessage();
        LogUtil.info("modelFixFailRequest: {}", jsonObj);
        BiConsumer<Project, String> addQuestion = WorkFlowContext.getInstance(project).getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }

    /**
     * Sends the bare base message with no status message and no logging.
     */
    public static void nextGlobalRequest(Project project) {
        JSONObject jsonObj = buildAddQuestionMessage();
        BiConsumer<Project, String> addQuestion = WorkFlowContext.getInstance(project).getAddQuestion();
        addQuestion.accept(project, jsonObj.toJSONString());
    }
}
