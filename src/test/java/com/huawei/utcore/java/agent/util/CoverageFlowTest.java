/*
 * Runs the grader sample through the host for Grader.grade(int) in three ways. An incremental run
 * must ask the model only about uncovered lines, and an incremental run with full coverage must
 * skip both the question and the report. A report run followed by accept_dot must give coverage
 * and result numbers that agree. The completion helper pulls the attempt_completion arguments out
 * of the webview events.
 */
package com.huawei.utcore.java.agent.util;

import static host.HostRun.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Through the host: incremental generation of uncovered lines, the report and the accept dot. */
class CoverageFlowTest {
    /**
     * Source path then signature, the form the incremental, report and accept_dot commands take.
     */
    private static final String METHOD = "src/main/java/demo/Grader.java grade(int)";

    @TempDir
    Path dir;

    /** The attempt_completion arguments sent to the webview. */
    private static JSONObject completion(List<JSONObject> lines) {
        // Takes the first webview message of type addResponse and reads arguments from its first
        // output entry; a run without one fails with NoSuchElementException.
        return events(lines, "webview").stream().map(line -> line.getJSONObject("message"))
            .filter(message -> "addResponse".equals(message.getString("type"))).findFirst().orElseThrow()
            .getJSONArray("output").getJSONObject(0).getJSONObject("arguments");
    }

    @Test
    void incrementalAsksForTheUncoveredLinesOnly() throws Exception {
        Path project = HostRun.copyProject("grader", dir);
        Path test = project.resolve("src/test/java/demo/GraderTest.java");
        // Makes gradeLow expect "B", the actual value GetErrorMessageToolV3Test sees for this
        // sample, so the existing test passes.
        Files.writeString(test, Files.readString(test).replace("\"C\"", "\"B\""));
        List<JSONObject> lines = HostRun.run(project, "incremental " + METHOD, "wait_coverage 300", "quit");
        List<JSONObject> questions = events(lines, "model_question");
        assertEquals(1, questions.size());
        assertEquals("Line 5: \"            throw new IllegalArgumentException(\"negative score\");\"\n",
            questions.get(0).getJSONObject("task_parameters").getString("uncovered_code_lines"));
    }

    @Test
    void incrementalWithEverythingCoveredIsRejectedWithoutReport() throws Exception {
        Path project = HostRun.copyProject("grader", dir);
        // Covers the "A" and "B" branches and the negative-score throw, leaving no uncovered line.
        Files.writeString(project.resolve("src/test/java/demo/GraderTest.java"), String.join("\n",
            "package demo;", "import org.junit.jupiter.api.Assertions;", "import org.junit.jupiter.api.Test;",
            "public class GraderTest {", "    @Test", "    public void gradeAll() {",
            "        Assertions.assertEquals(\"A\", new Grader().grade(95));",
            "        Assertions.assertEquals(\"B\", new Grader().grade(50));",
            "        Assertions.assertThrows(IllegalArgumentException.class, () -> new Grader().grade(-1));",
            "    }", "}", ""));
        List<JSONObject> lines = HostRun.run(project, "incremental " + METHOD, "wait 300", "wait_coverage 300",
            "quit");
        assertTrue(events(lines, "model_question").isEmpty());
        // No model question is sent and the completion carries no report.
        assertFalse(completion(lines).containsKey("report"));
    }

    @Test
    void reportThenAcceptDotGiveTheRunsCoverageAndResults() throws Exception {
        List<JSONObject> lines = HostRun.run(HostRun.copyProject("grader", dir),
            "report " + METHOD, "wait 300", "accept_dot " + METHOD, "wait 300", "quit");
        JSONObject report = completion(lines).getJSONObject("report");
        // 4 of 5 lines covered; 2 tests, 1 passed and 1 failed.
        assertEquals(4, report.getJSONObject("testExecutionCoverage").getIntValue("coveredLines"));
        assertEquals(5, report.getJSONObject("testExecutionCoverage").getIntValue("totalLines"));
        JSONObject results = report.getJSONObject("testExecutionResult");
        assertEquals(List.of(2, 1, 1), List.of(results.getIntValue("total"), results.getIntValue("passed"),
            results.getIntValue("failed")));
        // Only the final_accept event with a requestId carries the numbers; they match the report:
        // 4 of 5 lines and 1 of 2 tests passed.
        JSONObject accept = events(lines, "final_accept").stream().filter(line -> line.containsKey("requestId"))
            .findFirst().orElseThrow().getJSONObject("params");
        assertEquals(List.of(4, 5, 1, 2), List.of(accept.getIntValue("coveredLineNum"),
            accept.getIntValue("totalLineNum"), accept.getIntValue("passedTestCaseNum"),
            accept.getIntValue("totalTestCaseNum")));
    }
}
