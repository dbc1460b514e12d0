/*
 * Keeps one mutable workflow state object per IntelliJ project in a static map. The state holds
 * callback functions, run options, session identifiers, source and test PSI elements, and progress
 * counters. getInstance creates a context the first time a project is seen and returns the same
 * object afterwards. initProject replaces a project's context and removeProject drops it.
 * setWorkFlowParameters copies the run options from an incoming JSON message into that project's
 * context.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.TriConsumer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@Data
public class WorkFlowContext {

    /**
     * Entries stay in this map until removeProject is called, so a context and all its state
     * outlive a single run.
     */
    private static Map<Project, WorkFlowContext> workFlowContexts = new HashMap<>();

    // **********************函数式回调**********************

    // 版本切换
    WorkFlowVersion workFlowVersion;

    /**
     * These callbacks stay null until something assigns them through the generated setters, so
     * invoking one before that throws a NullPointerException.
     */
    Function<String, String> userDepart;

    Function<Project, String> chatId;

    Function<Project, Boolean> isInit;

    Consumer<Project> setDone;

    Consumer<Project> askPlan;

    Consumer<Project> createSession;

    Consumer<Project> dotCodeBase;

    // BiConsumer
    BiConsumer<Project, String> sendMessage;

    BiConsumer<Project, String> addQuestion;

    // QuadConsumer
    QuadConsumer<Project, String, String, String> showDiff;

    // TriConsumer
    TriConsumer<Project, JSONObject, String> procedureMessage;

    TriConsumer<Project, String, String> setMessages;

    // TriConsumer
    TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync;

    // TriConsumer
    TriConsumer<Project, String, Map<Object, Object>> finalAcceptDtSubAgent;

    // TriConsumer
    TriConsumer<Project, String, JSONObject> dotRequestDtSubAgent;

    // QuadConsumer
    QuadConsumer<Project, VirtualFile, JSONObject, String> createListener;

    // PentConsumer
    PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> diffAccept;

    // QuadConsumer
    QuadConsumer<Project, String, String, Map<Object, Object>> finalAccept;

    // PentConsumer
    PentConsumer<Project, String, String, JSONObject, Long> dotRequest;

    // **********************单次配置**********************
    boolean isEnableApiTest;
    boolean isEnableDesign;
    boolean isDesignOver;
    boolean isEnableIncremental;
    boolean isIncrementalOver;
    boolean isEnableMutation;
    boolean isMutationOver;
    boolean isEnableReview;
    boolean isReviewOver;
    boolean isSubAgent;
    String mainSessionId;
    String subSessionId;
    // 服务端Session
    String sessionId;
    Stage stage;
    String fixStage;
    String generateRequestId;
    /**
     * These maps are created eagerly so callers can put entries without a null check.
     */
    Map<String, Object> nextTaskParameters = new HashMap<>();
    // 服务端修复结果
    Map<String, Object> fixResult = new HashMap<>();
    // 服务端代码块信息
    Map<String, Object> coverageResult = new HashMap<>();
    Snapshot snapshot = new Snapshot();

    /**
     * round starts at 0 and only grows through incrRound; nothing shown resets it.
     */
    int round = 0;
    /**
     * The failure and error counts start at -1 rather than 0, so a fresh context can be told apart
     * from one that recorded zero failures.
     */
    int currentFailureNum = -1;
    int currentErrorNum = -1;
    boolean enhancedFixMode = false;

    PsiMethod sourceMethod;
    PsiFile sourceFile;
    PsiClass sourceClass;
    String testFilePath;
    PsiFile testFile;
    String genTestFile;
    String errorMsg;
    String xmlText;
    String genXmlText;

    String testFramework;
    String mockFramework;

    Map<String, Map<String, Object>> previousSignatures = new HashMap<>();
    List<String> calleeChain;
    List<String> existedTestMethods;
    Map<String, Object> remoteParameterHeaders = new HashMap<>();
    String remoteParameterUrl;
    boolean isRunningCoverage;
    boolean isCoverageOpened;
    String reviewComments;

    int compiledTestCaseNum;
    int passedTestCaseNum;
    int totalTestCaseNum;
    int coveredLineNum;
    int totalLineNum;
    int killedMutantNum;
    int totalMutantNum;
    int fixedCompileErrorNum;
    int totalCompileErrorNum;

    int subAgentRequestTimes;
    /**
     * coverage has no initializer and is null until assigned.
     */
    Map<Integer, Boolean> coverage;
    String uncoveredLines;
    JSONObject dtMessage;
    String pomContent;
    JSONObject messageObj;
    String metricRequestId;
    private String testFileContent;
    /**
     * Both pairing maps start empty rather than null.
     */
    private Map<String, List<PsiMethod>> methodPairMap = new HashMap<>();
    private Map<PsiMethod, List<PsiMethod>> methodPairs = new HashMap<>();

    // 初始化或者获取
    public static WorkFlowContext getInstance(Project project) {
        // A missing entry is created lazily, so getInstance never returns null.
        WorkFlowContext workFlowContext = workFlowContexts.get(project);
        if (workFlowContext == null) {
            return initProject(project);
        }
        return workFlowContext;
    }

    // 初始化项目的上下文环境
    public static WorkFlowContext initProject(Project project) {
        // Any existing context for this project is overwritten, discarding its callbacks and
        // counters.
        WorkFlowContext workFlowContext = new WorkFlowContext();
        workFlowContexts.put(project, workFlowContext);
        return workFlowContext;
    }

    public static void removeProject(Project project) {
        // After removal, the next getInstance call builds a fresh, empty context.
        workFlowContexts.remove(project);
    }

    public void incrRound() {
        round++;
    }

    // 配置单次设置选项
    public static void setWorkFlowParameters(JSONObject stageObject, Project project) {
        // "dtMessage" must be present, and so must each flag key read below, because getBoolean
        // returns a Boolean that is unboxed here.
        JSONObject jsonObject = stageObject.getJSONObject("dtMessage");
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // 是否开启接口测试
        workFlowContext.setEnableApiTest(jsonObject.getBoolean("isEnableApiTest"));

        // A flag is only ever switched on here, never off; if a later message sends false, the
        // earlier true stays. For example, run one sends isEnableDesign true, so enableDesign
        // becomes true and designOver false; run two sends false, and enableDesign is still true.
        if (jsonObject.getBoolean("isEnableDesign")) {
            workFlowContext.setEnableDesign(true);
            // Clearing the "over" flag lets the enabled stage run again in this run.
            workFlowContext.setDesignOver(false);
        }

        if (jsonObject.getBoolean("isEnableIncremental")) {
            workFlowContext.setEnableIncremental(true);
            workFlowContext.setIncrementalOver(false);
        }

        if (jsonObject.getBoolean("isEnableMutation")) {
            workFlowContext.setEnableMutation(true);
            workFlowContext.setMutationOver(false);
        }

        if (jsonObject.getBoolean("isEnableReview")) {
            workFlowContext.setEnableReview(true);
            workFlowContext.setReviewOver(false);
        }
    }

    /**
     * The live map is returned, not a copy, so changes made through it affect getInstance.
     */
    public static Map<Project, WorkFlowContext> getWorkFlowContexts() {
        return workFlowContexts;
    }
}
