/*
 * Drives the IDE side of a loop that generates, compiles and repairs unit tests for one source
 * method at a time. Incoming JSON messages and tagged model replies are applied to the test file,
 * which is then checked either through CompileResult or through the IDE's error text. The outcome
 * goes out through SendMessageUtil and RequestUtil, or on to the mutation, review, report or
 * next-method stages. Per-project state is shared through WorkFlowContext (source method, test
 * file, error text, stage, callbacks) and DTAgentPersistentState (persisted file path, method list
 * and index, token counts, end status). Many steps hand control on by calling a callback stored in
 * the context, such as the create listener with a stage label, rather than calling the next step
 * directly.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.CreateClasspathResult;
import com.huawei.utcore.java.agent.bean.CreateFileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.bean.ReplaceBlock;
import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.TestExecutionReport;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.topic.CoverageSubscriber;
import com.huawei.utcore.java.postprocess.ClassPublicProcessor;
import com.huawei.utcore.java.postprocess.ImportProcessor;
import com.huawei.utcore.java.postprocess.PackageProcessor;
import com.huawei.utcore.java.postprocess.PostProcessor;
import com.huawei.utcore.java.postprocess.ReformatProcessor;
import com.huawei.utcore.java.postprocess.TestMethodJavaDocProcessor;
import com.huawei.utcore.java.postprocess.TestMethodListOfProcessor;
import com.huawei.utcore.java.postprocess.TestMethodPublicProcessor;
import com.huawei.utcore.java.postprocess.TestMethodThenReturnGenericProcessor;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.BuildUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.coverage.CoverageSuiteListener;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.utils.MavenUtil;

/**
 * Every member is static and the only field is a thread-local id, so each method reads per-project
 * state back through WorkFlowContext.getInstance(project) and
 * DTAgentPersistentState.getInstance(project) instead of keeping it here.
 */
public class Workflow {

    /**
     * Request id that is visible only to the thread running responseDoneFunction(String, Project).
     * doFinalSave uses it instead of the context's generate request id when it is not blank. It
     * has to be removed after use, because a reused pool thread would otherwise report a later
     * session under a stale id.
     */
    private static final ThreadLocal<String> CODE_HUB_REQUEST_ID = new ThreadLocal<>();

    /**
     * Binds the id to the current thread only; other threads calling getCodeHubRequestId still see
     * null.
     */
    private static void setCodeHubRequestId(String requestId) {
        CODE_HUB_REQUEST_ID.set(requestId);
    }

    private static String getCodeHubRequestId() {
        return CODE_HUB_REQUEST_ID.get();
    }

    /**
     * remove() drops the thread's entry entirely rather than storing null, so nothing stays
     * attached to a long-lived thread.
     */
    private static void clearCodeHubRequestId() {
        CODE_HUB_REQUEST_ID.remove();
    }

    /**
     * 启动入口
     *
     * @param jsonObjectMessage 消息
     * @param project           当前项目
     */
    public static void startAgent(JSONObject jsonObjectMessage, Project project) {
        // 启动并且做好准备
        LogUtil.info("Begin to execute DTAgentService");
        // The session-creation callback in the context runs first, before any file, class or
        // message state for this run is filled in.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Consumer<Project> createSession = workFlowContext.getCreateSession();
        createSession.accept(project);
        // The message must contain a "dtMessage" object with a "filePath"; if the object is
        // missing, fastjson returns null and the next call throws a NullPointerException, which
        // this method does not catch.
        JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
        String filePath = dtMessage.getString("filePath");
        PsiFile sourceFile = FileUtils.getPsiFile(filePath, project);
        // Marking the run as V1 makes endFix take the branch that sends procedure and done
        // messages and moves through mutation, review and report, rather than the V2 branch.
        workFlowContext.setWorkFlowVersion(WorkFlowVersion.V1);
        workFlowContext.setSourceFile(sourceFile);
        // If no main class is found, neither the source class nor the test file path is updated,
        // and both keep whatever values the context already held.
        com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(sourceFile).ifPresent(sourceClass -> {
            workFlowContext.setSourceClass(sourceClass);
            com.huawei.utcore.java.utils.FileUtil.getTestFile(sourceClass).ifPresent(testFile -> {
                try {
                    // The test path is stored only when a test file is located; a failure to
                    // resolve the canonical path is logged and leaves the path unset.
                    workFlowContext.setTestFilePath(testFile.getCanonicalPath());
                } catch (IOException e) {
                    LogUtil.error("getCanonicalPath_error", e);
                }
            });
        });
        // 判断是否增量生成
        setIncremental(jsonObjectMessage, project);
        // 发送待生成的方法
        SendMessageUtil.sendMethods(jsonObjectMessage, project);
        // 开启日志跟踪
        DTLogUtils.initLogTime();

    }

    /**
     * Module-level check delegated to MavenUtil; it looks only at the given module, not at the
     * whole project.
     */
    public static boolean isMavenProject(com.intellij.openapi.module.Module module) {
        return MavenUtil.isMavenModule(module);
    }

    /**
     * Adds an "enableIncrGen" boolean to the caller's dtMessage object in place. startAgent calls
     * this before sendMethods, so the methods message already carries the flag.
     */
    private static void setIncremental(JSONObject jsonObjectMessage, Project project) {
        JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
        String filePath = dtMessage.getString("filePath");
        // True when PathUtil reports that a unit test already exists for this source path, which
        // turns on incremental generation.
        boolean enableIncrGen = PathUtil.isUtExists(filePath, project);
        jsonObjectMessage.getJSONObject("dtMessage").put("enableIncrGen", enableIncrGen);
    }

    /**
     * 编译生成的代码
     *
     * @param dtMessageObj 消息
     */
    public static void compileGenerator(JSONObject dtMessageObj, Project project) {
        // Compiles the content the user accepted and branches on the exit code: a failure sends
        // the errors back as a "compile" message, and a success sends the success request. Any
        // exception is only logged, so the caller gets no reply in that case.
        LogUtil.info("Enter CompileGenerator: " + dtMessageObj);
        try {
            DTMessage dtMessage = new DTMessage(dtMessageObj);
            String filePath = dtMessage.getFilePath();
            FileParam fileParam = new FileParam(project, filePath, dtMessage.getWriteToFileContent());
            LogUtil.info("compileGenerator fileParam {}", fileParam.getJSONFileParam());
            String testFileContent = fileParam.getTestFileContent();
            // The compile result is collected for the test virtual file together with the content
            // that was written, so later statistics refer to exactly this text.
            CompileResult compileResult = CompileResult.collectCompileResult(fileParam.getTestVirtualFile(), project, testFileContent);
            // The repair record is updated with this content and result before the result is
            // recorded as a dot, and before either branch runs.
            RollbackUtil.updateRepairResult(testFileContent, compileResult, project);

            DTAgentPersistentState.updateDot(compileResult, "GET_COMPILE_MESSAGE_AFTER_ACCEPT", project);
            // A non-zero exit code means compilation failed. The content is added to the message
            // under "testFileContent" so that the compile object sent back includes the code that
            // failed.
            if (compileResult.getExitCode() != 0) {
                LogUtil.info("compile fail " + compileResult);
                dtMessageObj.put("testFileContent", testFileContent);
                SendMessageUtil.sendCodeMessage(project, ConvertUtil.getCompileObject(compileResult, dtMessageObj), "compile", "");
            } else {
                LogUtil.info("compile success " + compileResult);
                RequestUtil.codeGenerationSuccessRequest(project, testFileContent);
            }
        } catch (Exception e) {
            LogUtil.error("CompileGenerator ", e);
        }
        LogUtil.info("Exit CompileGenerator");
    }


    /**
     * 编译生成的代码
     *
     * @param dtMessageObj 消息
     */
    public static void compileGeneratorV2(JSONObject dtMessageObj, Project project) {
        // Variant that decides the outcome from the IDE's error text on the refreshed test file
        // instead of the CompileResult exit code. It needs WorkFlowContext to hold a source
        // method; without one, the dereference throws and the catch below only logs it.
        LogUtil.info("Enter CompileGenerator: " + dtMessageObj);
        try {
            DTMessage dtMessage = new DTMessage(dtMessageObj);
            String filePath = dtMessage.getFilePath();
            FileParam fileParam = new FileParam(project, filePath, dtMessage.getWriteToFileContent());
            LogUtil.info("compileGenerator fileParam {}", fileParam.getJSONFileParam());
            WorkFlowContext context = WorkFlowContext.getInstance(project);
            // Reloads the context's test file from the source method's class, but only when that
            // file exists on disk; otherwise the context keeps its previous PsiFile.
            com.huawei.utcore.java.utils.FileUtil.getTestFile(context.getSourceMethod().getContainingClass()).filter(File::exists)
                    .ifPresent(file -> {
                        PsiFile psiTestFile = FileUtils.getPsiFile(file, project);
                        context.setTestFile(psiTestFile);
                    });
            List<UTFixErrorsMsg> dtErrors = new ArrayList<>();
            LogUtil.info("in_runProcessWithProgressSynchronously_compileGeneratorV2");
            long start = System.currentTimeMillis();
            // Errors are collected synchronously under a progress indicator. The list is created
            // outside and filled inside the lambda, because a lambda cannot reassign a local
            // variable.
            ProcessUtil.runProcessWithProgressSynchronously(project, () -> dtErrors.addAll(CompileUtil.getUTFixErrors(context.getTestFile())));
            long end = System.currentTimeMillis();
            LogUtil.info("out_runProcessWithProgressSynchronously_compileGeneratorV2: {}", end - start);
            // Stores how many errors were found before this round, so acceptParams and acceptDot
            // can report totalCompileErrorNum later.
            context.setTotalCompileErrorNum(dtErrors.size());

            PsiFile testFile = context.getTestFile();
            // The branch depends only on the error text, while the exit code sent back depends on
            // dtErrors. For example, non-blank text with an empty dtErrors list still sends exit
            // code 0.
            String errorMsg = BuildUtil.getErrorMsg(testFile);
            if (StringUtils.isNotBlank(errorMsg)) {
                context.setEnhancedFixMode(true);
                context.setErrorMsg(errorMsg);
                CompileResult compileResult = new CompileResult();
                compileResult.setExitCode(dtErrors.isEmpty() ? 0 : 1);
                SendMessageUtil.sendCodeMessage(project, ConvertUtil.getCompileObject(compileResult, dtMessageObj), "compile", "");
            } else {
                // With no error text left, the run is recorded as ENHANCED_MODEL_FIXED and endFix
                // moves on to the next stage.
                context.setEnhancedFixMode(true);
                DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
                endFix(project);
            }
        } catch (Exception e) {
            LogUtil.error("CompileGenerator ", e);
        }
        LogUtil.info("Exit CompileGenerator");
    }

    /**
     * 类型确认
     */
    public static void confirmErrorType(JSONObject dtMessageObj, Project project) {
        // Unlike its neighbours, this method has no try/catch, so any exception from parsing, file
        // access or compilation reaches the caller.
        LogUtil.info("Enter confirmErrorType: " + dtMessageObj);
        DTMessage dtMessage = new DTMessage(dtMessageObj);
        String filePath = dtMessage.getFilePath();
        FileParam fileParam = new FileParam(project, filePath, dtMessage.getWriteToFileContent());
        LogUtil.info("confirmErrorType fileParam {}", fileParam.getJSONFileParam());
        String testFileContent = fileParam.getTestFileContent();
        // The collected result is used only for the repair record and the CONFIRM_ERROR_TYPE dot.
        // The message sent below is built from a new, empty CompileResult instead.
        CompileResult compileResult = CompileResult.collectCompileResult(fileParam.getTestVirtualFile(), project, testFileContent);
        RollbackUtil.updateRepairResult(testFileContent, compileResult, project);

        DTAgentPersistentState.updateDot(compileResult, "CONFIRM_ERROR_TYPE", project);
        SendMessageUtil.sendCodeMessage(project, ConvertUtil.getCompileObject(new CompileResult(), dtMessageObj), "confirmErrorType", "");
        Map<String, String> errorFile = new HashMap<>();
        errorFile.put("filePath", filePath);
        errorFile.put("errorMsg", "xxxxxx");

        Map<String, Object> value = new HashMap<>();
        value.put("errorFileList", errorFile);
        value.put("dtMethodInfo", dtMessageObj);
        // These keys are written into the caller's dtMessageObj after the message has already been
        // sent, so only later users of that same object see them.
        dtMessageObj.put("type", "returnErrorTestFileList");
        dtMessageObj.put("value", value);
        LogUtil.info("Exit confirmErrorType");
    }


    /**
     * 重新检测结果
     */
    public static void checkErrorMsg(JSONObject dtMessageObj, Project project) {
        // Runs the local post-processors on the current test file, saves the output only if it
        // changed, and then reports success or sends the remaining error text back.
        LogUtil.info("enter_checkErrorMsg: " + dtMessageObj);
        try {
            // 本地格式化修复
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            // Needs a source method in the context, and reloads the test file only if it exists on
            // disk; a null method or null test file throws and is only logged by the catch.
            com.huawei.utcore.java.utils.FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                    .filter(File::exists).ifPresent(file -> workFlowContext.setTestFile(FileUtils.getPsiFile(file, project)));
            PsiFile testFile = workFlowContext.getTestFile();
            String fixedCode = localFix(testFile.getText(), workFlowContext.getSourceMethod());
            LogUtil.info("fixedCode_in_checkErrorMsg: {}", fixedCode);
            // Comparing the text avoids writing the document when localFix changed nothing,
            // including the case where post-processing failed and localFix returned its input.
            if (!fixedCode.equals(testFile.getText())) {
                String testFilePath = testFile.getVirtualFile().getPath();
                ContentUtil.saveDocumentContentByOriRelativePath(testFilePath, fixedCode, project);
            }
            String testFileContent = testFile.getText();
            // A blank error text counts as a successful compile. Otherwise the text is stored in
            // the context, where later repair steps read it, and an empty compile object is sent.
            String errorMsg = BuildUtil.getErrorMsg(testFile);
            if (StringUtils.isBlank(errorMsg)) {
                LogUtil.info("compile success");
                RequestUtil.codeGenerationSuccessRequest(project, testFileContent);
            } else {
                LogUtil.info("compile fail " + errorMsg);
                workFlowContext.setErrorMsg(errorMsg);
                SendMessageUtil.sendCodeMessage(project,
                        ConvertUtil.getCompileObject(new CompileResult(), dtMessageObj), "compile", "");
            }

        } catch (Exception e) {
            LogUtil.error("CompileGenerator ", e);
        }
        LogUtil.info("Exit CompileGenerator");
    }

    /**
     * 用户采纳本地修复结果
     */
    public static void fixAndCompileByUser(JSONObject jsonObjectMessage, Project project) {
        // Handles the user's decision on the locally repaired code. "no" rejects it and goes
        // through localFixAfterRefuse. Any other value re-runs localFix on the test file and
        // passes the result to the create listener, which checks the compile result.
        try {
            LogUtil.info("Enter FixAndCompileByUser: " + jsonObjectMessage);
            WorkFlowContext context = WorkFlowContext.getInstance(project);
            JSONObject dtMessageObj = jsonObjectMessage.getJSONObject("dtMessage");
            // Only the exact string "no" counts as a rejection; a missing or different
            // executeResult continues with the accept path.
            String executeResult = dtMessageObj.getString("executeResult");
            DTMessage dtMessage = new DTMessage(dtMessageObj);
            String filePath = dtMessage.getFilePath();
            if ("no".equals(executeResult)) {
                // 不采用代码，直接回传问题，并且结束repair
                LogUtil.error("cannot get module name");
                // On rejection, procedure 2 is reported first, and only then does
                // localFixAfterRefuse send the locally repaired code to the model. The method then
                // returns without reaching the accept path.
                SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(2), "Repair completed");

                // 本地格式化修复
                localFixAfterRefuse(dtMessage, project);
                return;
            }
            // The test file path is derived from the source path by PathUtil.replacePath. Its
            // current content replaces writeToFileContent, so the message passed on to the
            // listener reflects what is on disk.
            String testFilePath = PathUtil.replacePath(filePath);
            VirtualFile fileByPath = FileUtil.getFileByPath(testFilePath, project);
            String testFileContent = FileUtil.getFileContent(fileByPath, project);
            dtMessage.setWriteToFileContent(testFileContent);
            // The parameter types, inner class name and method name together select one source
            // method, so overloads with the same name are told apart.
            List<String> paramTypes = ContentUtil.getParamTypes(dtMessage.getParamTypes());
            String innerClassName = dtMessage.getInnerClassName();
            String methodName = dtMessage.getMethodName();
            QuadConsumer<Project, VirtualFile, JSONObject, String> listener = context.getCreateListener();
            PsiMethodUtil.getMethodByParams(filePath, innerClassName, methodName, paramTypes, project)
                    .ifPresentOrElse(psiMethod -> {
                        // 规则修复发生改变
                        LogUtil.info("repairCode first hash {}, {}", ContentUtil.encryptSHA256Hash(testFileContent), testFileContent);
                        String repairCode = localFix(testFileContent, psiMethod);
                        // LOCAL_FIXED is recorded before the save and before the listener runs, so
                        // it stays in place even if a later step throws.
                        DTAgentPersistentState.getInstance(project).setTaskEndProcess(DTEndStatus.LOCAL_FIXED.getName());
                        LogUtil.info("repairCode second hash {}, {}", ContentUtil.encryptSHA256Hash(repairCode), repairCode);
                        ContentUtil.saveDocumentContentByOriRelativePath(dtMessage.getFilePath(), repairCode, project);
                        LogUtil.info("repairCode third hash {}, {}", ContentUtil.encryptSHA256Hash(repairCode), repairCode);
                        // The stage label passed here is the same one that
                        // fixAndCompileByUserExtend passes to updateDot, and the listener receives
                        // the file that was just saved.
                        listener.accept(project, fileByPath, dtMessage.getJSONDtMessage(), "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT");
                    }, () -> {
                        // 找不到method，无法进行规则格式化修复，直接回传问题，并且结束repair
                        LogUtil.error("cannot get method");
                        // If the source method cannot be found, localFix cannot run. Procedure 2
                        // is sent and the unrepaired content goes to addQuestion instead.
                        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(2), "Repair completed");
                        RequestUtil.addQuestion(project, filePath, testFileContent);
                    });
        } catch (Exception e) {
            LogUtil.info("FixAndCompileByUser", e);
        }

        LogUtil.info("exit FixAndCompileByUser");
    }


    /**
     * 用户采纳本地修复结果
     */
    public static void fixAndCompileByUserExtend(Project project, BiConsumer<Project, String> addQuestion) {
        // Compiles the test file for the persisted source path without needing an incoming
        // message. A failure asks the model for a repair with the errors; a success reports
        // procedure 3 and the success request.
        LogUtil.info("Enter FixAndCompileByUserExtend");
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            FileParam fileParam = new FileParam(project, filePath);
            String testFileContent = fileParam.getTestFileContent();
            VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
            CompileResult compileResult = CompileResult.collectCompileResult(testVirtualFile, project, testFileContent);
            // 重新编译时更换了代码，需要采集新代码的编译结果并更新
            compileResult = RollbackUtil.rollbackRepairResult(testFileContent, compileResult, project);
            DTAgentPersistentState.updateDot(compileResult, "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT", project);
            if (compileResult.getExitCode() != 0) {
                // 发起模型修复
                RequestUtil.localFixFailRequest(project, compileResult, testFileContent);
            } else {
                LogUtil.info("After FixAndCompileByUser Compilation success: " + compileResult);
                SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(3), "Compilation success");
                RequestUtil.localFixSuccessRequest(project, fileParam.getTestFileContent());
            }
        } catch (Exception e) {
            LogUtil.error("FixAndCompileByUserExtend ", e);
        }
    }


    /**
     * 用户采纳本地修复结果
     */
    public static void fixAndCompileByUserExtend(Project project) {
        // V2 counterpart: a failed compile starts localFixFailRequestV2 without arguments. A
        // passing compile is checked again against the IDE error text before the run is declared
        // finished.
        LogUtil.info("Enter FixAndCompileByUserExtend");
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            FileParam fileParam = new FileParam(project, filePath);
            String testFileContent = fileParam.getTestFileContent();
            VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
            CompileResult compileResult = CompileResult.collectCompileResult(testVirtualFile, project, testFileContent);
            // 重新编译时更换了代码，需要采集新代码的编译结果并更新
            compileResult = RollbackUtil.rollbackRepairResult(testFileContent, compileResult, project);
            DTAgentPersistentState.updateDot(compileResult, "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT", project);
            if (compileResult.getExitCode() != 0) {
                // 发起模型修复
                RequestUtil.localFixFailRequestV2(project);
            } else {
                LogUtil.info("After FixAndCompileByUser Compilation success: " + compileResult);
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                PsiClass containingClass = workFlowContext.getSourceMethod().getContainingClass();
                // A zero exit code is not trusted alone. The test file is reloaded from the source
                // method's class (only if it exists), and its IDE error text decides the next
                // step.
                com.huawei.utcore.java.utils.FileUtil.getTestFile(containingClass).filter(File::exists).ifPresent(file -> {
                    PsiFile psiTestFile = FileUtils.getPsiFile(file, project);
                    workFlowContext.setTestFile(psiTestFile);
                });
                PsiFile testFile = workFlowContext.getTestFile();
                String errorMsg = BuildUtil.getErrorMsg(testFile);
                // Errors remain, so the next model round is prepared. The error text is stored,
                // xmlText is cleared and the next-task parameters are emptied, so the new round
                // does not reuse values from an earlier task. The round then starts through the
                // listener with a null message.
                if (StringUtils.isNotBlank(errorMsg)) {
                    workFlowContext.setEnhancedFixMode(true);
                    workFlowContext.setErrorMsg(errorMsg);
                    workFlowContext.setXmlText("");
                    workFlowContext.getNextTaskParameters().clear();
                    QuadConsumer<Project, VirtualFile, JSONObject, String> listener = workFlowContext.getCreateListener();
                    listener.accept(project, testVirtualFile, null, "MODEL_FIX_ENHANCED");
                } else {
                    // No errors remain. The run is recorded as ENHANCED_MODEL_FIXED and procedure
                    // 3 is sent. A diff is then shown, with the originally generated test text on
                    // the left and the current file on the right, before the completion message
                    // goes out.
                    workFlowContext.setEnhancedFixMode(true);
                    DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                    instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
                    SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(3), "Compilation success");

                    String rightContent = workFlowContext.getTestFile().getText();
                    String leftContent = workFlowContext.getGenTestFile();
                    String testFilePath = workFlowContext.getTestFile().getVirtualFile().getPath();
                    QuadConsumer<Project, String, String, String> showDiff = workFlowContext.getShowDiff();
                    showDiff.accept(project, leftContent, testFilePath, rightContent);

                    SendMessageUtil.sendCompleteMessage(project, testFilePath);
                }
            }
        } catch (Exception e) {
            LogUtil.error("FixAndCompileByUserExtend ", e);
        }
    }


    /**
     * 首次模型修复
     */
    public static void firstModelFix(Project project) {
        // Decides the first model round only from the error text stored in the context by earlier
        // steps. Non-blank text sends the first repair request; blank text reports local success
        // with the current test content.
        LogUtil.info("Enter FixAndCompileByUserExtend");
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            // FileParam is built before the branch, so a bad persisted path throws here and is
            // only logged, and neither request is sent.
            FileParam fileParam = new FileParam(project, filePath);
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            String errorMsg = workFlowContext.getErrorMsg();
            if (StringUtils.isNotBlank(errorMsg)) {
                RequestUtil.firstModelFixRequest(project);
            } else {
                LogUtil.info("After FixAndCompileByUser Compilation success");
                RequestUtil.localFixSuccessRequest(project, fileParam.getTestFileContent());
            }
        } catch (Exception e) {
            LogUtil.error("FixAndCompileByUserExtend ", e);
        }
    }


    /**
     * 模型修复后编译
     *
     * @param project 当前项目
     */
    public static void compileByModel(Project project, String fixMessage) {
        // Applies one model reply to the test file. The reply carries a "fix_dt" tag with
        // replacement blocks and a "fix_time" tag with the round number. The file is then saved
        // and re-read, and the listener gets the compile check for the
        // MODEL_FIX_GET_COMPILE_MESSAGE stage.
        LogUtil.info("Enter CompileByModel: {}", fixMessage);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            String blockJSONString = ContentUtil.extractTagContent(fixMessage, "fix_dt");
            String times = ContentUtil.extractTagContent(fixMessage, "fix_time");
            // If either tag is missing or blank, extractFail reports the round as completed and
            // still sends the unchanged file on to the compile check, so the flow does not stall.
            if (StringUtils.isBlank(blockJSONString) || StringUtils.isBlank(times)) {
                LogUtil.error("blockJSONString or times is blank. blockJSONString:{}. times:{}", blockJSONString, times);
                extractFail(project);
                return;
            }
            // checkTimes returns true once the round number reaches Constant.FIX_TIME, and then
            // nothing is written. A non-numeric fix_time throws NumberFormatException here, and
            // the catch routes it to extractFail.
            if (checkTimes(project, Integer.parseInt(times))) {
                // 超过次数，直接退出
                return;
            }
            FileParam fileParam = new FileParam(project, filePath);
            // The replacement blocks are applied to the current file content. The result is
            // normalised by replaceSymbol before it is saved.
            String testFileContent = ReplaceBlockUtil.getChangeContent(blockJSONString, fileParam.getTestFileContent());
            // 替换一下全角符号
            testFileContent = ContentUtil.replaceSymbol(testFileContent);
            ContentUtil.saveDocumentContent(fileParam.getTestVirtualFile(), testFileContent, project);
            VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
            // refresh(false, false) runs synchronously and non-recursively. The file is then read
            // again by absolute path, so the logged content comes from the saved file and not from
            // the in-memory string.
            testVirtualFile.refresh(false, false);
            VirtualFile fileByPath = FileUtil.getFileByPath(fileParam.getTestAbsolutePath(), project);
            testFileContent = FileUtil.getFileContent(fileByPath, project);
            LogUtil.info("After Save Content: {}", testFileContent);
            JSONObject message = fileParam.getJSONFileParam();
            // The round number goes into the message under "times", the same key modelFix reads to
            // choose its request.
            message.put("times", Integer.parseInt(times));
            QuadConsumer<Project, VirtualFile, JSONObject, String> listener = context.getCreateListener();
            listener.accept(project, testVirtualFile, message, "MODEL_FIX_GET_COMPILE_MESSAGE");
            LogUtil.info("After CompileByModel: {}", fileParam);
        } catch (Exception e) {
            extractFail(project);
            LogUtil.error("CompileByModel fail. ", e);
        }
        LogUtil.info("Exit CompileByModel");
    }

    /**
     * Fallback used when a model reply cannot be applied. It reports procedure 2 and sends the
     * current, unchanged test file to the compile check as round 1.
     */
    private static void extractFail(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(2), "Repair completed4");
        String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
        FileParam fileParam = new FileParam(project, filePath);
        VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
        JSONObject message = fileParam.getJSONFileParam();
        message.put("times", 1);
        QuadConsumer<Project, VirtualFile, JSONObject, String> listener = context.getCreateListener();
        listener.accept(project, testVirtualFile, message, "MODEL_FIX_GET_COMPILE_MESSAGE");
    }


    /**
     * 模型修复后编译
     *
     * @param project 当前项目
     */
    public static void compileByModelV0(Project project, String fixMessage) {
        // Older variant without the blank check or round limit. Round 1 goes to the compile check,
        // and every other round or any error goes to the NEXT_MODEL_FIX_ENHANCED stage.
        LogUtil.info("Enter CompileByModel: {}", fixMessage);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        VirtualFile testVirtualFile = null;
        QuadConsumer<Project, VirtualFile, JSONObject, String> listener = context.getCreateListener();
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            String blockJSONString = ContentUtil.extractTagContent(fixMessage, "fix_dt");
            String times = ContentUtil.extractTagContent(fixMessage, "fix_time");
            FileParam fileParam = new FileParam(project, filePath);
            String testFileContent = ReplaceBlockUtil.getChangeContent(blockJSONString, fileParam.getTestFileContent());
            // 替换一下全角符号
            testFileContent = ContentUtil.replaceSymbol(testFileContent);
            ContentUtil.saveDocumentContent(fileParam.getTestVirtualFile(), testFileContent, project);
            testVirtualFile = fileParam.getTestVirtualFile();
            testVirtualFile.refresh(false, false);
            VirtualFile fileByPath = FileUtil.getFileByPath(fileParam.getTestAbsolutePath(), project);
            testFileContent = FileUtil.getFileContent(fileByPath, project);
            LogUtil.info("After Save Content: {}", testFileContent);

            // parseInt runs only after the file has been saved. A missing or non-numeric fix_time
            // therefore still leaves the new content on disk and takes the catch branch.
            if (Integer.parseInt(times) == 1) {
                JSONObject message = fileParam.getJSONFileParam();
                message.put("times", Integer.parseInt(times));
                listener.accept(project, testVirtualFile, message, "MODEL_FIX_GET_COMPILE_MESSAGE");
                LogUtil.info("After CompileByModel: {}", fileParam);
            } else {
                // For rounds after the first, the message is null, so the receiving stage cannot
                // read file parameters or the round number from it.
                listener.accept(project, testVirtualFile, null, "NEXT_MODEL_FIX_ENHANCED");
            }
        } catch (Exception e) {
            LogUtil.error("CompileByModel_error", e);
            listener.accept(project, testVirtualFile, null, "NEXT_MODEL_FIX_ENHANCED");
        }
        LogUtil.info("Exit CompileByModel");
    }

    /**
     * 中间过程编译信息回传
     */
    public static void modelFix(JSONObject object, Project project) {
        // Compiles the test file named by "oriAbsolutePath" in the message and reports the round
        // number with either the failure (with compile result) or the success request.
        LogUtil.info("Enter modelFix: {}", object);
        try {
            FileParam fileParam = new FileParam(project, object.getString("oriAbsolutePath"));
            String testFileContent = fileParam.getTestFileContent();
            VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
            CompileResult compileResult = CompileResult.collectCompileResult(testVirtualFile, project, testFileContent);
            // 重新编译时更换了代码，需要采集新代码的编译结果并更新
            compileResult = RollbackUtil.rollbackRepairResult(testFileContent, compileResult, project);
            DTAgentPersistentState.updateDot(compileResult, "MODEL_FIX_GET_COMPILE_MESSAGE", project);

            // fastjson getIntValue returns 0 when "times" is absent, so a message without it is
            // reported as round 0.
            int times = object.getIntValue("times");
            if (compileResult.getExitCode() != 0) {
                RequestUtil.modelFixFailRequest(project, times, testFileContent, compileResult);
            } else {
                RequestUtil.modelFixSuccessRequest(project, times, testFileContent);
            }
        } catch (Exception e) {
            LogUtil.info("modelFix", e);
        }
        LogUtil.info("Exit modelFix");
    }


    /**
     * 中间过程编译信息回传
     */
    public static void modelFix(JSONObject object, Project project, QuadConsumer<Project, String, String, String> showDiff) {
        // Same compile and failure path as the two-argument modelFix. On success, the IDE error
        // text of the reloaded test file decides between another enhanced round and finishing. The
        // diff is shown through the passed showDiff callback rather than the one in the context.
        LogUtil.info("Enter modelFix: {}", object);
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        try {
            FileParam fileParam = new FileParam(project, object.getString("oriAbsolutePath"));
            String testFileContent = fileParam.getTestFileContent();
            VirtualFile testVirtualFile = fileParam.getTestVirtualFile();
            CompileResult compileResult = CompileResult.collectCompileResult(testVirtualFile, project, testFileContent);
            // 重新编译时更换了代码，需要采集新代码的编译结果并更新
            compileResult = RollbackUtil.rollbackRepairResult(testFileContent, compileResult, project);
            DTAgentPersistentState.updateDot(compileResult, "MODEL_FIX_GET_COMPILE_MESSAGE", project);

            int times = object.getIntValue("times");
            if (compileResult.getExitCode() != 0) {
                RequestUtil.modelFixFailRequest(project, times, testFileContent, compileResult);
            } else {
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                com.huawei.utcore.java.utils.FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass()).filter(File::exists)
                        .ifPresent(file -> {
                            PsiFile psiTestFile = FileUtils.getPsiFile(file, project);
                            workFlowContext.setTestFile(psiTestFile);
                        });
                PsiFile testFile = workFlowContext.getTestFile();
                String errorMsg = BuildUtil.getErrorMsg(testFile);
                if (StringUtils.isNotBlank(errorMsg)) {
                    workFlowContext.setEnhancedFixMode(true);
                    workFlowContext.setErrorMsg(errorMsg);
                    // The enhanced round starts with a null message; the stored error text in the
                    // context is what carries the problem forward.
                    QuadConsumer<Project, VirtualFile, JSONObject, String> listener = context.getCreateListener();
                    listener.accept(project, testVirtualFile, null, "MODEL_FIX_ENHANCED");
                } else {
                    workFlowContext.setEnhancedFixMode(true);
                    DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                    instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
                    String rightContent = workFlowContext.getTestFile().getText();
                    String leftContent = workFlowContext.getGenTestFile();
                    String filePath = workFlowContext.getTestFile().getVirtualFile().getPath();
                    // Left side is the test text as first generated and right side is the current
                    // file, so the diff shows everything the repair rounds changed.
                    showDiff.accept(project, leftContent, filePath, rightContent);

                    SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(3), "Compilation success");
                    SendMessageUtil.sendCompleteMessage(project, filePath);
                }
            }
        } catch (Exception e) {
            LogUtil.info("modelFix", e);
        }
        LogUtil.info("Exit modelFix");
    }


    /**
     * 中间过程编译信息回传
     */
    public static void nextModelFix(Project project) {
        // ENHANCED_MODEL_FIXED is recorded before anything else, so it is set even when this
        // method only sends another request or throws.
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            // A new, empty Snapshot replaces the context's previous one before the next-task
            // parameters are parsed.
            Snapshot startSnapShot = new Snapshot();
            WorkFlowContext.getInstance(project).setSnapshot(startSnapShot);
            Map<String, Object> nextTaskParameters = AgentPreProcessUtil.parseNextTaskParameters(project);
            // "sub_task" is set to "fix-code" in the parsed parameters before they are stored, so
            // the next request is always tagged as a code repair.
            nextTaskParameters.put("sub_task", "fix-code");
            workFlowContext.setNextTaskParameters(nextTaskParameters);
            // A tool_result_scene of "attempt_completion" means the model ended the loop. V2
            // returns with no messages; other versions send procedure 3, show the diff and send
            // completion. Any other scene starts another model round.
            if (nextTaskParameters.containsKey("tool_result_scene") && "attempt_completion".equals(nextTaskParameters.get("tool_result_scene"))) {
                if (workFlowContext.getWorkFlowVersion() == WorkFlowVersion.V2) {
                    return;
                }
                JSONObject procedure = ConvertUtil.getProcedure(3);
                SendMessageUtil.sendProcedureMessage(project, procedure, "Compilation success");
                String rightContent = workFlowContext.getTestFile().getText();
                String leftContent = workFlowContext.getGenTestFile();
                String filePath = workFlowContext.getTestFile().getVirtualFile().getPath();
                QuadConsumer<Project, String, String, String> showDiff = workFlowContext.getShowDiff();
                showDiff.accept(project, leftContent, filePath, rightContent);
                SendMessageUtil.sendCompleteMessage(project, filePath);
            } else {
                RequestUtil.nextModelFixRequest(project);
            }
        } catch (Exception e) {
            LogUtil.info("modelFix", e);
        }
        LogUtil.info("Exit modelFix");
    }

    /**
     * Fills a snapshot with the current test text and its compile error count. The execute error
     * count is set to -1, which differs from any real count.
     */
    private static void setSnapshot(WorkFlowContext workFlowContext, Snapshot startSnapShot) {
        startSnapShot.setTestFileContent(workFlowContext.getTestFile().getText());
        startSnapShot.setCompileErrorNum(BuildUtil.getErrors(workFlowContext.getTestFile()).size());
        startSnapShot.setExecuteErrorNum(-1);
    }

    /**
     * 检查是否到达修复次数
     *
     * @param project 当前项目
     * @param times   修复次数
     * @return boolean
     */
    private static boolean checkTimes(Project project, int times) {
        // The stored current round is capped at Constant.FIX_TIME; for example, a round of
        // FIX_TIME + 2 is saved as FIX_TIME.
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        instance.setCurrentFixTime(Math.min(times, Constant.FIX_TIME));
        // Rounds at or above the limit are recorded as SECOND_MODEL_FIXED and return true, which
        // makes compileByModel stop. Rounds from 1 up to FIX_TIME - 1 are recorded as
        // FIRST_MODEL_FIXED and return false. Round 0 or a negative value only stores the number.
        if (times >= Constant.FIX_TIME) {
            instance.setTaskEndProcess(DTEndStatus.SECOND_MODEL_FIXED.getName());
            LogUtil.info("Repair times over " + Constant.FIX_TIME);
            SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(2), "Repair completed");
            return true;
        }
        if (times >= 1) {
            instance.setTaskEndProcess(DTEndStatus.FIRST_MODEL_FIXED.getName());
            LogUtil.info("Repair times " + times);
            SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(1), "Repair completed");
        }
        return false;
    }


    /**
     * 创建文件并编译
     *
     * @param fileContent 文件内容
     * @param project     当前项目
     * @return {@link CompileResult}
     */
    public static CompileResult createAndCompile(String moduleName, String fileContent, Project project) {
        // Writes the content as a test class, builds a classpath for the module and compiles it
        // with javac. Each failure sends a non-code message and returns early; the result carries
        // the file-creation code and message, the classpath code, or the javac result.
        LogUtil.info("Enter CreateAndCompile");
        CompileResult compileResult = new CompileResult();
        try {
            CreateFileResult createFileResult = FileUtil.createTestClass(project, fileContent);
            String filePath = createFileResult.getFilePath();
            // An empty path means the test class was not created. Its code and message are copied
            // into the result so the caller can tell this failure apart from a compile error.
            if (StringUtil.isEmpty(filePath)) {
                LogUtil.error("create test class fail. " + createFileResult.getMessage());
                String excResult = "create dt test class fail. " + createFileResult.getMessage();
                SendMessageUtil.sendNonCodeMessage(project, excResult);
                compileResult.setCompileCode(createFileResult.getCode());
                compileResult.setCompileMessage(createFileResult.getMessage());
                return compileResult;
            } else {
                // 获取classpath
                CreateClasspathResult classpathResult = CompileUtil.createClassPath(project, moduleName);
                // Without a classpath entry javac cannot resolve project types, so the method
                // stops here and sets only the classpath result's code.
                if (CollectionUtils.isEmpty(classpathResult.getClasspath())) {
                    LogUtil.error("get classpath fail" + classpathResult.getMessage());
                    String excResult = "get classpath fail. " + classpathResult.getMessage();
                    SendMessageUtil.sendNonCodeMessage(project, excResult);
                    compileResult.setCompileCode(classpathResult.getCode());
                    return compileResult;
                }
                // 使用javac编译
                compileResult = CompileUtil.compileWithJavac(filePath, classpathResult.getClasspath());
                // When javac fails, the method returns before the directory is deleted, so the
                // generated directory remains on disk.
                if (compileResult.getExitCode() != 0) {
                    LogUtil.error("Compilation failed with javac");
                    SendMessageUtil.sendNonCodeMessage(project, "Compilation failed with javac");
                    return compileResult;
                }
                // The temporary test directory is removed only after a successful compile. The
                // method returns here, before the exit log below.
                FileUtil.deleteDirectoryAndContents(createFileResult.getTestDirectory());
                return compileResult;
            }
        } catch (Exception e) {
            LogUtil.info("create file and compile failed", e);
        }
        LogUtil.info("Exit CreateAndCompile " + compileResult);
        return compileResult;
    }

    /**
     * 本地修复代码（格式化生成代码）
     *
     * @param fileContent UT代码
     * @param psiMethod   源方法
     * @return {@link String}
     */
    public static String localFix(String fileContent, PsiMethod psiMethod) {
        // Rewrites generated test code with a fixed set of post-processors, using the source
        // method's module to choose the default test and mock frameworks. The input text is
        // returned unchanged if post-processing fails.
        LogUtil.info("enter localFix {}", fileContent);
        final com.intellij.openapi.module.Module module = ProjectUtil.getModule(psiMethod);
        Pair<TestFrameworkEnum, MockFrameworkEnum> testMockFrame = EnvUtil.getDefaultFrameworkEnum(module);
        // The processor classes are passed as an ordered list with ReformatProcessor last; adding
        // a processor means choosing where it goes in this list.
        List<Class<? extends PostProcessor>> postProcessors = new ArrayList<>();
        postProcessors.add(PackageProcessor.class);
        postProcessors.add(ImportProcessor.class);
        postProcessors.add(ClassPublicProcessor.class);
        postProcessors.add(TestMethodThenReturnGenericProcessor.class);
        postProcessors.add(TestMethodListOfProcessor.class);
        postProcessors.add(TestMethodJavaDocProcessor.class);
        postProcessors.add(TestMethodPublicProcessor.class);
        postProcessors.add(ReformatProcessor.class);

        LogUtil.info("before: {}", fileContent);
        // The AtomicReference starts with the input, so the original text is returned when
        // postProcess throws. The lambda run through invokeAndWait can write the result only
        // because it is held in this reference.
        AtomicReference<String> repairCode = ReadAction.compute(() -> new AtomicReference<>(fileContent));
        try {
            // On the dispatch thread the processors run inline and their result is returned. On
            // any other thread they run on the dispatch thread and this method waits for them.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                repairCode.set(PostProcessUtil.postProcess(fileContent, psiMethod, testMockFrame.getFirst(),
                        testMockFrame.getSecond(), postProcessors));
            } else {
                ApplicationManager.getApplication().invokeAndWait(() -> repairCode.set(PostProcessUtil
                        .postProcess(fileContent, psiMethod, testMockFrame.getFirst(), testMockFrame.getSecond(), postProcessors)));
            }
        } catch (Throwable e) {
            LogUtil.error("postProcess error", e);
        }
        LogUtil.info("after: {}", repairCode);
        return repairCode.get();
    }


    /**
     * Handles an accepted diff. The replace part of the parsed block is the content to save.
     * Problems are collected from the file at "path", the compile statistics are filled in, and
     * everything is passed to the diffAccept callback with the search/replace pair.
     */
    public static void doAcceptSave(JSONObject data, Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        final JSONObject arguments = data.getJSONObject("arguments");
        String diff = arguments.getString("diff");
        ReplaceBlock replaceBlock = ReplaceBlockUtil.parseDiffBlocksReplace(diff);
        String saveContent = replaceBlock.getReplace();
        final String requestId = data.getString("requestId");
        final String filePath = arguments.getString("path");

        final VirtualFile fileByPath = FileUtil.getFileByPath(filePath, project);
        CompileResult compileResult = new CompileResult();
        // Problems come from the file currently at "path", while the replace text is passed
        // separately to setCompileMessage, so both the file state and the new content feed the
        // statistics.
        List<CompileProblems> errorMsg = CompileUtil.getProblems(fileByPath, project);
        LogUtil.info("doAcceptSave errorMsg {}", errorMsg);
        StatisticUtil.setCompileMessage(errorMsg, compileResult, saveContent, project);

        HashMap<Object, Object> extraParams = new HashMap<>();
        extraParams.put("toolType", data.getString("type"));
        extraParams.put("compileMessage", compileResult.getCompileMessage());
        extraParams.put("compileErrorCount", compileResult.getCompileErrorCount());
        extraParams.put("compileErrorCaseCount", compileResult.getCompileErrorCaseCount());
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", "true");
        Pair<String, String> replacePair = Pair.create(replaceBlock.getSearch(), replaceBlock.getReplace());
        PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> accept = context.getDiffAccept();
        accept.accept(project, requestId, replacePair, saveContent, extraParams);
    }

    /**
     * Sends the final statistics in two steps: the dotRequest callback gets the full parameters,
     * and then the finalAccept callback gets the summary built by acceptParams from them. Both use
     * the same request and session ids.
     */
    private static void doFinalSave(JSONObject messageObj, Project project, Function<String, String> depart) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        String sessionId = messageObj.getString("sessionId");
        // The timestamp is read once; it is passed to dotRequest and also used for renderTime
        // (time + 1) in the parameters, so the two stay consistent.
        long time = System.currentTimeMillis();
        JSONObject finalDotParams = finalDotParams(messageObj, project, time);
        String requestId = context.getGenerateRequestId();
        String codeHubRequestId = getCodeHubRequestId();
        // When responseDoneFunction(String, Project) has set a thread-local id, it takes the place
        // of the context's generate request id for both calls.
        if (StringUtils.isNotBlank(codeHubRequestId)) {
            requestId = codeHubRequestId;
        }

        LogUtil.info("Enter DTDotUtils::finalDotRequest");
        PentConsumer<Project, String, String, JSONObject, Long> dotRequest = context.getDotRequest();
        dotRequest.accept(project, requestId, sessionId, finalDotParams, time);
        LogUtil.info("doFinalSave_finalDotParams: {}", finalDotParams);
        Map<Object, Object> acceptParams = acceptParams(finalDotParams, project);
        LogUtil.info("doFinalSave_acceptParams: {}", acceptParams);
        QuadConsumer<Project, String, String, Map<Object, Object>> dotAccept = context.getFinalAccept();
        dotAccept.accept(project, requestId, sessionId, acceptParams);
    }

    @NotNull
    private static JSONObject finalDotParams(JSONObject messageObj, Project project, long time) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        JSONObject extraParams = messageObj.getJSONObject("extraParams");
        extraParams.put("attemptNumber", 1);
        extraParams.put("firstToken", "");
        extraParams.put("averageTokenTime", 1);
        extraParams.put("inferenceTime", 1);
        extraParams.put("firstTokenTime", "");
        extraParams.put("gpt", "DTAgent (GTS)");
        extraParams.put("renderTime", time + 1);
        extraParams.put("feedbackTime", System.currentTimeMillis());
        extraParams.put("prompt_tokens", "");
        extraParams.put("isAgent", true);
        extraParams.put("triggerChatTime", "");
        extraParams.put("completionTokens", "");

        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        int planGenerateCompletionTokens = instance.getPlanGenerateCompletionTokens();
        int codeGenerateCompletionTokens = instance.getCodeGenerateCompletionTokens();
        int firstFixCodeCompletionTokens = instance.getFirstFixCodeCompletionTokens();
        int secondFixCodeCompletionTokens = instance.getSecondFixCodeCompletionTokens();

        // completionTokens is first set to an empty string and then overwritten with this sum of
        // four phases. For example, plan 100 + code 400 + first round 50 + second round 0 gives
        // 550.
        int sum = planGenerateCompletionTokens + codeGenerateCompletionTokens + firstFixCodeCompletionTokens + secondFixCodeCompletionTokens;
        String paramPlayBack = instance.getParamPlayBack();
        extraParams.put("completionTokens", sum);
        extraParams.put("paramPlayBack", paramPlayBack);

        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("secondary", "产业DT生成");
        sceneMapping.put("tertiary", "DT智能体生成");
        sceneMapping.put("cardtype", "dt-agent-ut-generate");
        Function<String, String> depart = context.getUserDepart();
        // "source" is whatever the userDepart callback returns for an empty-string argument.
        sceneMapping.put("source", depart.apply(""));
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "DT生成");
        extraParams.put("sceneMapping", sceneMapping);
        return extraParams;
    }

    @NotNull
    private static HashMap<Object, Object> acceptParams(JSONObject messageObj, Project project) {
        HashMap<Object, Object> extraParams = new HashMap<>();
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", "true");

        // Backed by a LinkedHashMap so the keys in utGenerate keep their insertion order when
        // serialised.
        JSONObject utGenerate = new JSONObject(new LinkedHashMap<>());
        utGenerate.put("utAcceptedCasesCount", StatisticUtil.getUtAcceptedCasesCount(project, messageObj));
        extraParams.put("utGenerate", utGenerate);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        extraParams.put("compiledTestCaseNum", workFlowContext.getCompiledTestCaseNum());
        extraParams.put("passedTestCaseNum", workFlowContext.getPassedTestCaseNum());
        extraParams.put("totalTestCaseNum", workFlowContext.getTotalTestCaseNum());
        extraParams.put("coveredLineNum", workFlowContext.getCoveredLineNum());
        extraParams.put("totalLineNum", workFlowContext.getTotalLineNum());
        extraParams.put("killedMutantNum", workFlowContext.getKilledMutantNum());
        extraParams.put("totalMutantNum", workFlowContext.getTotalMutantNum());
        extraParams.put("fixedCompileErrorNum", workFlowContext.getFixedCompileErrorNum());
        extraParams.put("totalCompileErrorNum", workFlowContext.getTotalCompileErrorNum());
        return extraParams;
    }

    /**
     * Ends work on one method: formats Javadoc and code, sends the final statistics, starts a new
     * session and asks for the next plan. The thread-local id is set only around finalDot, so
     * doFinalSave uses it, and it is cleared before the session and planning steps.
     */
    public static void responseDoneFunction(String requestId, Project project) {
        DTLogUtils.printTimeLog("Enter responseDoneFunction");
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        setCodeHubRequestId(requestId);
        formatJavaDoc(project);
        finalFormat(project);
        // formatJavaDoc, finalFormat and finalDot each catch their own exceptions, so a failure in
        // one does not stop the later steps or leave the thread-local id set.
        finalDot(project);
        clearCodeHubRequestId();
        Consumer<Project> createSession = context.getCreateSession();
        createSession.accept(project);
        newPlanGeneration(project);
        DTLogUtils.printTimeLog("Exit responseDoneFunction");
    }

    /**
     * Same sequence without a thread-local id, so doFinalSave uses the context's generate request
     * id. The project's WorkFlowContext is removed after the final statistics are sent.
     */
    public static void responseDoneFunction(Project project) {
        DTLogUtils.printTimeLog("Enter responseDoneFunction");
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        formatJavaDoc(project);
        finalFormat(project);
        finalDot(project);
        WorkFlowContext.removeProject(project);
        // The context was fetched before removeProject, so createSession is read from that earlier
        // instance.
        context.getCreateSession().accept(project);
        newPlanGeneration(project);
        DTLogUtils.printTimeLog("Exit responseDoneFunction");
    }


    /**
     * Formats the Javadoc of the class in the test file, whose path is derived from the persisted
     * source path by PathUtil.replacePath. Errors are only logged.
     */
    public static void formatJavaDoc(Project project) {
        LogUtil.info("enter formatJavaDoc");
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            filePath = PathUtil.replacePath(filePath);
            PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
            PsiClassUtil.formatJavaDoc(psiClass, project);
        } catch (Exception e) {
            LogUtil.error("formatJavaDoc fail ", e);
        }
        LogUtil.info("exit formatJavaDoc");
    }

    /**
     * 格式化最终的测试代码
     *
     * @param project 项目
     */
    public static void finalFormat(Project project) {
        LogUtil.info("enter finalFormat");
        try {
            String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
            FileParam fileParam = new FileParam(project, filePath);
            PsiFile psiFile = FileUtils.getPsiFile(fileParam.getTestVirtualFile(), project);
            // Only Java PSI files are reformatted; a null or non-Java file is skipped without
            // error.
            if (psiFile instanceof PsiJavaFile) {
                PostProcessUtil.reformat(psiFile);
            }
        } catch (Exception e) {
            LogUtil.error("finalFormat fail ", e);
        }
        LogUtil.info("exit finalFormat");
    }

    /**
     * 最终数据采集
     *
     * @param project 项目
     */
    public static void finalDot(Project project) {
        // Builds the end-to-end statistics under the session id from the chatId callback and sends
        // them through doFinalSave. The persisted statistics are refreshed only when that send
        // returns without an exception.
        LogUtil.info("Enter finalDot");
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        try {
            DTLogUtils.printTimeLog("start getEndToEndDotInfo");
            Function<Project, String> chatId = context.getChatId();
            String sessionId = chatId.apply(project);
            JSONObject message = new JSONObject();
            message.put("sessionId", sessionId);
            JSONObject dotMessage = StatisticUtil.getEndToEndDotInfoV2(project);
            LogUtil.info("dot_msg: {}", dotMessage);
            message.put("extraParams", dotMessage);
            DTLogUtils.printTimeLog("end getEndToEndDotInfo");
            DTLogUtils.printTimeLog("start doFinalSave");
            Function<String, String> depart = context.getUserDepart();
            context.getDotRequest();
            context.getFinalAccept();
            doFinalSave(message, project, depart);
            // refreshDot runs only after doFinalSave succeeds; if the send throws, the catch skips
            // it and the earlier statistics stay in place.
            DTAgentPersistentState.refreshDot(project);
            DTLogUtils.printTimeLog("end doFinalSave");
        } catch (Exception e) {
            LogUtil.error("finalDot fail ", e);
        }
        LogUtil.info("Exit finalDot");
    }


    /**
     * 新计划生成
     *
     * @param project 当前项目
     */
    public static void newPlanGeneration(Project project) {
        // Moves on to the next selected method once indexing allows it. The review and mutation
        // completion flags are reset first, and only for enabled features, so endFix can run those
        // stages again for the new method.
        LogUtil.info("Enter newPlanGeneration! Begin to gen new plan");
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        if (workFlowContext.isEnableReview()) {
            workFlowContext.setReviewOver(false);
        }
        if (workFlowContext.isEnableMutation()) {
            workFlowContext.setMutationOver(false);
        }
        try {
            // runWhenSmart defers the body until indexing has finished, so the rest of the method
            // can return and log its exit before the index is advanced.
            DumbService.getInstance(project).runWhenSmart(() -> {
                LogUtil.info("DTAgent: Begin to gen new plan");
                DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                String methodSignatures = instance.getMethodSignature();
                JSONArray methods = JSONArray.parseArray(methodSignatures);
                int methodNumber = instance.getMethodNumber();
                // 已经没有方法要写了，结束
                if (methodNumber + 1 >= methods.size()) {
                    return;
                }
                // 否则，更新下标开始生成
                instance.setMethodNumber(methodNumber + 1);
                DTAgentPersistentState.initDot(project, "");
                Consumer<Project> askPlan = workFlowContext.getAskPlan();
                askPlan.accept(project);
            });
        } catch (Exception e) {
            LogUtil.error("newPlanGeneration fail ", e);
        }
        LogUtil.info("Exit newPlanGeneration");
    }


    /**
     * 最终回滚
     *
     * @param message 响应信息
     * @param project 项目
     */
    public static void finalRollback(JSONObject message, Project project) {
        // Delegates the whole final rollback to RollbackUtil with the response message.
        RollbackUtil.finalRollback(message, project);
    }


    /**
     * 都不采纳时，使用本地修复，并把结果发送给大模型
     *
     * @param dtMessage 消息
     * @param project   当前工程
     */
    public static void localFixAfterRefuse(DTMessage dtMessage, Project project) {
        // Used when the user rejects every repair. localFix runs on the test file, the result is
        // saved, and the repaired code goes to the model. The model gets an empty string instead
        // when the method cannot be found or anything fails, so it always receives a reply.
        LogUtil.info("Enter localFixAfterRefuse");
        try {
            String filePath = dtMessage.getFilePath();
            List<String> paramTypes = ContentUtil.getParamTypes(dtMessage.getParamTypes());
            String innerClassName = dtMessage.getInnerClassName();
            String methodName = dtMessage.getMethodName();
            // The test file path from the message is preferred; when it is blank, the path is
            // derived from the source path with PathUtil.replacePath.
            VirtualFile fileByPath = FileUtil.getFileByPath(StringUtils.defaultIfBlank(dtMessage.getTestFilePath(), PathUtil.replacePath(filePath)), project);
            String testFileContent = FileUtil.getFileContent(fileByPath, project);
            Optional<PsiMethod> psiMethod = PsiMethodUtil.getMethodByParams(filePath,
                    innerClassName, methodName, paramTypes, project);
            if (psiMethod.isPresent()) {
                PsiMethod method = psiMethod.get();
                LogUtil.info("localFixAfterRefuse before {}, {}",
                        ContentUtil.encryptSHA256Hash(testFileContent), testFileContent);
                String repairCode = Workflow.localFix(testFileContent, method);
                LogUtil.info("localFixAfterRefuse after {}, {}",
                        ContentUtil.encryptSHA256Hash(repairCode), repairCode);
                // The repaired code is saved through the source file path, as in
                // fixAndCompileByUser, rather than through the test path resolved above.
                ContentUtil.saveDocumentContentByOriRelativePath(dtMessage.getFilePath(), repairCode, project);
                // 把修复后的代码回传给大模型
                RequestUtil.rejectFixCode(project, filePath, repairCode);
            } else {
                RequestUtil.rejectFixCode(project, filePath, "");
            }
        } catch (Exception e) {
            LogUtil.error("localFixAfterRefuse fail", e);
            RequestUtil.rejectFixCode(project, dtMessage.getFilePath(), "");
        }
    }


    /**
     * 更新插件配置
     *
     * @param config 配置
     * @param project 项目
     */
    public static void updateDTAgentRulesConfig(String config, Project project) {
        // Delegates storage of the rules configuration to ConfigUtil.
        ConfigUtil.updateDTAgentRulesConfig(config,project);
    }

    /**
     * 将已缓存的配置信息传回前端
     *
     * @param project 项目
     * @param sendMessage 发送消息回调
     */
    public static void sendDTAgentRulesToWebView(Project project, BiConsumer<Project, String> sendMessage) {
        // Delegates to ConfigUtil, which sends the cached rules through the given callback.
        ConfigUtil.sendDTAgentRulesToWebView(project,sendMessage);
    }

    /**
     * 检查插件配置的缓存文件信息是否与传入的 modelId 一致
     *
     * @param lastSelectModelId 需要检查的 modelId
     * @return 是否一致
     */
    public static boolean checkDTAgentConfigCache(String lastSelectModelId) {
        // Returns ConfigUtil's answer on whether the cached configuration matches the given model
        // id.
        return ConfigUtil.checkDTAgentConfigCache(lastSelectModelId);
    }

    /**
     * Ends the repair phase according to the workflow version, where a null version is handled
     * like V1. V1 sends procedure 2 and done, then starts at most one follow-up stage. V2 stores a
     * fix result and generates the test file again for the source method. Any other version does
     * nothing.
     */
    public static void endFix(Project project) {
        LogUtil.info("start endFix");
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        WorkFlowVersion workFlowVersion = context.getWorkFlowVersion();
        if (workFlowVersion == null || workFlowVersion == WorkFlowVersion.V1) {
            context.getSendMessage();
            SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(2), "Repair completed");
            SendMessageUtil.sendDoneMessage(project);
            // Each completion flag is set before its stage starts, so successive calls move
            // through the stages. With mutation and review both enabled and neither done, the
            // first call starts mutation, the second starts review, and the third collects the
            // report.
            if (context.isEnableMutation() && !context.isMutationOver()) {
                context.setStage(Stage.MUTATION);
                context.setMutationOver(true);
                AgentPreProcessSubUtil.runPitestMutationAnalysis(project);
            } else if (context.isEnableReview() && !context.isReviewOver()) {
                context.setStage(Stage.REVIEW);
                context.setReviewOver(true);
                RequestUtil.modelReviewCodeRequest(project);
            } else {
                context.setStage(Stage.REPORT);
                ReportUtil.startCollectReport(project);
            }
        } else if (workFlowVersion == WorkFlowVersion.V2) {
            // V2 hands the end of the repair phase to TaskEntry through the context's fix result,
            // tagged "fix_test_code_fix_end", instead of sending messages.
            Map<String, Object> fixResult = new HashMap<>();
            fixResult.put("tool_result_scene", "fix_test_code_fix_end");
            context.setFixResult(fixResult);
            TaskEntry.generateTestFile(context.getSourceMethod());
        }
    }

    /**
     * Closes the current method without a report. It sends procedure 1, the completion and done
     * messages, sets the stage to END, and hands the context to ReportUtil to continue with the
     * next method.
     */
    public static void rejectWithoutReport(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.getSendMessage();
        SendMessageUtil.sendProcedureMessage(project, ConvertUtil.getProcedure(1), "Repair completed");
        SendMessageUtil.sendCompletionMessage(project);
        SendMessageUtil.sendDoneMessage(project);
        workFlowContext.setStage(Stage.END);
        ReportUtil.processNextMethod(workFlowContext, project);
    }



    /**
     * Checks an existing test file for the requested source method. If it compiles, incremental
     * generation starts on uncovered lines. If not, the test file and method details are sent back
     * as a "returnErrorTestFile" message. Nothing happens when no test file is found.
     */
    public static void extractFailedUtFile(JSONObject dtMessageObj, Project project) {
        LogUtil.info("Enter CompileGenerator: " + dtMessageObj);
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            ConvertUtil.parseSourceMethod(dtMessageObj, project).ifPresent(workFlowContext::setSourceMethod);
            String filePath = dtMessageObj.getString("filePath");
            PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
            Optional<File> testFileOptional = com.huawei.utcore.java.utils.FileUtil.getTestFile(psiClass);
            BiConsumer<Project, String> sendMessage = workFlowContext.getSendMessage();
            testFileOptional.ifPresent(file -> {
                PsiFile psiTestFile = FileUtils.getPsiFile(file, project);
                workFlowContext.setTestFile(psiTestFile);
                AtomicReference<String> errorMsg = new AtomicReference<>("");
                // The error text is read on the dispatch thread through invokeAndWait, and the
                // AtomicReference carries the result back to this thread.
                ApplicationManager.getApplication().invokeAndWait(() -> errorMsg.set(BuildUtil.getErrorMsg(psiTestFile)));
                // 1. 编译成功，进行增量生成
                if (StringUtils.isBlank(errorMsg.get())) {
                    LogUtil.info("compile success");
                    workFlowContext.setStage(Stage.INCR_GENERATE);
                    workFlowContext.setDtMessage(dtMessageObj);
                    extractUncoveredCodeLines(project, dtMessageObj);
                }
                // 2. 编译失败，返回错误消息
                else {
                    LogUtil.info("compile fail " + errorMsg);
                    workFlowContext.setErrorMsg(errorMsg.get());
                    LogUtil.info("return error msg: " + filePath);
                    try {
                        // Parameter types are cut from the first method signature. For "foo(int,
                        // String)" with method foo, the last character is dropped, giving
                        // "foo(int, String", and "foo(" is removed, leaving "int, String".
                        String methodStr = dtMessageObj.getJSONArray("methods").get(0).toString();
                        String methodName = workFlowContext.getSourceMethod().getName();
                        String paramTypes = methodStr.substring(0, methodStr.length() - 1).replace(methodName + "(", "");
                        dtMessageObj.put("methodName", methodName);
                        dtMessageObj.put("paramTypes", paramTypes);
                        dtMessageObj.put("testFileContent", psiTestFile.getText());
                        dtMessageObj.put("testFilePath", testFileOptional.get().getPath());
                        dtMessageObj.put("writeToFileContent", psiTestFile.getText());
                        JSONObject message = new JSONObject();
                        message.put("type", "returnErrorTestFile");
                        JSONObject value = new JSONObject();
                        JSONObject errorFile = new JSONObject();
                        errorFile.put("filePath", file.getPath());
                        errorFile.put("errorMsg", "");
                        value.put("errorFile", errorFile);
                        value.put("dtMethodInfo", dtMessageObj);
                        message.put("value", value);
                        // The whole message, including the updated dtMethodInfo, is serialised to
                        // a string before being handed to the context's sendMessage callback.
                        String messageStr = JSONObject.toJSONString(message);
                        sendMessage.accept(project, messageStr);
                    } catch (Exception e1) {
                        LogUtil.error("failed to return error msg", e1);
                    }
                    LogUtil.info("return error msg finish");
                }

            });
        } catch (Exception e) {
            LogUtil.error("CompileGenerator ", e);
        }
        LogUtil.info("Exit CompileGenerator");
    }


    /**
     * Prepares incremental generation. It records the stage, message, source file and class. It
     * then selects the persisted method among the class's public methods by name and parameter
     * string, loads the existing test file and starts a coverage run. The uncovered lines come
     * from that run.
     */
    public static void extractUncoveredCodeLines(Project project, JSONObject dtMessage) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.setStage(Stage.INCR_GENERATE);
        workFlowContext.setDtMessage(dtMessage);

        String filePath = dtMessage.getString("filePath");
        VirtualFile vf = FileUtils.getVirtualFile(new File(filePath), true);
        // The source PSI file is looked up inside a read action because PSI access requires read
        // access.
        PsiFile sourceFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(vf));
        workFlowContext.setSourceFile(sourceFile);
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        workFlowContext.setSourceClass(psiClass);
        String methodName = DTAgentPersistentState.collectMethodName(project);
        String paramTypes = DTAgentPersistentState.collectParamTypes(project);
        // 获取原文件选中方法
        Optional<PsiMethod> sourceMethodOptional = PsiClassUtil.collectPublicMethods(psiClass).stream()
                .filter(psiMethod -> methodName.equals(psiMethod.getName()))
                .filter(psiMethod -> {
                    JSONArray methodParameters = PsiMethodUtil.getMethodParameters(psiMethod);
                    String parameterListString = AgentPreProcessSubUtil.getParameterListString(methodParameters);
                    return paramTypes.equals(parameterListString);
                }).findAny();
        sourceMethodOptional.ifPresent(workFlowContext::setSourceMethod);
        Optional<File> testFileOptional = com.huawei.utcore.java.utils.FileUtil.getTestFile(psiClass);
        testFileOptional.ifPresent(file -> {
            PsiFile psiTestFile = FileUtils.getPsiFile(file, project);
            workFlowContext.setTestFile(psiTestFile);
            new CoverageSubscriber();
            // The previous coverage suite is cleared before the new run so that its data does not
            // mix with the new results.
            CoverageUtil.clearCoverageSuite(project);
            // The coverage run is queued on the dispatch thread with invokeLater, so this method
            // returns before it starts. runningCoverage is set only after runCoverage returns on
            // that thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                CoverageUtil.runCoverage(psiTestFile);
                workFlowContext.setRunningCoverage(true);
            });
        });
    }

    /**
     * 增量生成下一个方法的用例
     *
     * @param project 当前项目
     */
    public static void newIncrGeneration(Project project) {
        // Incremental version of newPlanGeneration. After indexing, it advances the persisted
        // method index under the same end-of-list check. It then refreshes the statistics and runs
        // extractUncoveredCodeLines again with the stored dtMessage, so the same source file path
        // is analysed.
        LogUtil.info("Enter newIncrGeneration! Begin to gen new plan");
        try {
            DumbService.getInstance(project).runWhenSmart(() -> {
                LogUtil.info("DTAgent: Begin to gen new incremental ut");
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                String methodSignatures = instance.getMethodSignature();
                JSONArray methods = JSONArray.parseArray(methodSignatures);
                int methodNumber = instance.getMethodNumber();
                // 已经没有方法要写了，结束
                if (methodNumber + 1 >= methods.size()) {
                    return;
                }
                // 否则，更新下标开始生成
                instance.setMethodNumber(methodNumber + 1);
                DTAgentPersistentState.refreshDot(project);
                workFlowContext.setStage(Stage.INCR_GENERATE);
                extractUncoveredCodeLines(project, workFlowContext.getDtMessage());
            });
        } catch (Exception e) {
            LogUtil.error("newIncrGeneration fail ", e);
        }
        LogUtil.info("Exit newIncrGeneration");
    }


    /**
     * Sends the execution results to the sub-agent accept callback under the context's metric
     * request id, so dotting must have set that id first. For example, 5 results with 3 passed
     * give compiled 5, total 5, passed 3.
     */
    public static void acceptDot(TestExecutionReport report, Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        HashMap<Object, Object> extraParams = new HashMap<>();
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", "true");
        extraParams.put("compiledTestCaseNum", report.getMethodExecutionResultList().size());
        extraParams.put("passedTestCaseNum", (int) report.getMethodExecutionResultList().stream()
                .filter(result -> result.getMagnitude() == TestStateInfo.Magnitude.PASSED_INDEX).count());
        extraParams.put("coveredLineNum", report.getTestExecutionCoverage().getCoveredLines());
        extraParams.put("totalLineNum", report.getTestExecutionCoverage().getTotalLines());
        extraParams.put("totalTestCaseNum", report.getMethodExecutionResultList().size());
        extraParams.put("totalCompileErrorNum", context.getTotalCompileErrorNum());
        TriConsumer<Project, String, Map<Object, Object>> finalAcceptDtSubAgent = context.getFinalAcceptDtSubAgent();
        finalAcceptDtSubAgent.accept(project, context.getMetricRequestId(), extraParams);
    }

    public static void dotting(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // The test text is copied into the context first, because requestSubAgentParams counts
        // test cases from this copy and not from the live file.
        context.setTestFileContent(context.getTestFile().getText());
        // A new id is generated for each call: a random UUID with its hyphens removed, 32 hex
        // characters. The request and accept steps both use it so they can be matched.
        context.setMetricRequestId(UUID.randomUUID().toString().replaceAll("-", ""));
        // The request statistics are sent before the accept step starts, because acceptDotting
        // only launches a coverage run and its listener reports later.
        requestDotting(project);
        acceptDotting(project);
    }

    private static void acceptDotting(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // The test methods are combined in the context before coverage runs, so the accept
        // listener can report on the full set.
        ReportUtil.unionTestMethods(context);
        CoverageSuiteListener coverageListener = ReportUtil.getAcceptListener(project);
        CoverageUtil.runCoverage(context.getTestFile(), coverageListener);
    }

    private static void requestDotting(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        JSONObject extraParams = requestSubAgentParams(project);
        TriConsumer<Project, String, JSONObject> dotRequestDtSubAgent = context.getDotRequestDtSubAgent();
        dotRequestDtSubAgent.accept(project, context.getMetricRequestId(), extraParams);
    }

    /**
     * Builds the sub-agent request statistics: the test case count from the copied test text, the
     * compile error count of the current test file, and a scene mapping with the
     * "dt-agent-subagent" card type instead of the one used for the final dot.
     */
    private static JSONObject requestSubAgentParams(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        JSONObject extraParams = new JSONObject();
        extraParams.put("attemptNumber", 1);
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        // renderTime and feedbackTime come from two separate clock reads, so renderTime can be
        // more than 1 ms after feedbackTime.
        extraParams.put("renderTime", System.currentTimeMillis() + 1);
        extraParams.put("feedbackTime", System.currentTimeMillis());
        extraParams.put("prompt_tokens", "");
        extraParams.put("isAgent", true);
        extraParams.put("triggerChatTime", "");
        extraParams.put("completionTokens", "");

        JSONObject utGenerate = new JSONObject(new LinkedHashMap<>());
        int utAcceptedCasesCount = AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(),
                context.getTestFileContent(), project);
        utGenerate.put("utTotalCasesCount", utAcceptedCasesCount);
        // The same count fills both utTotalCasesCount and finalTestCaseCount;
        // originalFileTestCaseCount is set to an empty string.
        extraParams.put("finalTestCaseCount", utAcceptedCasesCount);
        CompileResult compileResult = CompileResult.collectCompileResult(context.getTestFile());
        int compileErrorCount = compileResult.getCompileErrorCount();
        extraParams.put("finalCompileErrorCount", compileErrorCount);
        extraParams.put("utGenerate", utGenerate);
        extraParams.put("originalFileTestCaseCount", "");

        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("secondary", "产业DT生成");
        sceneMapping.put("tertiary", "DT智能体生成");
        sceneMapping.put("cardtype", "dt-agent-subagent");
        Function<String, String> depart = context.getUserDepart();
        sceneMapping.put("source", depart.apply(""));
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "DT生成");
        extraParams.put("sceneMapping", sceneMapping);
        return extraParams;
    }
}
