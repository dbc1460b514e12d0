/*
 * Runs the report stage for one source method whose unit tests were generated, using the
 * per-project WorkFlowContext as shared state. startCollectReport records the generated test
 * methods, sends a report message and starts a coverage run on the test file. The run's listener
 * then builds a TestExecutionReport from per-test results and the line coverage of the source
 * method, optionally adds mutation counts, updates context counters and sends completion and done
 * messages. It then marks the stage END and moves on to the next method. The method-pair map is
 * filled by unionTestMethods and consumed by collectExecuteStateReport, so the union must happen
 * first.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PsiFileUtil;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.MutationCoverage;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.TestExecutionReport;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuiteListener;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * It is responsible for creating execution reports for generated unit tests and sending them to the external API.
 */
public class ReportUtil {
    /**
     * Create a coverage report and send it to the external API.
     *
     * @param project current project
     */
    public static void startCollectReport(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // The stage is set to REPORT before coverage starts because the listener's
        // coverageGathered ignores events in any other stage.
        context.setStage(Stage.REPORT);
        LogUtil.info("start coverage, source_class={}", context.getSourceFile());

        // 覆盖率结果取并集
        unionTestMethods(context);
        SendMessageUtil.sendReportMessage(project);
        // execute test coverage
        PsiFile testFile = context.getTestFile();
        // A file name without "Test" returns here without starting coverage or sending completion
        // or done messages, so the stage stays REPORT.
        if (!isJavaTestClass(testFile.getVirtualFile())) {
            return;
        }
        try {
            LogUtil.info("start runCoverage");
            CoverageSuiteListener coverageListener = getCoverageListener(project);
            // Results come back through the listener's coverageGathered, which sends the report
            // and advances the workflow.
            CoverageUtil.runCoverage(testFile, coverageListener);
        } catch (Exception ex) {
            LogUtil.error("runCoverage filed. testFile= {}", testFile.getName(), ex);
            // runCoverage failed, return empty test execution report.
            SendMessageUtil.sendCompletionMessageWithReport(project, null);
            SendMessageUtil.sendDoneMessage(project);
            context.setStage(Stage.END);
            processNextMethod(context, project);
        }
    }

    /**
     * Parses the stored test file text into a temporary PSI file and maps the current source
     * method to the test methods of that file's main class. If the real test file has no classes,
     * nothing is recorded, and collectExecuteStateReport later sees an empty list and reports no
     * test results.
     */
    public static void unionTestMethods(WorkFlowContext context) {
        List<PsiClass> psiClassList = PsiClassUtil.getAllClassesRecursive(context.getTestFile());
        if (CollectionUtils.isEmpty(psiClassList)) {
            return;
        }
        PsiFile tempTestPsiFile =
            PsiFileUtil.createPsiJavaFile(context.getTestFile().getProject(), "TempTestReportFile.java",
                context.getTestFileContent());
        PsiClassUtil.getMainClass(tempTestPsiFile).ifPresent(testClass -> {
            List<PsiMethod> psiMethods = PsiClassUtil.getTestMethods(testClass);
            Map<PsiMethod, List<PsiMethod>> methodPairMap = context.getMethodPairs();
            PsiMethod sourceMethod = context.getSourceMethod();
            // Map.put replaces any list stored earlier for the same source method, so only the
            // latest test class counts.
            methodPairMap.put(sourceMethod, psiMethods);
        });
    }

    /**
     * When it is called, this function will get the coverage suite data, build a test execution report,
     * and send it to the external API.
     *
     * @param project current project
     * @return coverage suite listener.
     */
    private static CoverageSuiteListener getCoverageListener(Project project) {
        // The listener is created per coverage run and reads WorkFlowContext afresh when data
        // arrives rather than capturing it at creation.
        return new CoverageSuiteListener() {
            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                WorkFlowContext context = WorkFlowContext.getInstance(project);
                // Coverage events arriving outside the REPORT stage, including those after the
                // stage was set to END, are ignored here.
                if (context.getStage() != Stage.REPORT) {
                    return;
                }
                final PsiFile testFile = context.getTestFile();
                try {
                    CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
                    ProjectData projectData = suite.getCoverageData(coverageDataManager);
                    // With no project data, a null report is sent, and the return still runs the
                    // finally block, so done, END and the next method follow.
                    if (Objects.isNull(projectData)) {
                        SendMessageUtil.sendCompletionMessageWithReport(project, null);
                        return;
                    }
                    PsiClass sourceClass = context.getSourceClass();
                    // The qualified name is read inside ReadAction because PSI access needs the
                    // read lock; the resulting ClassData feeds the line-coverage count.
                    ClassData classData = projectData.getClassData(ReadAction.compute(sourceClass::getQualifiedName));
                    TestExecutionReport testExecutionReport = collectExecutionReport(project, classData);
                    // set mutation report
                    setMutationReport(context, testExecutionReport);
                    // set is fix compile error
                    setFixedError(context, testFile);
                    // The context counters are updated from the same report that is then converted
                    // and sent, so both agree.
                    updateContext(context, testExecutionReport);
                    final JSONObject report = testExecutionReport.convertToExternalFormat();
                    SendMessageUtil.sendCompletionMessageWithReport(project, report);
                } catch (Exception exception) {
                    LogUtil.error("collect report failed, testfile ={} ", testFile.getName(), exception);
                    // On any exception an empty builder-default report is still converted and
                    // sent, so the consumer always receives a completion message on this path.
                    TestExecutionReport testExecutionReport = TestExecutionReport.builder().build();
                    JSONObject report = testExecutionReport.convertToExternalFormat();
                    SendMessageUtil.sendCompletionMessageWithReport(project, report);
                } finally {
                    // This block runs on every outcome of coverageGathered: normal, null data or
                    // exception.
                    SendMessageUtil.sendDoneMessage(project);
                    context.setStage(Stage.END);
                    processNextMethod(context, project);
                }
            }

            /**
             * SetFixedError.
             *
             * @param context WorkFlowContext.
             * @param testFile PsiFile.
             */
            private void setFixedError(WorkFlowContext context, PsiFile testFile) {
                CompileResult compileResult = CompileResult.collectCompileResult(testFile);
                // If the generated test class has no error, context.getTotalCompileErrorNum is the count of error
                context.setFixedCompileErrorNum(context.getTotalCompileErrorNum() - compileResult.getCompileErrorCount());
            }

            @Override
            public void beforeSuiteChosen() {
            }

            @Override
            public void afterSuiteChosen() {
            }

            private void setMutationReport(WorkFlowContext context, TestExecutionReport testExecutionReport) {
                // Mutation analysis runs only when the context enables it; otherwise the report
                // keeps the counts copied from the context.
                if (!context.isEnableMutation()) {
                    return;
                }
                PsiMethod sourceMethod = context.getSourceMethod();
                AgentPreProcessSubUtil.runPitestMutationAnalysis(sourceMethod, () -> {
                    // Read and parse the PIT report file
                    File mutationReportFile = MutationUtil.getPiTestReportFile(sourceMethod);
                    // The PIT report for the source method is located and parsed, and its killed
                    // and total counts are copied into the report's coverage section.
                    MutationCoverage mutationCoverage = FileUtil.parseMutationCoverage(mutationReportFile);
                    TestExecutionReport.TestExecutionCoverage testExecutionCoverage =
                        testExecutionReport.getTestExecutionCoverage();
                    testExecutionCoverage.setKilledMutantNum(mutationCoverage.getKilled());
                    testExecutionCoverage.setTotalMutantNum(mutationCoverage.getTotal());
                });
            }
        };
    }

    /**
     * Unlike the report listener, this one has no stage check and sends no messages. It builds a
     * report, hands it to acceptDot, removes the project's context and closes the Coverage tool
     * window. With null data it returns before removing the context, and exceptions are only
     * logged.
     */
    public static CoverageSuiteListener getAcceptListener(Project project) {
        return new CoverageSuiteListener() {
            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                WorkFlowContext context = WorkFlowContext.getInstance(project);
                final PsiFile testFile = context.getTestFile();
                try {
                    CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
                    ProjectData projectData = suite.getCoverageData(coverageDataManager);
                    if (Objects.isNull(projectData)) {
                        return;
                    }
                    PsiClass sourceClass = context.getSourceClass();
                    ClassData classData = projectData.getClassData(ReadAction.compute(sourceClass::getQualifiedName));
                    TestExecutionReport testExecutionReport = collectExecutionReport(project, classData);
                    Workflow.acceptDot(testExecutionReport, project);
                    WorkFlowContext.removeProject(project);
                    CoverageUtil.closeWindow(project, "Coverage");
                } catch (Exception exception) {
                    LogUtil.error("Coverage Analysis failed, testfile ={} ", testFile.getName(), exception);
                }
            }

            @Override
            public void beforeSuiteChosen() {
            }

            @Override
            public void afterSuiteChosen() {
            }
        };
    }

    /**
     * Update Context.
     *
     * @param context WorkFlowContext.
     * @param report TestExecutionReport.
     */
    private static void updateContext(WorkFlowContext context, TestExecutionReport report) {
        // Compiled and total test counts both equal the result list size. Example: 4 results with
        // 3 at PASSED_INDEX give compiled 4, total 4 and passed 3.
        context.setCompiledTestCaseNum(report.getMethodExecutionResultList().size());

        context.setPassedTestCaseNum((int) report.getMethodExecutionResultList().stream()
            .filter(result -> result.getMagnitude() == TestStateInfo.Magnitude.PASSED_INDEX)
            .count());

        context.setTotalTestCaseNum(report.getMethodExecutionResultList().size());
        // Line counts come from collectCoverageReport, so they cover only the lines marked for the
        // source method.
        context.setCoveredLineNum(report.getTestExecutionCoverage().getCoveredLines());
        context.setTotalLineNum(report.getTestExecutionCoverage().getTotalLines());
    }

    public static void processNextMethod(WorkFlowContext context, Project project) {
        // Javadoc formatting, final formatting and the final dot run before a new session is
        // created for the next method.
        Workflow.formatJavaDoc(project);
        Workflow.finalFormat(project);
        Workflow.finalDot(project);

        final Consumer<Project> createSession = context.getCreateSession();
        // The session factory comes from the context and must be set before this is reached.
        createSession.accept(project);

        // The incremental flag chooses between incremental generation and plan-based generation
        // for the next method.
        if (context.isEnableIncremental()) {
            // 增量
            Workflow.newIncrGeneration(project);
        } else {
            Workflow.newPlanGeneration(project);
        }
    }

    /**
     * Collect a coverage report and a test method execution status report.
     *
     * @param project        current project
     * @param sourceClassData the class under test, ClassData
     * @return TestExecutionReport, test results
     */
    public static TestExecutionReport collectExecutionReport(Project project, ClassData sourceClassData) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // Collect the status of each test method
        List<TestMethodExecutionResult> results = collectExecuteStateReport(project);
        // Collect coverage status
        PsiMethod method = context.getSourceMethod();
        TestExecutionReport.TestExecutionCoverage coverage = collectCoverageReport(method, sourceClassData);
        // Assemble test result
        coverage.setKilledMutantNum(context.getKilledMutantNum());
        coverage.setTotalMutantNum(context.getTotalMutantNum());
        PsiFile testFile = context.getTestFile();
        PsiClass sourceClass = context.getSourceClass();
        return TestExecutionReport.builder()
                .testClassName(testFile.getName())
                .className(sourceClass.getName())
                .classPath(sourceClass.getContainingFile().getVirtualFile().getPath())
                .testClassPath(testFile.getVirtualFile().getPath())
                .methodName(method.getName())
                .testExecutionCoverage(coverage)
                .methodExecutionResultList(results)
                .build();
    }

    /**
     * Collect coverage report.
     *
     * @param method          the method under test
     * @param sourceClassData the class under test, ClassData
     * @return the coverage report
     */
    public static TestExecutionReport.TestExecutionCoverage collectCoverageReport(PsiMethod method,
                                                                                  ClassData sourceClassData) {
        // get test execution coverage
        List<LineData> lineDataList = CoverageUtil.getMarkedLineData(sourceClassData, method);
        // A line counts as covered when it was hit at least once. Example: 10 marked lines with 7
        // hit yield TestExecutionCoverage(7, 10).
        int coveredLines = (int) lineDataList.stream().filter(lineData -> lineData.getHits() >= 1).count();
        return new TestExecutionReport.TestExecutionCoverage(coveredLines, lineDataList.size());
    }

    /**
     * Collect the status of all generated test methods.
     *
     * @param project current project
     * @return the list of TestMethodExecutionResult
     */
    public static List<TestMethodExecutionResult> collectExecuteStateReport(Project project) {
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        final PsiFile testFile = context.getTestFile();
        final PsiMethod method = context.getSourceMethod();
        // An empty list is used when unionTestMethods recorded nothing for this method, which
        // leads to an empty result.
        final List<PsiMethod> testMethods = context.getMethodPairs().getOrDefault(method, List.of());
        // get test method execution result status
        List<TestMethodExecutionResult> testMethodExecutionResults =
            TestExecutionUtil.getTestMethodsExecutionResults(project, testFile.getName());
        List<String> testMethodNames = testMethods.stream().map(PsiMethod::getName).collect(Collectors.toList());
        List<TestMethodExecutionResult> finalResults = new ArrayList<>();
        // Matching is by substring. A test method named testAdd keeps both a result named testAdd
        // and one named testAddNegative, and a result matching several names is still added once.
        testMethodExecutionResults.stream()
            .filter(result -> testMethodNames.stream().anyMatch(name -> result.getTestMethodName().contains(name)))
            .forEach(finalResults::add);
        // The entry is removed so each method's pairs are consumed once per report.
        context.getMethodPairs().remove(method);
        return finalResults;
    }

    /**
     * Determine whether it is Java's test class, whether it contains the keyword Test.
     *
     * @param file VirtualFile.
     * @return Boolean.
     */
    private static boolean isJavaTestClass(VirtualFile file) {
        // The check is a case-sensitive substring test. FooTest.java and TestHelper.java pass,
        // while footest.java does not.
        return file.getName().contains("Test");
    }
}
