/*
 * Builds JSON messages for the front end with fastjson and passes each serialized string to the
 * send callback held in the project's WorkFlowContext. The Code, Non-code and Procedure senders
 * tag a caller-supplied body with "type" and "excResult" and route it through sendMessage, which
 * wraps it in a RETURN_COMPILE_DT_RESULT envelope. The completion, done, complete and report
 * messages are built as flat objects and sent directly. sendCompletionMessage also calls the
 * context's setDone callback after sending. sendMethods answers an incoming "DT-Agent" request by
 * resolving the class, module, frameworks, method info and contexts for a file path, then either
 * sends that method list at once or queues it through setMessages when the context is not
 * initialised.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.utils.FrameworkUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.utils.MavenUtil;

/**
 * 前端消息发送工具类
 *
 */
public class SendMessageUtil {

    /**
     * 生成/修复代码发送
     *
     * @param jsonObject     消息体
     * @param sign           标识
     * @param excResult      业务逻辑运行结果
     */
    public static void sendCodeMessage(Project project, JSONObject jsonObject, String sign, String excResult) {
        // Writes into the caller's object in place, so any existing "type", "sign" or "excResult"
        // keys are overwritten. That same object then becomes the "value" of the envelope built by
        // sendMessage.
        jsonObject.put("type", "Code");
        jsonObject.put("sign", sign);
        jsonObject.put("excResult", excResult);
        sendMessage(project, jsonObject);
    }

    /**
     * 非生成/修复代码发送
     *
     * @param jsonObject     消息体
     * @param excResult      控制台输出文本
     */
    public static void sendNonCodeMessage(Project project, JSONObject jsonObject, String excResult) {
        // Same in-place tagging as the code variant but without "sign"; an existing "sign" key in
        // the caller's object is left untouched.
        jsonObject.put("type", "Non-code");
        jsonObject.put("excResult", excResult);
        sendMessage(project, jsonObject);
    }

    /**
     * 非生成/修复代码发送
     *
     * @param excResult      控制台输出文本
     */
    public static void sendNonCodeMessage(Project project, String excResult) {
        // Starts from an empty body, so the sent value holds only "type" and "excResult".
        sendNonCodeMessage(project, new JSONObject(), excResult);
    }

    /**
     * 工作流控制台消息发送
     *
     * @param jsonObject     消息体
     * @param excResult      控制台输出文本
     */
    public static void sendProcedureMessage(Project project, JSONObject jsonObject, String excResult) {
        jsonObject.put("type", "Procedure");
        jsonObject.put("excResult", excResult);
        sendMessage(project, jsonObject);
    }

    /**
     * 向前端发送消息
     * @param jsonObject 封装消息的 JSON 对象，不能为空
     */
    public static void sendMessage(Project project, @NotNull JSONObject jsonObject) {
        // 获取工作流上下文
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // Envelope example: a body {"type":"Code","sign":s,"excResult":r} is sent as
        // {"type":<RETURN_COMPILE_DT_RESULT type>,"value":{"type":"Code",...}}, so the inner and
        // outer "type" keys carry different meanings.
        JSONObject value = new JSONObject();
        value.put("type", ChatMessageGetType.RETURN_COMPILE_DT_RESULT.getType());
        value.put("value", jsonObject);

        String message = JSONObject.toJSONString(value);
        // Delivery is fully delegated to the callback stored in the context; this class does no
        // transport of its own.
        context.getSendMessage().accept(project, message);
    }

    /**
     * Builds the same addResponse completion payload as sendCompletionMessage and adds the report
     * to the arguments when one is given. Unlike that method, it does not call the context's
     * setDone callback.
     */
    public static void sendCompletionMessageWithReport(Project project, JSONObject report) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agentId", "DT-Agent");
        jsonObject.put("chatId", "not_empty");
        jsonObject.put("hideAnswerBtn", true);
        jsonObject.put("hideCopy", true);
        jsonObject.put("hideOpts", true);
        jsonObject.put("hideShare", false);
        jsonObject.put("id", "not_empty");
        jsonObject.put("menuTask", "dt-generate");
        JSONObject outputItem = new JSONObject();
        outputItem.put("name", "attempt_completion");
        outputItem.put("type", "function_call");
        JSONObject arguments = new JSONObject();
        String finishMsg = "当前方法测试用例生成已结束";
        // With a null report, the arguments hold only "result" with the shorter finish text.
        // Otherwise "report" is added and the text also states that the report was generated.
        if (Objects.nonNull(report)) {
            arguments.put("report", report);
            finishMsg = "当前方法测试用例生成已结束,报告已生成";
        }
        arguments.put("result", finishMsg);
        outputItem.put("arguments", arguments);
        JSONArray outputArray = new JSONArray();
        outputArray.add(outputItem);
        // "output" is a one-element array holding a single function_call item named
        // attempt_completion, whose arguments carry the result text.
        jsonObject.put("output", outputArray);
        jsonObject.put("type", "addResponse");
        // "value" repeats the finish text that is also stored in arguments.result.
        jsonObject.put("value", finishMsg);

        String message = JSONObject.toJSONString(jsonObject);
        WorkFlowContext.getInstance(project).getSendMessage().accept(project, message);
    }

    // 发送生成结束消息
    public static void sendCompletionMessage(Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agentId", "DT-Agent");
        jsonObject.put("chatId", "not_empty");
        jsonObject.put("hideAnswerBtn", true);
        jsonObject.put("hideCopy", true);
        jsonObject.put("hideOpts", true);
        jsonObject.put("hideShare", false);
        jsonObject.put("id", "not_empty");
        jsonObject.put("menuTask", "dt-generate");
        JSONObject outputItem = new JSONObject();
        outputItem.put("name", "attempt_completion");
        outputItem.put("type", "function_call");
        JSONObject arguments = new JSONObject();
        String finishMsg = "当前方法测试用例生成已结束";
        arguments.put("result", finishMsg);
        outputItem.put("arguments", arguments);
        JSONArray outputArray = new JSONArray();
        outputArray.add(outputItem);
        jsonObject.put("output", outputArray);
        jsonObject.put("type", "addResponse");
        jsonObject.put("value", finishMsg);

        String message = JSONObject.toJSONString(jsonObject);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        BiConsumer<Project, String> sendMessage = context.getSendMessage();
        sendMessage.accept(project, message);
        // setDone runs only after the completion message has been handed to the send callback, so
        // the finish message is dispatched before the context is marked done.
        Consumer<Project> setDone = context.getSetDone();
        setDone.accept(project);
    }

    // 发送当前Task结束消息
    public static void sendDoneMessage(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", "not_empty");
        jsonObject.put("menuTask", "dt-generate");
        jsonObject.put("status", "completed");
        // This minimal "responseDone" message, with status "completed", carries no agentId, unlike
        // the completion messages.
        jsonObject.put("type", "responseDone");
        String message = JSONObject.toJSONString(jsonObject);

        BiConsumer<Project, String> sendMessage = context.getSendMessage();
        sendMessage.accept(project, message);
    }

    /**
     * Handles a request message. It returns silently when agentId is not "DT-Agent" or when the
     * class or module for filePath cannot be resolved. Any exception is logged instead of being
     * rethrown.
     */
    public static void sendMethods(JSONObject message, Project project) {
        LogUtil.info("getMethod{}", message);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        try {
            String agentId = message.getString("agentId");
            if (!"DT-Agent".equals(agentId)) {
                // 该消息不是发给我的, 直接忽略
                return;
            }
            JSONObject dtMessage = message.getJSONObject("dtMessage");
            // filePath drives every later lookup: the source class, its test file, the module, the
            // method info and the contexts.
            String filePath = dtMessage.getString("filePath");
            PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
            if (psiClass == null) {
                return;
            }

            // 获取目标测试类文件
            Optional<File> testFileOptional = com.huawei.utcore.java.utils.FileUtil.getTestFile(psiClass);

            Module module = FileUtil.getModuleByFilePath(project, filePath);
            if (module == null) {
                return;
            }
            Pair<JSONArray, JSONArray> frameworks = parseFrameworks(module, testFileOptional);
            JSONObject methods = AgentPreProcessSubUtil.getMethodInfoByFilePath(filePath, project);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methods", methods);
            jsonObject.put("filePath", filePath);
            jsonObject.put("question", dtMessage.getString("question"));
            jsonObject.put("contexts", AgentPreProcessSubUtil.getContexts(filePath, project));
            jsonObject.put("testFrameworks", frameworks.getFirst());
            jsonObject.put("mockFrameworks", frameworks.getSecond());
            // getBooleanValue yields false when the key is missing.
            jsonObject.put("enableIncrGen", dtMessage.getBooleanValue("enableIncrGen"));
            // "selected" is copied only when the key exists; otherwise the field is left out of
            // the reply.
            if (dtMessage.containsKey("selected")) {
                jsonObject.put("selected", dtMessage.getJSONObject("selected"));
            }
            // The clone is taken after every other field is set, so dtMethodInfo repeats all
            // fields above but does not contain dtMethodInfo itself.
            jsonObject.put("dtMethodInfo", jsonObject.clone());
            JSONObject msgObject = new JSONObject();
            msgObject.put("type", ChatMessageGetType.RETURN_PUBLIC_METHOD_LIST.getType());
            msgObject.put("value", jsonObject);
            // Unlike the other senders, this message is serialized with Jackson's ObjectMapper
            // rather than with fastjson.
            ObjectMapper mapper = new ObjectMapper();
            BiConsumer<Project, String> sendMessage = context.getSendMessage();
            String msg = mapper.writeValueAsString(msgObject);
            // When the context reports that it is not initialised, the message is passed to
            // setMessages with a null third argument instead of being sent now.
            if (context.getIsInit().apply(project)) {
                sendMessage.accept(project, msg);
            } else {
                context.getSetMessages().accept(project, msg, null);
            }

            // Persistent state for the file is initialised only after the message is sent or
            // queued. The early returns and the catch block skip this step.
            DTAgentPersistentState.initAll(project, filePath);
            LogUtil.info("return getMethod{}", jsonObject);
        } catch (Exception e) {
            LogUtil.error("sendMethods fail. ", e);
            return;
        }
    }

    /**
     * Returns (test frameworks, mock frameworks) as fastjson arrays, converted by serializing the
     * FrameworkUtil results and parsing them back. Maven modules are queried on their own. For
     * other modules, a sibling test module is included when one is found. In both branches, an
     * existing test file replaces the module-level result with the overloads that also take the
     * test PsiFile.
     */
    private static Pair<JSONArray, JSONArray> parseFrameworks(Module module, Optional<File> testFileOptional) {
        Project project = module.getProject();
        JSONArray testFrameworks;
        JSONArray mockFrameworks;
        // 获取模块测试框架和Mock框架
        if (MavenUtil.isMavenModule(module)) {
            testFrameworks = JSON.parseArray(JSON.toJSONString(FrameworkUtil.getModuleTestFrameworks(module)));
            mockFrameworks = JSON.parseArray(JSON.toJSONString(FrameworkUtil.getModuleMockFrameworks(module)));
            if (testFileOptional.isPresent()) {
                File testFile = testFileOptional.get();
                //  目标测试类已创建才需要获取测试文件信息
                if (testFile.exists()) {
                    PsiFile psiTestFile = FileUtils.getPsiFile(testFile, project);
                    testFrameworks = JSON.parseArray(JSON.toJSONString(
                            FrameworkUtil.getModuleTestFrameworks(module, psiTestFile)));
                    mockFrameworks = JSON.parseArray(JSON.toJSONString(
                            FrameworkUtil.getModuleMockFrameworks(module, psiTestFile)));
                }
            }
        } else {
            List<Module> modules = new ArrayList<>();
            modules.add(module);
            if (module.getName().endsWith(".main")) {
                String mainModuleName = module.getName();
                // Swaps the last dot-separated segment: for example, "app.main" becomes "app." +
                // "test" = "app.test". The suffix check above guarantees that a dot exists.
                String testModuleName = mainModuleName.substring(0, mainModuleName.lastIndexOf('.') + 1) + "test";
                Module testModule = ModuleManager.getInstance(project).findModuleByName(testModuleName);
                // If no module has the derived name, frameworks are read from the main module
                // alone.
                if (testModule != null) {
                    modules.add(testModule);
                }
            }
            testFrameworks = JSON.parseArray(JSON.toJSONString(
                    FrameworkUtil.getModuleTestFrameworks(modules)));
            mockFrameworks = JSON.parseArray(JSON.toJSONString(
                    FrameworkUtil.getModuleMockFrameworks(modules)));
            if (testFileOptional.isPresent()) {
                File testFile = testFileOptional.get();
                //  目标测试类已创建才需要获取测试文件信息
                if (testFile.exists()) {
                    PsiFile psiTestFile = FileUtils.getPsiFile(testFile, project);
                    testFrameworks = JSON.parseArray(JSON.toJSONString(
                        FrameworkUtil.getModuleTestFrameworks(modules, psiTestFile)));
                    mockFrameworks = JSON.parseArray(JSON.toJSONString(
                        FrameworkUtil.getModuleMockFrameworks(modules, psiTestFile)));
                }
            }
        }
        return Pair.create(testFrameworks, mockFrameworks);
    }

    /**
     * Sends an executeTool attempt_completion message carrying the file path; unlike
     * sendCompletionMessage, it does not touch setDone.
     */
    public static void sendCompleteMessage(Project project, String path) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agentId", "DT-Agent");
        jsonObject.put("type", "executeTool");
        jsonObject.put("name", "attempt_completion");
        jsonObject.put("file_path", path);
        String message = JSONObject.toJSONString(jsonObject);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        BiConsumer<Project, String> sendMessage = context.getSendMessage();
        sendMessage.accept(project, message);
    }

    public static void sendReportMessage(Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agentId", "DT-Agent");
        jsonObject.put("type", "collectReport");
        jsonObject.put("name", "collectReport");
        jsonObject.put("state", "running");
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // The path comes from the test file stored in the context, so a test file must have been
        // set there, as fixTestFile does, before this is called.
        jsonObject.put("testClassPath", context.getTestFile().getVirtualFile().getPath());
        String message = JSONObject.toJSONString(jsonObject);
        BiConsumer<Project, String> sendMessage = context.getSendMessage();
        sendMessage.accept(project, message);
    }


}
