/*
 * Runs one test class and reports the outcome in one of two ways. The synchronous path spawns `mvn
 * -B clean test -D test=<class>` in the project directory, with PATH, MAVEN_HOME and JAVA_HOME
 * built from the IDE settings. It returns "" when the tests pass, or a prefixed and trimmed log
 * when they do not, and records failure and error counts in WorkFlowContext to judge progress
 * between rounds. The asynchronous path triggers an IDE run configuration on the event thread. It
 * subscribes a message-bus listener that passes per-method results or an error message to
 * callbacks. Two static fields tie the asynchronous steps together: runSettings marks the most
 * recently triggered run so listeners can ignore other runs, and LISTENERS keeps one live bus
 * connection per project.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.MessageBusConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.project.MavenGeneralSettings;

/**
 * Run test util
 */
public class RunTestUtil {
    // field
    private static final int MAX_ERROR_MESSAGE_LENGTH = 25000;
    /**
     * Line cap that extractFullError applies when the text it selected is still longer than
     * MAX_ERROR_MESSAGE_LENGTH characters.
     */
    private static final int MAX_LINE = 100;

    /**
     * Run single test util
     *
     * @param testFile     test file
     * @return string
     */
    public static String runTest(PsiFile testFile) {
        // A file with no main class yields "", which is the same value a passing run returns.
        return com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(testFile).map(RunTestUtil::runTest).orElse("");
    }

    /**
     * Run test util
     *
     * @param testClass test class
     * @return string
     */
    public static String runTest(PsiClass testClass) {
        Project project = testClass.getProject();
        // The qualified name is read under a read action because PSI access needs the read lock.
        // It is null for local or anonymous classes, which cannot be selected with -Dtest.
        String clzName = ReadAction.compute(testClass::getQualifiedName);

        // directly return
        if (clzName == null) {
            LogUtil.error("Test class name cannot be null");
            return "";
        }
        Path projectPath;
        // The base path becomes the Maven process's working directory, so without it there is
        // nothing to run.
        if (project.getBasePath() == null) {
            LogUtil.error("Cannot get project base path");
            return "";
        } else {
            projectPath = Paths.get(project.getBasePath());
            if (!Files.exists(projectPath)) {
                LogUtil.error("Project path does not exist");
                return "";
            }
        }

        // get maven environment
        Pair<String, String> mavenConfig = getMavenConfig(project);
        // getMavenConfig yields either two non-empty values or two empty strings.
        String mavenHome = mavenConfig.getFirst();
        if (mavenHome == null) {
            LogUtil.error("Maven home directory is not configured");
            return "";
        } else if (StringUtils.isNotEmpty(mavenHome) && !new File(mavenHome).isAbsolute()) {
            // A non-empty relative Maven home is replaced with the IDE's bundled maven3 directory.
            // An empty home is left empty, so no Maven bin is prepended to PATH and whatever mvn
            // is already on PATH runs.
            String ideaInstallPath = PathManager.getHomePath();
            mavenHome = ideaInstallPath + File.separator + "plugins" + File.separator + "maven" + File.separator
                + "lib" + File.separator + "maven3";
        }

        // An empty settings path passes this check, and buildMavenCommand then simply omits the -s
        // option.
        String settingsFile = mavenConfig.getSecond();
        if (settingsFile == null) {
            LogUtil.error("Maven settings.xml file not found");
            return "";
        }

        // build execute env path and maven command
        Map<String, String> envPath = buildEnvironmentVariables(project, mavenHome);
        List<String> command = buildMavenCommand(clzName, settingsFile);

        // Returns "" on a passing run, "Test failed\n…" or "EXEC FAILED\n…" otherwise.
        String fullErrorMsg = executeMavenCommand(projectPath, command, envPath, project);
        // Only output over 25000 characters goes through extractFullError. Shorter output is
        // returned whole.
        if (fullErrorMsg.length() > MAX_ERROR_MESSAGE_LENGTH) {
            return extractFullError(fullErrorMsg);
        } else {
            return fullErrorMsg;
        }
    }

    /**
     * Extract full error util
     *
     * @param logContent log content
     * @return string
     */
    public static String extractFullError(String logContent) {
        // Validate input
        if (logContent == null || logContent.isEmpty()) {
            // An empty or null log gives "", which is indistinguishable from a passing run.
            return "";
        }

        // Regular expression pattern to match the test summary line
        final String patternStr =
            "Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+), Skipped: "
                + "(\\d+), Time elapsed: [\\d.]+ s";
        // Matches Surefire's per-class summary, e.g. "Tests run: 3, Failures: 1, Errors: 0,
        // Skipped: 0, Time elapsed: 0.52 s". The aggregate Results line carries no elapsed time,
        // so it is not matched.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(logContent);

        // Find index of summary line
        if (!matcher.find()) {
            // Without a per-class summary line (the build stopped before the tests), the log's
            // head is returned.
            return logContent.substring(0, Math.min(logContent.length(), MAX_ERROR_MESSAGE_LENGTH));
        }
        // Everything before the first per-class summary (build setup and downloads) is dropped
        // from here on.
        int startIndex = matcher.start();

        // Check if substring exceeds maximum length
        String result = logContent.substring(startIndex);
        // Only when the tail from the first summary is still too long does the narrower selection
        // below run.
        if (result.length() > MAX_ERROR_MESSAGE_LENGTH) {
            // Attempt to extract between first two summary lines
            List<String> matches = new ArrayList<>();
            // A fresh matcher re-scans from the start and collects the text of every summary line.
            Matcher newMatcher = pattern.matcher(logContent);
            while (newMatcher.find()) {
                matches.add(newMatcher.group());
            }

            // With a single summary there is no second boundary, so the tail from the first
            // summary is kept.
            if (matches.size() == 1) {
                // Only one summary line found, use substring from start
                result = logContent.substring(startIndex);
            } else if (matches.size() > 1) {
                // Two or more summary lines found, use between first two
                int firstMatchEnd = logContent.indexOf(matches.get(0));
                // indexOf returns where each matched text first occurs, so the slice runs from the
                // start of the first summary to the start of the second. If both summaries have
                // identical text, both indexes are equal, the check below fails and the tail is
                // kept.
                int secondMatchStart = logContent.indexOf(matches.get(1));
                if (firstMatchEnd >= 0 && secondMatchStart > firstMatchEnd) {
                    result = logContent.substring(firstMatchEnd, secondMatchStart)
                        .trim();
                }
            }

            // If still too long, truncate to first MAX_LINE lines
            if (result.length() > MAX_ERROR_MESSAGE_LENGTH) {
                // Truncation counts lines, not characters. For example, a 30000-character,
                // 400-line result keeps its first 100 lines.
                String[] lines = result.split("\n");
                StringBuilder truncatedResult = new StringBuilder();
                int lineCount = Math.min(MAX_LINE, lines.length);
                for (int i = 0; i < lineCount; i++) {
                    truncatedResult.append(lines[i])
                        .append("\n");
                }
                result = truncatedResult.toString()
                    .trim();
            }
        }

        LogUtil.info("[Extract Error Msg] " + result);
        return result;
    }

    private static String executeMavenCommand(Path projectPath, List<String> command,
        Map<String, String> envPath, Project project) {
        LogUtil.info("enter_executeMavenCommand");

        LogUtil.info("projectPath: {}, command: {}", projectPath, command);
        LogUtil.info("envPath: {}", envPath);

        // The working directory is the project root, so Maven picks up that project's pom.xml.
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(projectPath.toFile());
        processBuilder.environment().putAll(envPath);
        // Merging stderr into stdout lets a single reader thread drain all output in order.
        processBuilder.redirectErrorStream(true); // 合并标准错误到标准输出

        try {
            LogUtil.info("Starting Maven process...");
            Process process = processBuilder.start();
            LogUtil.info("Maven process started. PID: " + process.pid());

            // 使用另一个线程读取输出，防止缓冲区满阻塞
            StringBuilder outputBuilder = new StringBuilder();
            // The child writes into a bounded pipe. Draining it concurrently keeps Maven from
            // stalling on a full buffer while waitFor is running. outputBuilder is written only by
            // this thread.
            Thread outputReaderThread = new Thread(() -> {
                try (
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                ) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        outputBuilder.append(line).append("\n");
                    }
                    LogUtil.info("[Maven Output] " + outputBuilder);
                } catch (IOException e) {
                    LogUtil.error("Error reading process output: " + e.getMessage());
                }
            });
            outputReaderThread.start();

            // 设置超时（比如 3 分钟）
            boolean finished = process.waitFor(3, TimeUnit.MINUTES);
            // After 3 minutes the process is killed forcibly and the reader thread is interrupted,
            // and no partial output is returned.
            if (!finished) {
                LogUtil.error("Maven process timeout, destroying...");
                process.destroyForcibly();
                outputReaderThread.interrupt();
                LogUtil.error("Test execution timed out after 3 minutes. Process destroyed.");
                return "Test failed\nTest execution timed out after 3 minutes. Process destroyed.";
            }

            // 等待输出线程结束
            outputReaderThread.join(5000); // 最多再等5秒读取剩余输出

            // join waited at most 5 seconds. If the reader finished, the join also makes all of
            // its appends visible here.
            String executeMsg = outputBuilder.toString();

            // Surefire prints a "T E S T S" banner before running tests. Without it the build
            // failed earlier, for example at compilation. trimExecutionLog then finds no banner
            // and returns the full log.
            if (!executeMsg.contains("T E S T")) {
                String executeMsgShort = trimExecutionLog(executeMsg);
                return "EXEC FAILED\n" + executeMsgShort;
            }

            // Counts come from the first per-class summary. If there is none, all four are -1.
            int[] testSummary = extractTestSummary(executeMsg);
            int failureNum = testSummary[1];
            int errorsNum = testSummary[2];

            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            // isProgress also stores this round's counts, so it must run exactly once per
            // execution.
            boolean isProgress = isProgress(failureNum, errorsNum, workFlowContext);
            if (!isProgress) {
                // The round counter advances only when a run shows no improvement, including every
                // first round.
                workFlowContext.incrRound();
            }

            // Failures, errors or a failed Maven exit (a summary is then missing when the forked VM
            // ended early, e.g. by System.exit) mark a failed run, and skipped tests are ignored.
            if (testSummary[1] > 0 || testSummary[2] > 0 || process.exitValue() != 0) {
                // Keeps only the test section, from the banner through the aggregate results line,
                // when both are present.
                String executeMsgShort = trimExecutionLog(executeMsg);
                return "Test failed\n" + executeMsgShort;
            } else {
                return "";
            }
        } catch (IOException | InterruptedException e) {
            // An interruption restores the interrupt flag so callers further up can still observe
            // it.
            if (e instanceof InterruptedException) {
                // Restoring the flag is needed because the catch swallows the exception and
                // returns a string instead.
                Thread.currentThread().interrupt();
            }
            LogUtil.error("Error occurred while running test: " + e.getMessage());
            // An IOException here usually means mvn (or cmd) could not be started at all.
            return "EXEC FAILED\n" + e.getMessage();
        }
    }

    /**
     * Build maven command
     *
     * @param className        class name
     * @param settingsFilePath settings file path
     * @return command
     */
    public static List<String> buildMavenCommand(String className, String settingsFilePath) {
        // "cmd /c" is kept on Windows only.
        Stream<String> baseStream = Stream.of("cmd", "/c", "mvn", "-B", "clean", "test").skip(File.pathSeparatorChar == ';' ? 0 : 2);

        // 可选settings.xml
        Stream<String> settingsStream = (settingsFilePath != null && !settingsFilePath.trim().isEmpty())
            ? Stream.of("-s", settingsFilePath.trim())
            : Stream.empty();

        // 固定附加参数
        Stream<String> fixedArgsStream = Stream.of(
            "-D", "test=" + className,
            "-D", "failIfNoTests=false"
        );

        // 合并为最终命令列表
        return Stream.concat(baseStream, Stream.concat(settingsStream, fixedArgsStream))
            .collect(Collectors.toList());
    }

    /**
     * Compares this round's counts with the ones stored by the previous call and counts a run as
     * progress if the total failures plus errors dropped or failures alone dropped. Example:
     * previously 2 failures and 1 error, now 1 failure and 1 error, gives 2 < 3, which is
     * progress. Now 1 failure and 3 errors is still progress, because failures fell from 2 to 1.
     */
    private static boolean isProgress(int thisRoundFailureNum, int thisRoundErrorsNum,
        WorkFlowContext context) {
        // 返回是否有进展
        int prevRoundFailureNum = context.getCurrentFailureNum();
        int prevRoundErrorNum = context.getCurrentErrorNum();

        // New counts are stored before comparing. A run without a summary stores -1, so the
        // following run is again treated as a first round.
        context.setCurrentErrorNum(thisRoundErrorsNum);
        context.setCurrentFailureNum(thisRoundFailureNum);

        // 第一轮，判定为没有进展
        if (prevRoundErrorNum == -1 || prevRoundFailureNum == -1) {
            return false;
        } else {
            // Errors converting into failures do not count as progress unless failures themselves
            // fall.
            return thisRoundErrorsNum + thisRoundFailureNum < prevRoundFailureNum + prevRoundErrorNum
                || thisRoundFailureNum < prevRoundFailureNum;
        }
    }

    /**
     * Returns the home and settings path only when both are non-empty and the settings file
     * exists. Any exception or missing value yields ("", ""), so the run uses default settings and
     * the mvn already on PATH.
     */
    private static Pair<String, String> getMavenConfig(Project project) {
        try {
            MavenGeneralSettings mavenGeneralSettings = EnvUtil.getMavenSettings(project);

            String mavenHome = mavenGeneralSettings.getMavenHome();
            String userSettingsFile = mavenGeneralSettings.getUserSettingsFile();

            // 验证配置是否有效
            if (StringUtils.isNotEmpty(mavenHome) && StringUtils.isNotEmpty(userSettingsFile)) {
                File settingsFile = new File(userSettingsFile);
                if (settingsFile.exists()) {
                    return new Pair<>(mavenHome, userSettingsFile);
                }
            }
        } catch (Exception e) {
            LogUtil.error("Failed to get Maven configuration via reflection: " + e.getMessage());
        }

        // fallback 默认值
        return new Pair<>("", "");
    }

    /**
     * Starts from a copy of the IDE process's environment so the child inherits everything else
     * unchanged.
     */
    private static Map<String, String> buildEnvironmentVariables(Project project, String mavenHome) {
        Map<String, String> env = new HashMap<>(System.getenv()); // 获取当前环境变量
        // 获取 Java Home 路径
        String javaHome = EnvUtil.getJavaHomePath(project);
        // 添加 Maven 和 Java 的 bin 目录到 PATH
        String pathKey = File.pathSeparatorChar == ';' ? "Path" : "PATH";
        // Windows conventionally spells the variable "Path". Using the matching key replaces the
        // existing entry instead of adding a second one.
        String currentPath = env.getOrDefault(pathKey, "");
        String newPath = buildPathWith(currentPath, mavenHome, javaHome);
        // The prepended entries take lookup precedence over the inherited PATH.
        env.put(pathKey, newPath);

        // 设置 MAVEN_HOME 和 JAVA_HOME 环境变量
        if (StringUtils.isNotEmpty(mavenHome)) {
            // Empty values are skipped so that inherited MAVEN_HOME and JAVA_HOME are not blanked
            // out.
            env.put("MAVEN_HOME", mavenHome);
        }
        if (StringUtils.isNotEmpty(javaHome)) {
            env.put("JAVA_HOME", javaHome);
        }

        return env;
    }

    /**
     * Order is Maven bin, then Java bin, then the old PATH. On Unix, for example, "/opt/m", "/jdk"
     * and "/usr/bin" give "/opt/m/bin:/jdk/bin:/usr/bin". Empty parts are skipped, and with all
     * parts empty the result is "".
     */
    private static String buildPathWith(String currentPath, String mavenHome, String javaHome) {
        List<String> paths = new ArrayList<>();

        if (StringUtils.isNotEmpty(mavenHome)) {
            paths.add(Paths.get(mavenHome, "bin")
                .toString());
        }
        if (StringUtils.isNotEmpty(javaHome)) {
            paths.add(Paths.get(javaHome, "bin")
                .toString());
        }
        if (StringUtils.isNotEmpty(currentPath)) {
            paths.add(currentPath);
        }

        return String.join(File.pathSeparator, paths);
    }

    /**
     * Finds the last "T E S T S" banner before the first aggregate summary line. Because matches()
     * must cover the whole line and the pattern ends at the Skipped count, per-class lines ending
     * in "Time elapsed" do not match. Prefixes such as "[ERROR] " are absorbed by the leading
     * ".*".
     */
    private static String trimExecutionLog(String logContent) {
        String[] lines = logContent.split("\n");
        final String patternStr = ".*Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+), Skipped: (\\d+)";
        Pattern pattern = Pattern.compile(patternStr);

        int startIdx = -1;
        int endIdx = -1;
        // 遍历每一行，查找目标起始和结束行
        for (int idx = 0; idx < lines.length; idx++) {
            String line = lines[idx];

            // 查找包含 "T E S T S" 的行
            if (line.contains("T E S T S")) {
                startIdx = idx;
                continue; // 找到起始行后继续查找结束行
            }

            // 查找包含 "Tests run: " 和 "Errors: " 的重复代码行
            Matcher matcher = pattern.matcher(line);
            // The scan stops at the first aggregate summary, so later modules' output is never
            // included.
            if (matcher.matches()) {
                endIdx = idx;
                break; // 找到结束行后无需继续遍历
            }
        }

        // 如果找到起始和结束行
        if (endIdx > startIdx && startIdx >= 0) {
            // The slice runs from the banner through the summary line, both included.
            return String.join("\n", Arrays.asList(lines)
                .subList(startIdx, endIdx + 1));
        }

        // 如果未找到符合条件的日志内容，返回原始日志内容
        return logContent;
    }

    /**
     * Extract test summary util
     *
     * @param logContent log content
     * @return array
     */
    private static int[] extractTestSummary(String logContent) {
        // 定义正则表达式以匹配条件
        final String patternStr = "Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+), Skipped: (\\d+), "
            + "Time elapsed: [\\d.]+ s";

        // The pattern requires "Time elapsed", so only per-class lines are read, and only the
        // first one found.
        Pattern pattern = Pattern.compile(patternStr);

        // 匹配正则表达式
        Matcher matcher = pattern.matcher(logContent);

        // 如果匹配成功，提取数字
        if (matcher.find()) {
            int testRun = Integer.parseInt(matcher.group(1));
            int failures = Integer.parseInt(matcher.group(2));
            int errors = Integer.parseInt(matcher.group(3));
            int skipped = Integer.parseInt(matcher.group(4));

            // The array order is run, failures, errors, skipped, and callers index into it by
            // position.
            return new int[] {testRun, failures, errors, skipped};
        }

        // 如果未匹配到日志，返回默认值
        return new int[] {-1, -1, -1, -1};
    }

    /**
     * Run test util
     *
     * @param psiClass  psi class
     * @param onSuccess on success
     * @param onError   on error
     */
    public static void runTest(PsiClass psiClass, Consumer<List<TestMethodExecutionResult>> onSuccess,
        Consumer<String> onError) {
        // The containing file is read under a read action because this method may be called off
        // the event thread.
        PsiFile containingFile = ReadAction.compute(psiClass::getContainingFile);
        LogUtil.info("Starting to run test, Target file: {}", containingFile.getVirtualFile()
            .getPath());

        Project project = psiClass.getProject();
        // Run configurations must be created and executed on the event thread, so the work is
        // queued there.
        ApplicationManager.getApplication()
            .invokeLater(() -> {
                // The project may have been closed between queuing and running this runnable.
                if (project.isDisposed()) {
                    LogUtil.error("Project is disposed. Aborting.");
                    return;
                }
                try {
                    final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
                    // A location on the whole file lets the IDE pick a matching test configuration
                    // for it.
                    final PsiLocation<PsiFile> location = ReadAction.compute(() -> new PsiLocation<>(containingFile));
                    final ConfigurationContext configurationContext = ConfigurationContext.createEmptyContextForLocation(
                        location);
                    final RunnerAndConfigurationSettings createdSettings
                        = ReadAction.compute(configurationContext::getConfiguration);

                    // runSettings is set before subscribing and executing, so the listener can
                    // recognise this run's events. A later call overwrites it, and this run's
                    // termination is then ignored.
                    runSettings = createdSettings;
                    addListener(psiClass, onSuccess, onError);

                    // Execution is asynchronous: results arrive later through the listener, not
                    // from this call.
                    ProgramRunnerUtil.executeConfiguration(createdSettings, executor);
                    LogUtil.info("Test execution triggered successfully.");
                } catch (Exception e) {
                    LogUtil.error("Unexpected error in runTest: {}", psiClass.getName());
                    // onError is optional. If it is null, a failure to trigger the run is only
                    // logged.
                    if (Objects.nonNull(onError)) {
                        onError.accept("The test case cannot be executed: " + e);
                    }
                }
            });
    }

    private static void addListener(PsiClass psiClass,
        Consumer<List<TestMethodExecutionResult>> onSuccess, Consumer<String> onError) {
        final Project project = psiClass.getProject();
        final ExecutionListener listener = buildListener(psiClass, onSuccess, onError);
        // Each call subscribes its own listener and ends the previous call's subscription.
        // Connecting with the project as parent ends the subscription when the project is disposed.
        MessageBusConnection connection = project.getMessageBus().connect(project);
        connection.subscribe(ExecutionManager.EXECUTION_TOPIC, listener);
        // put swaps the map entry and returns the connection it replaced, if any. The old
        // connection is disconnected after the new one is already subscribed.
        Optional.ofNullable(LISTENERS.put(project, connection)).ifPresent(MessageBusConnection::disconnect);
    }

    /**
     * The listener captures the class and callbacks of one call. Each of its callbacks first
     * checks that the event belongs to the most recently triggered run.
     */
    private static ExecutionListener buildListener(PsiClass psiClass,
        Consumer<List<TestMethodExecutionResult>> onSuccess, Consumer<String> onError) {
        return new ExecutionListener() {
            @Override
            public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env,
                @NotNull ProcessHandler handler) {
                // Logs every process start on the bus, not only this run's.
                LogUtil.info("进程已启动: " + env.getRunProfile().getName());
            }

            @Override
            public void processTerminated(@NotNull String executorId, @NotNull ExecutionEnvironment env,
                @NotNull ProcessHandler handler, int exitCode) {
                // Identity comparison with the latest triggered settings filters out unrelated
                // runs and superseded calls.
                if (env.getRunnerAndConfigurationSettings() != runSettings) {
                    return;
                }
                LogUtil.info("RunJunit进程已结束，测试类: " + psiClass.getName());
                // 获取执行结果
                final String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
                // Per-method results are collected regardless of exitCode, so failing tests are
                // also reported through onSuccess.
                final List<TestMethodExecutionResult> executionResults
                    = TestExecutionUtil.getTestMethodsExecutionResults(psiClass.getProject(), qualifiedName);
                LogUtil.info("用例执行结果收集完成，size= " + executionResults.size());
                // 触发回调方法
                onSuccess.accept(executionResults);
            }

            @Override
            public void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env,
                Throwable cause) {
                // The same identity filter as for termination applies here.
                if (env.getRunnerAndConfigurationSettings() != runSettings) {
                    return;
                }

                if (Objects.isNull(onError)) {
                    LogUtil.warn("onError is null");
                    return;
                }

                // Every not-started event for this run is reported as a compilation problem,
                // whatever cause holds.
                LogUtil.warn("The test case cannot be executed because other files in the project have compilation"
                    + " errors. testclass={}", psiClass.getName());
                onError.accept("The test case cannot be executed because other files in the project have compilation"
                    + " errors.");
            }
        };
    }

    // variables
    private static final ConcurrentHashMap<Project, MessageBusConnection> LISTENERS = new ConcurrentHashMap<>();
    /**
     * volatile makes the value written on the event thread visible to listener callbacks running
     * on other threads.
     */
    private static volatile RunnerAndConfigurationSettings runSettings = null;
}
