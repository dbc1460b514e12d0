// Stand-in for IntelliJ's JUnitStarter (junit-rt.jar), the main class of a forked test JVM. It launches
// the JUnit Platform (Jupiter, and Vintage for JUnit 4/3 when on the class path) on the given targets,
// prints a summary and, with -results=<file>, writes one line per test for the IDE side to read.
// Arguments: [-ideVersionN] [-junit3|-junit4|-junit5] [-results=<file>] <class>[,<method>] ...
// It uses only the JDK and the junit-platform-launcher API, which the forked class path provides.
package com.intellij.rt.junit;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class JUnitStarter {
    public static final String PASSED = "PASSED";

    public static final String FAILED = "FAILED";

    public static final String ERROR = "ERROR";

    public static final String IGNORED = "IGNORED";

    public static void main(String[] args) throws IOException {
        String resultsFile = null;
        List<DiscoverySelector> selectors = new ArrayList<>();
        Map<String, Set<String>> methodsByClass = new HashMap<>();
        for (String arg : args) {
            if (arg.startsWith("-results=")) {
                resultsFile = arg.substring("-results=".length());
            } else if (!arg.startsWith("-") && !arg.isEmpty()) {
                String[] parts = arg.split(",");
                selectors.add(DiscoverySelectors.selectClass(parts[0]));
                Set<String> methods = methodsByClass.computeIfAbsent(parts[0], k -> new HashSet<>());
                for (int i = 1; i < parts.length; i++) {
                    if (!parts[i].isEmpty()) {
                        methods.add(parts[i]);
                    }
                }
            }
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
        List<String> lines = new ArrayList<>();
        int[] counts = new int[4];
        TestExecutionListener listener = new TestExecutionListener() {
            @Override
            public void executionSkipped(TestIdentifier test, String reason) {
                if (test.isTest()) {
                    record(test, IGNORED, reason, null, null);
                }
            }

            @Override
            public void executionFinished(TestIdentifier test, TestExecutionResult result) {
                Throwable error = result.getThrowable().orElse(null);
                if (!test.isTest()) {
                    if (error != null) {
                        // A failing container (e.g. @BeforeAll, class not found) fails as one test.
                        record(test, ERROR, error.toString(), error, null);
                    }
                    return;
                }
                if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
                    record(test, PASSED, null, null, null);
                } else if (result.getStatus() == TestExecutionResult.Status.ABORTED) {
                    record(test, IGNORED, error == null ? null : error.getMessage(), null, null);
                } else if (error instanceof AssertionError) {
                    record(test, FAILED, error.getMessage(), error, expectedAndActual(error));
                } else {
                    record(test, ERROR, String.valueOf(error), error, null);
                }
            }

            private void record(TestIdentifier test, String status, String message, Throwable error,
                    String[] diff) {
                String className = "";
                String name = test.getDisplayName();
                Optional<TestSource> source = test.getSource();
                if (source.isPresent() && source.get() instanceof MethodSource) {
                    className = ((MethodSource) source.get()).getClassName();
                    name = ((MethodSource) source.get()).getMethodName();
                } else if (source.isPresent() && source.get() instanceof ClassSource) {
                    className = ((ClassSource) source.get()).getClassName();
                }
                String trace = null;
                if (error != null) {
                    StringWriter writer = new StringWriter();
                    error.printStackTrace(new PrintWriter(writer));
                    trace = writer.toString();
                }
                counts[PASSED.equals(status) ? 0 : FAILED.equals(status) ? 1 : ERROR.equals(status) ? 2 : 3]++;
                System.out.println(status + ": " + className + "#" + name + (message == null ? "" : " - " + message));
                lines.add(String.join("\t", escape(status), escape(className), escape(name), escape(message),
                    escape(trace), escape(diff == null ? null : diff[0]), escape(diff == null ? null : diff[1])));
            }
        };
        Launcher launcher = LauncherFactory.create();
        launcher.execute(request, listener);
        System.out.println("Tests run: " + (counts[0] + counts[1] + counts[2]) + ", Failures: " + counts[1]
            + ", Errors: " + counts[2] + ", Skipped: " + counts[3]);
        if (resultsFile != null) {
            Files.write(Paths.get(resultsFile), lines, StandardCharsets.UTF_8);
        }
        System.exit(counts[1] + counts[2] == 0 ? 0 : 1);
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
