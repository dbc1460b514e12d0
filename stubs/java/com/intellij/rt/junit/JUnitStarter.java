// Stand-in for IntelliJ's JUnitStarter (junit-rt.jar), the main class of a forked test JVM. With -junit5 it
// launches the JUnit Platform (Jupiter, and Vintage when on the class path) on the given targets; with
// -junit4 or -junit3 it hands them to JUnit4IdeaTestRunner (JUnit 4's own runner). Either way it prints
// one line per test and a summary and, with -results=<file>, writes one line per test for the IDE side to read.
// Arguments: [-ideVersionN] [-junit3|-junit4|-junit5] [-results=<file>] <class>[,<method>] ...
// It uses only the JDK here; the Platform path (class Platform) needs the junit-platform-launcher API and the
// JUnit 4 path the junit 4 jar, which the forked class path provides.
package com.intellij.rt.junit;

import com.intellij.junit4.JUnit4IdeaTestRunner;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.FilterResult;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.PostDiscoveryFilter;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class JUnitStarter {
    public static final String PASSED = "PASSED";

    public static final String FAILED = "FAILED";

    public static final String ERROR = "ERROR";

    public static final String IGNORED = "IGNORED";

    /** The results file's lines, and the counts of passed, failed, error and ignored tests. */
    private static final List<String> LINES = new ArrayList<>();

    private static final int[] COUNTS = new int[4];

    public static void main(String[] args) throws IOException {
        String resultsFile = null;
        String runner = "-junit5";
        Map<String, Set<String>> methodsByClass = new LinkedHashMap<>();
        for (String arg : args) {
            if (arg.startsWith("-results=")) {
                resultsFile = arg.substring("-results=".length());
            } else if (arg.matches("-junit\\d")) {
                runner = arg;
            } else if (!arg.startsWith("-") && !arg.isEmpty()) {
                String[] parts = arg.split(",");
                Set<String> methods = methodsByClass.computeIfAbsent(parts[0], k -> new HashSet<>());
                for (int i = 1; i < parts.length; i++) {
                    if (!parts[i].isEmpty()) {
                        methods.add(parts[i]);
                    }
                }
            }
        }
        if (JUnit4IdeaTestRunner.RUNNER_OPTION.equals(runner) || "-junit3".equals(runner)) {
            JUnit4IdeaTestRunner.run(methodsByClass);
        } else {
            Platform.run(methodsByClass);
        }
        System.out.println("Tests run: " + (COUNTS[0] + COUNTS[1] + COUNTS[2]) + ", Failures: " + COUNTS[1]
            + ", Errors: " + COUNTS[2] + ", Skipped: " + COUNTS[3]);
        if (resultsFile != null) {
            Files.write(Paths.get(resultsFile), LINES, StandardCharsets.UTF_8);
        }
        System.exit(COUNTS[1] + COUNTS[2] == 0 ? 0 : 1);
    }

    /** A test's failure: FAILED for an assertion (with expected and actual when known), else ERROR. */
    public static void recordFailure(String className, String name, Throwable error) {
        if (error instanceof AssertionError) {
            record(FAILED, className, name, error.getMessage(), error, expectedAndActual(error));
        } else {
            record(ERROR, className, name, String.valueOf(error), error, null);
        }
    }

    /** Prints the test's line and adds it to the results file's lines. */
    public static void record(String status, String className, String name, String message, Throwable error,
            String[] diff) {
        String trace = null;
        if (error != null) {
            StringWriter writer = new StringWriter();
            error.printStackTrace(new PrintWriter(writer));
            trace = writer.toString();
        }
        COUNTS[PASSED.equals(status) ? 0 : FAILED.equals(status) ? 1 : ERROR.equals(status) ? 2 : 3]++;
        System.out.println(status + ": " + className + "#" + name + (message == null ? "" : " - " + message));
        LINES.add(String.join("\t", escape(status), escape(className), escape(name), escape(message),
            escape(trace), escape(diff == null ? null : diff[0]), escape(diff == null ? null : diff[1])));
    }

    /** The -junit5 run: the JUnit Platform launcher, its classes loaded only here. */
    static class Platform {
        static void run(Map<String, Set<String>> methodsByClass) {
            List<DiscoverySelector> selectors = new ArrayList<>();
            for (String className : methodsByClass.keySet()) {
                selectors.add(DiscoverySelectors.selectClass(className));
            }
            PostDiscoveryFilter methodFilter = descriptor -> {
                Optional<TestSource> source = descriptor.getSource();
                if (source.isPresent() && source.get() instanceof MethodSource) {
                    MethodSource method = (MethodSource) source.get();
                    Set<String> wanted = methodsByClass.getOrDefault(method.getClassName(), Set.of());
                    if (!wanted.isEmpty() && !wanted.contains(method.getMethodName())) {
                        return FilterResult.excluded("not selected");
                    }
                }
                return FilterResult.included("selected");
            };
            LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
                .selectors(selectors).filters(methodFilter).build();
            TestExecutionListener listener = new TestExecutionListener() {
                @Override
                public void executionSkipped(TestIdentifier test, String reason) {
                    if (test.isTest()) {
                        record(test, IGNORED, reason, null);
                    }
                }

                @Override
                public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                    Throwable error = result.getThrowable().orElse(null);
                    if (!test.isTest()) {
                        if (error != null) {
                            // A failing container (e.g. @BeforeAll, class not found) fails as one test.
                            record(test, ERROR, error.toString(), error);
                        }
                        return;
                    }
                    if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
                        record(test, PASSED, null, null);
                    } else if (result.getStatus() == TestExecutionResult.Status.ABORTED) {
                        record(test, IGNORED, error == null ? null : error.getMessage(), null);
                    } else {
                        record(test, FAILED, null, error);
                    }
                }

                /** Records the test under its class and method; FAILED goes through recordFailure (FAILED or ERROR). */
                private void record(TestIdentifier test, String status, String message, Throwable error) {
                    String className = "";
                    String name = test.getDisplayName();
                    Optional<TestSource> source = test.getSource();
                    if (source.isPresent() && source.get() instanceof MethodSource) {
                        className = ((MethodSource) source.get()).getClassName();
                        name = ((MethodSource) source.get()).getMethodName();
                    } else if (source.isPresent() && source.get() instanceof ClassSource) {
                        className = ((ClassSource) source.get()).getClassName();
                    }
                    if (FAILED.equals(status)) {
                        recordFailure(className, name, error);
                    } else {
                        JUnitStarter.record(status, className, name, message, error, null);
                    }
                }
            };
            Launcher launcher = LauncherFactory.create();
            launcher.execute(request, listener);
        }
    }

    /** Expected and actual of opentest4j's AssertionFailedError or JUnit 4's ComparisonFailure. */
    private static String[] expectedAndActual(Throwable error) {
        try {
            Method defined = error.getClass().getMethod("isExpectedDefined");
            if (!(Boolean) defined.invoke(error)) {
                return null;
            }
        } catch (ReflectiveOperationException e) {
            // not opentest4j: try the JUnit 4 form below
        }
        try {
            return new String[] {text(error.getClass().getMethod("getExpected").invoke(error)),
                text(error.getClass().getMethod("getActual").invoke(error))};
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String text(Object value) throws ReflectiveOperationException {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value.getClass().getMethod("getStringRepresentation").invoke(value));
    }

    /** null becomes "~"; other values are "=" plus the text with \, tab and line breaks escaped. */
    public static String escape(String value) {
        if (value == null) {
            return "~";
        }
        return "=" + value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String unescape(String field) {
        if (field == null || field.startsWith("~")) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c == '\\' && i + 1 < field.length()) {
                char next = field.charAt(++i);
                out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
