// Stand-in for IntelliJ's JUnit4IdeaTestRunner (the JUnit 4 side of junit-rt.jar). JUnit 4 and 3 tests
// run through the JUnit Platform here (vintage engine) in JUnitStarter, so this class only marks where
// the runtime classes live.
package com.intellij.junit4;

public class JUnit4IdeaTestRunner {
    /** The -junitN option that JUnitStarter receives for this runner. */
    public static final String RUNNER_OPTION = "-junit4";
}
