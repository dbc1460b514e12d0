/*
 * Reads the line coverage shown in a test file's editor and starts coverage runs for a method,
 * class or file. The reading methods take the CoverageLineMarkerRenderer from the first coverage
 * highlighter on the file's editor and return empty results when no editor, highlighter or
 * matching renderer exists. Renderer line indices start at 0, while CommonPsiUtil line numbers are
 * treated as starting at 1, hence the minus or plus one in lookups. runCoverage finds or creates a
 * run configuration, and perform then registers an optional one-shot suite listener per project,
 * tracked in LISTENERS, and launches the coverage executor on the UI thread.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.EditorUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageEditorAnnotatorImpl;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.CoverageLineMarkerRenderer;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuiteListener;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.util.SlowOperations;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CoverageUtil {
    /**
     * Maps a project to its pending suite listener; while an entry exists no other listener is
     * registered for that project, and the entry is removed when its disposable is disposed.
     */
    private static final ConcurrentHashMap<Project, CoverageSuiteListener> LISTENERS = new ConcurrentHashMap<>();

    /**
     * 获得方法的覆盖范围
     *
     * @param method psi方法
     * @return 行号与是否被覆盖的映射
     */
    public static Map<Integer, Boolean> getCoverage(PsiMethod method) {
        PsiFile testFile = method.getContainingFile();
        // A LinkedHashMap keeps the line numbers in ascending order as they are inserted.
        Map<Integer, Boolean> coverage = new LinkedHashMap<>();
        getCoverageLineMarkerRenderer(testFile)
                .ifPresent(lineMarkerRenderer -> {
                    int startLineNum = CommonPsiUtil.getStartLineNum(method);
                    int endLineNum = CommonPsiUtil.getEndLineNum(method);
                    for (int currentLineNum = startLineNum; currentLineNum < endLineNum; currentLineNum++) {
                        int lineNum = currentLineNum - 1;
                        LineData lineData = lineMarkerRenderer.getLineData(lineNum);
                        if (lineData != null) {
                            // A line counts as covered once it has at least one hit.
                            boolean isCovered = lineData.getHits() >= 1;
                            coverage.put(currentLineNum, isCovered);
                        }
                    }
                });
        return coverage;
    }

    /**
     * 获得覆盖范围标识的渲染器
     *
     * @param testFile psi测试文件
     * @return 覆盖范围标识渲染器
     */
    public static Optional<CoverageLineMarkerRenderer> getCoverageLineMarkerRenderer(PsiFile testFile) {
        // Only the first highlighter's renderer is used; if it is not a CoverageLineMarkerRenderer
        // the result is empty.
        return EditorUtil.getEditor(testFile).map(editor -> editor
                .getUserData(CoverageEditorAnnotatorImpl.COVERAGE_HIGHLIGHTERS))
                .filter(CollectionUtils::isNotEmpty)
                .map(highlighters -> highlighters.get(0)
                        .getLineMarkerRenderer())
                .filter(renderer -> renderer instanceof CoverageLineMarkerRenderer)
                .map(renderer -> (CoverageLineMarkerRenderer) renderer);
    }

    /**
     * 获得测试文件从1开始的全部覆盖行号
     *
     * @param testFile psi测试文件
     * @return 覆盖行号
     */
    public static List<Integer> getCoveredLineNums(PsiFile testFile) {
        List<Integer> coveredLineNumList = new ArrayList<>();
        getCoverageLineMarkerRenderer(testFile).ifPresent(lineMarkerRenderer -> {
            List<String> lines = CommonContentUtil.getLines(testFile.getText());

            // Scans renderer indices 0 to the line count minus one, one per line of the file's
            // current text.
            for (int lineNum = 0; lineNum < lines.size(); lineNum++) {
                LineData lineData = lineMarkerRenderer.getLineData(lineNum);
                if (lineData != null && lineData.getHits() >= 1) {
                    // 渲染器的行号从0开始，返回的行号从1开始，需要加上1
                    coveredLineNumList.add(lineNum + 1);
                }
            }
        });

        return coveredLineNumList;
    }

    /**
     * 获得全部覆盖率信息
     *
     * @param testFile psi测试文件
     * @return 将要被标记的覆盖率数据
     */
    public static List<LineData> getMarkedLineData(PsiFile testFile) {
        List<LineData> markedLineDataList = new ArrayList<>();
        getCoverageLineMarkerRenderer(testFile).ifPresent(lineMarkerRenderer -> {
            List<String> lines = CommonContentUtil.getLines(testFile.getText());

            // Unlike getCoveredLineNums, this keeps every line that has data, whether covered or
            // not.
            for (int lineNum = 0; lineNum < lines.size(); lineNum++) {
                LineData lineData = lineMarkerRenderer.getLineData(lineNum);
                if (lineData != null) {
                    markedLineDataList.add(lineData);
                }
            }
        });

        return markedLineDataList;
    }

    /**
     * 获得测试方法的覆盖率信息
     *
     * @param testMethod psi测试方法
     * @return 将要被标记的覆盖率数据
     */
    public static List<LineData> getMarkedLineData(PsiMethod testMethod) {
        PsiFile testFile = testMethod.getContainingFile();
        List<LineData> markedLineDataList = new ArrayList<>();
        getCoverageLineMarkerRenderer(testFile).ifPresent(lineMarkerRenderer -> {
            int startLineNum = CommonPsiUtil.getStartLineNum(testMethod);
            int endLineNum = CommonPsiUtil.getEndLineNum(testMethod);

            // As in getCoverage, the method's end line itself is not read because the bound is
            // exclusive.
            for (int lineNum = startLineNum; lineNum < endLineNum; lineNum++) {
                // 方法行号从1开始，渲染器的行号从0开始，需要减去1
                LineData lineData = lineMarkerRenderer.getLineData(lineNum - 1);
                if (lineData != null) {
                    markedLineDataList.add(lineData);
                }
            }
        });

        return markedLineDataList;
    }

    /**
     * 获得测试方法范围的覆盖率信息
     *
     * @param classData  源代码的类数据
     * @param testMethod 测试类方法
     * @return 将要被标记的覆盖率数据
     */
    public static List<LineData> getMarkedLineData(ClassData classData, PsiMethod testMethod) {
        List<LineData> markedLineDataList = new ArrayList<>();
        int startLineNum = CommonPsiUtil.getStartLineNum(testMethod);
        int endLineNum = CommonPsiUtil.getEndLineNum(testMethod);

        // Unlike the renderer-based overloads, this indexes the class's line array directly with
        // the method's line numbers, with no minus-one shift.
        LineData[] lines = (LineData[]) classData.getLines();

        for (int lineNum = startLineNum; lineNum < endLineNum && lineNum <= lines.length - 1; lineNum++) {
            LineData lineData = lines[lineNum];
            if (lineData != null) {
                markedLineDataList.add(lineData);
            }
        }

        return markedLineDataList;
    }

    /**
     * @param psiMethod psi方法
     * @return 是否被覆盖了
     */
    public static boolean isCovered(@NotNull PsiMethod psiMethod) {
        PsiFile psiFile = psiMethod.getContainingFile();
        List<Integer> coveredLineNumList = CoverageUtil.getCoveredLineNums(psiFile);
        int startLineNum = CommonPsiUtil.getStartLineNum(psiMethod);
        int endLineNum = CommonPsiUtil.getEndLineNum(psiMethod);
        // Both bounds are inclusive here, so a hit on the method's end line also counts as
        // covered.
        return coveredLineNumList.stream()
                .anyMatch(num -> num >= startLineNum && num <= endLineNum);
    }

    /**
     * 执行覆盖率操作
     *
     * @param testFile 测试文件
     */
    public static void runCoverage(PsiElement testFile) {
        // Elements that are not files are ignored, so nothing is compiled or run.
        if (!(testFile instanceof PsiFile)) {
            return;
        }
        List<UTErrorMsg> errorMsgList = BuildUtil.getErrors((PsiFile) testFile);
        String errorMsg = errorMsgList.stream()
                .map(UTErrorMsg::getErrorMsg)
                .collect(Collectors.joining("\n"));
        // A blank joined message means compilation reported nothing, and coverage then starts
        // without a listener.
        if (StringUtils.isBlank(errorMsg)) {
            runCoverage(testFile, null);
        } else {
            // On a compile failure the report and done messages are sent, the workflow stage is
            // set to END and the user is warned; coverage is not run.
            LogUtil.info("compile fail " + errorMsg);
            SendMessageUtil.sendCompletionMessageWithReport(testFile.getProject(), null);
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(testFile.getProject());
            SendMessageUtil.sendDoneMessage(testFile.getProject());
            workFlowContext.setStage(Stage.END);
            CommonUtil.notificationWarning("测试文件编译失败，任务结束", testFile.getProject());
        }
    }

    /**
     * 执行覆盖率测试，支持所有级别
     *
     * @param element 代码元素，支持方法、文件和类
     * @param listener 覆盖率结果监听器，可为null
     */
    public static void runCoverage(PsiElement element, CoverageSuiteListener listener) {
        if (element == null) {
            return;
        }
        // 仅支持方法、文件和类的测试
        if (!(element instanceof PsiMethod) && !(element instanceof PsiFile) && !(element instanceof PsiClass)) {
            return;
        }
        // context会根据RunManager中的configuration或者手动创建的配置进行覆盖率的执行
        ConfigurationContext context = SlowOperations.allowSlowOperations(
                () -> (ReadAction.compute(() -> new ConfigurationContext(element)))
        );
        // 查找现有运行配置
        // configuration 是 runner 和 data 的组合，可以用于执行测试
        RunnerAndConfigurationSettings configuration = SlowOperations.allowSlowOperations(
                () -> ReadAction.compute(context::findExisting)
        );
        // 没有现有配置时，根据所在文件创建并添加新的运行配置
        if (Objects.isNull(configuration)) {
            // Without an existing configuration, an empty context at the containing file is used,
            // so a method or class falls back to a file-level configuration, which is added to the
            // RunManager.
            PsiFile psiFile = ReadAction.compute(element::getContainingFile);
            PsiLocation<PsiFile> location = ReadAction.compute(() -> new PsiLocation<>(psiFile));
            ConfigurationContext emptyContext = ConfigurationContext.createEmptyContextForLocation(location);

            RunnerAndConfigurationSettings configSettings = ReadAction.compute(emptyContext::getConfiguration);
            if (Objects.nonNull(configSettings)) {
                RunManager runManager = context.getRunManager();
                runManager.addConfiguration(configSettings);

                configuration = configSettings;
            }
        }
        // lambda中需要使用effectively final的变量
        RunnerAndConfigurationSettings finalConfiguration = configuration;
        // The non-blocking read action only carries the configuration to the UI thread, where
        // perform runs in a non-modal state even when the configuration is null.
        ReadAction.nonBlocking(() -> finalConfiguration)
                .finishOnUiThread(ModalityState.NON_MODAL, config -> perform(config, context, listener))
                .submit(AppExecutorUtil.getAppExecutorService());
    }

    private static void perform(RunnerAndConfigurationSettings configuration,
                                ConfigurationContext context,
                                CoverageSuiteListener listener) {
        RunManager runManager = context.getRunManager();
        if (!(runManager instanceof RunManagerEx)) {
            return;
        }
        // A null configuration means neither the lookup nor the file-level fallback produced one,
        // so nothing runs.
        if (configuration == null) {
            return;
        }
        // The configuration is selected in the RunManager only when its setting asks for selection
        // from context.
        if (runManager.shouldSetRunConfigurationFromContext()) {
            runManager.setSelectedConfiguration(configuration);
        }

        String runnerClassName = configuration.getConfiguration().getClass().getName();
        LogUtil.info(String.format("Execute run configuration: %s", runnerClassName));

        // In unit test mode the method stops after logging, so no coverage run is launched.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return;
        }
        Project project = context.getProject();
        CoverageDataManager mgr = CoverageDataManager.getInstance(project);
        // A new disposable is made on every call but is registered with the project only when a
        // listener is added.
        Disposable finishedDisposable = Disposer.newDisposable("CoverageFinishListener");

        // If a listener for this project is still pending, the new listener is dropped, but the
        // coverage run below still starts.
        if (Objects.nonNull(listener) && !LISTENERS.containsKey(project)) {
            // finishedDisposable is disposed with the project or once the coverage is gathered; either
            // removes the listener and its LISTENERS entry.
            Disposer.register(project, finishedDisposable);
            LISTENERS.put(project, listener);
            mgr.addSuiteListener(listener, finishedDisposable);
            // Released once its run's coverage is gathered, so the next run's listener is registered.
            mgr.addSuiteListener(new CoverageSuiteListener() {
                @Override
                public void coverageGathered(@NotNull CoverageSuite suite) {
                    // Disposing on the first gathered suite detaches both suite listeners and
                    // clears the LISTENERS entry, so later runs can register again.
                    Disposer.dispose(finishedDisposable);
                }
            }, finishedDisposable);
            Disposer.register(finishedDisposable, () -> LISTENERS.remove(project));
        }

        CoverageExecutor executor = new CoverageExecutor();
        // The run uses the coverage executor and the context's default data context, with no extra
        // environment settings.
        DataContext dataContext = context.getDefaultDataContext();
        ExecutionUtil.doRunConfiguration(configuration, executor, null, null, dataContext);
    }

    public static void clearCoverageSuite(Project project) {
        CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
        clearCoverageSuite(coverageDataManager);
    }

    /**
     * 清除覆盖率配置
     *
     * @param coverageDataManager coverage对应的管理器
     */
    public static void clearCoverageSuite(CoverageDataManager coverageDataManager) {
        try {
            // An exception from any removal is logged and ends the loop, so suites after the
            // failing one remain.
            for (CoverageSuite suite : coverageDataManager.getSuites()) {
                coverageDataManager.removeCoverageSuite(suite);
            }
        } catch (Exception ex) {
            LogUtil.error("removeCoverageSuite_error", ex);
            // ignore exception if delete failed
        }
    }

    /**
     * 隐藏Coverage和Run窗口
     *
     * @param project 用户所在项目
     */
    public static void hideCoverage(Project project) {
        // Hides the tool windows whose ids are "Coverage" and "Run".
        UIUtils.hideToolWindow(project, "Coverage");
        UIUtils.hideToolWindow(project, "Run");
    }


    /**
     * 在指定窗口可见后关闭Coverage窗口
     *
     * @param project 用户所在项目
     * @param name    窗口名
     */
    public static void closeWindow(Project project, String name) {
        // Each call creates its own single-thread scheduler that checks every 50 ms on the UI
        // thread until the named window is visible, then hides the windows and stops polling.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> ApplicationManager.getApplication().invokeLater(() -> {
                ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(name);
                if (toolWindow != null && toolWindow.isVisible()) {
                     CoverageUtil.hideCoverage(project);
                     scheduler.shutdown();
                }
            }), 0, 50, TimeUnit.MILLISECONDS);
        // After 5 seconds the scheduler is shut down whatever the outcome, so a window that never
        // appears stops the polling rather than keeping it running.
        scheduler.schedule(scheduler::shutdownNow, 5, TimeUnit.SECONDS);
    }
}
