/*
 * Drives the host example through HostRun scripts to check how run_tests reports a test class. It
 * writes one line per method, PASSED or FAILED with the assertion message, and then a summary
 * count. The first test runs the grader project's JUnit 5 class. The second runs a JUnit 4
 * GraderTest against the same Grader, first for the whole class and then for one named method.
 * Failure messages differ by framework: JUnit 5 writes expected: <C>, while JUnit 4 writes
 * expected:<[C]>.
 */
package com.huawei.utcore.java.plugin.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/** Through the host: JavaUnitTestExecutor runs a test class in a forked JVM through JUnitStarter. */
class JavaUnitTestExecutorTest {
    @TempDir
    Path dir;

    @Test
    void runsTheClassWithEachMethodsResult() throws Exception {
        List<JSONObject> lines = HostRun.run(HostRun.copyProject("grader", dir),
            "run_tests src/test/java/demo/GraderTest.java", "quit");
        // The script runs one class, so only the first test_output event is read, and containsAll
        // lets other output lines sit around the three expected ones.
        List<Object> output = HostRun.events(lines, "test_output").get(0).getJSONArray("lines");
        assertTrue(output.containsAll(List.of("PASSED: demo.GraderTest#gradeHigh",
            "FAILED: demo.GraderTest#gradeLow - expected: <C> but was: <B>",
            "Tests run: 2, Failures: 1, Errors: 0, Skipped: 0")), String.valueOf(output));
    }

    @Test
    void runsAJUnit4ClassAndOneMethodWithJUnit4sRunner() throws Exception {
        // the junit4 project tests grader's Grader with JUnit 4
        Path project = HostRun.copyProject("junit4", dir);
        // Copies grader's src/main into the junit4 project so that its GraderTest has the Grader
        // class it calls.
        HostRun.copy("projects/grader/src/main", project.resolve("src/main"));
        List<JSONObject> lines = HostRun.run(project,
            "run_tests src/test/java/demo/GraderTest.java", "run_tests src/test/java/demo/GraderTest.java gradeHigh",
            "quit");
        List<JSONObject> runs = HostRun.events(lines, "test_output");
        assertEquals(List.of("PASSED: demo.GraderTest#gradeHigh",
            "FAILED: demo.GraderTest#gradeLow - expected:<[C]> but was:<[B]>",
            "Tests run: 2, Failures: 1, Errors: 0, Skipped: 0"), runs.get(0).getJSONArray("lines"));
        // The second script line names gradeHigh, so that run holds just that method and a summary
        // of one test.
        assertEquals(List.of("PASSED: demo.GraderTest#gradeHigh", "Tests run: 1, Failures: 0, Errors: 0, Skipped: 0"),
            runs.get(1).getJSONArray("lines"));
    }
}
