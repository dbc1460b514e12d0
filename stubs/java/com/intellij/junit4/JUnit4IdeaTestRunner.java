// Stand-in for IntelliJ's JUnit4IdeaTestRunner (the JUnit 4 side of junit-rt.jar). JUnitStarter hands it the
// -junit4 and -junit3 runs: JUnit 4's own runner (JUnitCore) runs each class, or only its named methods, and
// each test is recorded as on the Platform path (JUnitStarter.record: the output line and the results file).
// It needs the junit 4 jar, which the forked class path of a JUnit 4 project provides.
package com.intellij.junit4;

import com.intellij.rt.junit.JUnitStarter;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JUnit4IdeaTestRunner {
    /** The -junitN option that JUnitStarter receives for this runner. */
    public static final String RUNNER_OPTION = "-junit4";

    /** Runs each class (all its tests, or the named methods) with JUnitCore. */
    public static void run(Map<String, Set<String>> methodsByClass) {
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {
            private final Set<Description> failed = new HashSet<>();

            @Override
            public void testFailure(Failure failure) {
                failed.add(failure.getDescription());
                JUnitStarter.recordFailure(failure.getDescription().getClassName(), name(failure.getDescription()),
                    failure.getException());
            }

            @Override
            public void testAssumptionFailure(Failure failure) {
                failed.add(failure.getDescription());
                record(failure.getDescription(), JUnitStarter.IGNORED, failure.getMessage());
            }

            @Override
            public void testIgnored(Description test) {
                record(test, JUnitStarter.IGNORED, null);
            }

            @Override
            public void testFinished(Description test) {
                if (!failed.contains(test)) {
                    record(test, JUnitStarter.PASSED, null);
                }
            }

            private void record(Description test, String status, String message) {
                JUnitStarter.record(status, test.getClassName(), name(test), message, null, null);
            }
        });
        for (Map.Entry<String, Set<String>> target : methodsByClass.entrySet()) {
            ClassLoader loader = JUnit4IdeaTestRunner.class.getClassLoader();
            Request request;
            try {
                request = Request.aClass(Class.forName(target.getKey(), false, loader));
            } catch (ClassNotFoundException e) {
                JUnitStarter.recordFailure(target.getKey(), target.getKey(), e);
                continue;
            }
            Set<String> methods = target.getValue();
            core.run(methods.isEmpty() ? request : request.filterWith(new Filter() {
                @Override
                public boolean shouldRun(Description test) {
                    return test.isTest() ? methods.contains(test.getMethodName())
                        : test.getChildren().stream().anyMatch(this::shouldRun);
                }

                @Override
                public String describe() {
                    return "methods " + methods;
                }
            }));
        }
    }

    /** The test's method name; a class-level failure (e.g. @BeforeClass) is named by its description. */
    private static String name(Description test) {
        return test.getMethodName() == null ? test.getDisplayName() : test.getMethodName();
    }
}
