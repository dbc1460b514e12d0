package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mutation enabled, the tests pass: PIT runs through the real mvn, the model is asked about survivors, then the report
 * follows. */
class MutationFlowTest {
    @Test
    void pitRunsTheQuestionCarriesTheSurvivorsThenTheReportFollows(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("mut", dir);
        List<JSONObject> lines = HostRun.run(project,
            "mutation src/main/java/demo/Grader.java grade src/test/java/demo/GraderTest.java", "wait 600",
            "report src/main/java/demo/Grader.java grade(int)", "wait 600", "quit");
        List<JSONObject> questions = HostRun.events(lines, "model_question");
        assertEquals(1, questions.size(), "the second end of the fix goes on to the report");
        JSONObject parameters = questions.get(0).getJSONObject("task_parameters");
        assertEquals("mutation-test", parameters.getString("sub_task"));
        assertTrue(parameters.getString("mutation_error_message").contains("SURVIVED"), parameters.toString());

        JSONObject coverage = HostRun.events(lines, "webview").stream().map(line -> line.getJSONObject("message"))
            .filter(message -> "addResponse".equals(message.getString("type"))).findFirst().orElseThrow()
            .getJSONArray("output").getJSONObject(0).getJSONObject("arguments").getJSONObject("report")
            .getJSONObject("testExecutionCoverage");
        assertEquals(List.of(5, 7, 6, 11), List.of(coverage.getIntValue("coveredLines"), coverage.getIntValue("totalLines"),
            coverage.getIntValue("killedMutantNum"), coverage.getIntValue("totalMutantNum")));
    }

    @Test
    void pitRunsInTheMethodsModule(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("modules", dir);
        HostRun.copyProject("calc", project);
        HostRun.copyProject("mut", project);
        // the method's module, mut, is not the first of the project's Maven projects
        List<JSONObject> questions = HostRun.events(HostRun.run(project, "mutation mut/src/main/java/demo/Grader.java "
            + "grade mut/src/test/java/demo/GraderTest.java", "wait 600", "quit"), "model_question");
        assertEquals(1, questions.size());
        String survivors = questions.get(0).getJSONObject("task_parameters").getString("mutation_error_message");
        assertTrue(survivors.contains("SURVIVED"), survivors);
    }
}
