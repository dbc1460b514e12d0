package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 12: mutation enabled, the tests pass; PIT runs through the real mvn, the model is asked about survivors, then the report. */
class MutationJob12Test {
    @Test
    void pitRunsAndTheQuestionCarriesTheReport(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("mut", dir);
        byte[] pom = Files.readAllBytes(project.resolve("pom.xml"));
        List<JSONObject> lines = HostRun.run(project,
            "mutation src/main/java/demo/Grader.java grade src/test/java/demo/GraderTest.java", "wait 600",
            "report src/main/java/demo/Grader.java grade(int)", "wait 600", "quit");

        String imported = first(lines, "maven_imported").getJSONObject("poms").getString(project.resolve("pom.xml").toString());
        assertTrue(imported.contains("<artifactId>pitest-maven</artifactId>"), imported);
        assertTrue(imported.contains("<param>demo.GraderTest</param>"), imported);
        assertTrue(Files.isRegularFile(project.resolve("target/pit-reports/demo/Grader.java.html")));

        List<JSONObject> questions = HostRun.events(lines, "model_question");
        assertEquals(1, questions.size(), "the second end of the fix goes on to the report");
        JSONObject parameters = questions.get(0).getJSONObject("task_parameters");
        assertEquals("mutation-test", parameters.getString("sub_task"));
        String survivors = parameters.getString("mutation_error_message");
        assertTrue(survivors.contains("if (score >= 90) { // changed conditional boundary → SURVIVED"), survivors);
        assertTrue(survivors.contains("return \"B\"; // replaced return value with \"\" for demo/Grader::grade → NO_COVERAGE"), survivors);

        JSONObject coverage = HostRun.events(lines, "webview").stream().map(line -> line.getJSONObject("message"))
            .filter(message -> "addResponse".equals(message.getString("type"))).findFirst().orElseThrow()
            .getJSONArray("output").getJSONObject(0).getJSONObject("arguments").getJSONObject("report")
            .getJSONObject("testExecutionCoverage");
        assertEquals(List.of(5, 7, 6, 11), List.of(coverage.getIntValue("coveredLines"), coverage.getIntValue("totalLines"),
            coverage.getIntValue("killedMutantNum"), coverage.getIntValue("totalMutantNum")));
        assertArrayEquals(pom, Files.readAllBytes(project.resolve("pom.xml")));
    }

    private static JSONObject first(List<JSONObject> lines, String event) {
        return lines.stream().filter(line -> event.equals(line.getString("event"))).findFirst()
            .orElseThrow(() -> new AssertionError(event + " missing in " + lines));
    }
}
