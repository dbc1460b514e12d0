/*
 * Checks AnalyzeUtil's count of test cases in two ways. Through the host's count_cases command, it
 * counts the grader project's broken test file with and without a list of error lines. Directly,
 * it counts the Java text in TESTS and a bare snippet. Only @Test methods count, and a case that
 * holds several error lines counts once.
 */
package com.huawei.utcore.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/** AnalyzeUtil's test-case counts, through the host, and the rules they rest on. */
class AnalyzeUtilTest {
    private static final String TESTS = String.join("\n", "import org.junit.jupiter.api.Test;", "class T {",
        "    @Test", "    void a() {", "    }", "    @Test", "    void b() {", "        int x = y;",
        "        int z = w;", "    }", "    void helper() {", "    }", "}");

    @TempDir
    Path dir;

    @Test
    void countsTheTestCasesOfATestTextAndThoseHoldingAnErrorLineOnce() throws Exception {
        List<JSONObject> counts = HostRun.events(HostRun.run(HostRun.copyProject("grader", dir),
            "count_cases broken/demo/GraderBrokenTest.java", "count_cases broken/demo/GraderBrokenTest.java 3,15,16",
            "quit"), "test_cases");
        assertEquals(List.of(2, 0, 2, 1), List.of(counts.get(0).getIntValue("total"),
            counts.get(0).getIntValue("with_errors"), counts.get(1).getIntValue("total"),
            counts.get(1).getIntValue("with_errors")));
    }

    @Test
    void onlyTestMethodsCountAndABareSnippetIsWrapped() {
        Project project = new ProjectImpl(dir);
        assertEquals(2, AnalyzeUtil.countNumOfTestCases("java", TESTS, project));
        // A bare snippet with no class around it still counts: only a() has @Test, giving 1.
        assertEquals(1, AnalyzeUtil.countNumOfTestCases("java", "@Test\nvoid a() {}\nvoid b() {}", project));
        // The language cpp gives 0 for the same Java text.
        assertEquals(0, AnalyzeUtil.countNumOfTestCases("cpp", TESTS, project));
    }
}
