/*
 * Copies the calc and mut projects inside the modules project and runs a mutation request with
 * review for Grader.grade. It then asks for the report twice, waiting after each command. From the
 * emitted events it checks that the questions carry the mutation survivors and then the review
 * targets. It also checks the coverage numbers in the first addResponse webview message.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mutation and review enabled, the tests pass: PIT runs through the real mvn in the method's module, the model is asked
 * about survivors, then to review the tests, then the report follows. */
class MutationFlowTest {
    @Test
    void pitRunsInTheMethodsModuleTheQuestionCarriesTheSurvivorsThenTheReportFollows(@TempDir Path dir) throws Exception {
        // calc and mut are copied inside the modules project, so they sit as its child folders,
        // with mut copied second.
        Path project = HostRun.copyProject("modules", dir);
        HostRun.copyProject("calc", project);
        HostRun.copyProject("mut", project);
        // the method's module, mut, is not the first of the project's Maven projects
        List<JSONObject> lines = HostRun.run(project,
            "mutation mut/src/main/java/demo/Grader.java grade mut/src/test/java/demo/GraderTest.java review", "wait 600",
            "report mut/src/main/java/demo/Grader.java grade(int)", "wait 600",
            "report mut/src/main/java/demo/Grader.java grade(int)", "wait 600", "quit");
        List<JSONObject> questions = HostRun.events(lines, "model_question");
        assertEquals(2, questions.size(), "the third end of the fix goes on to the report");
        JSONObject parameters = questions.get(0).getJSONObject("task_parameters");
        assertEquals("mutation-test", parameters.getString("sub_task"));
        assertTrue(parameters.getString("mutation_error_message").contains("SURVIVED"), parameters.toString());
        String targets = questions.get(1).getJSONObject("task_parameters").getString("test_targets");
        // A closing code fence, a blank line, then the next "- type: param" entry is expected in
        // the review targets.
        assertTrue(targets.contains("\n```\n\n- type: param"), "each definition block ends with a blank line: " + targets);

        // The coverage comes from the first webview message of type addResponse, under
        // output[0].arguments.report.testExecutionCoverage. orElseThrow fails the test if no such
        // message exists.
        JSONObject coverage = HostRun.events(lines, "webview").stream().map(line -> line.getJSONObject("message"))
            .filter(message -> "addResponse".equals(message.getString("type"))).findFirst().orElseThrow()
            .getJSONArray("output").getJSONObject(0).getJSONObject("arguments").getJSONObject("report")
            .getJSONObject("testExecutionCoverage");
        // 5 of 7 lines are covered and 6 of 11 mutants are killed.
        assertEquals(List.of(5, 7, 6, 11), List.of(coverage.getIntValue("coveredLines"), coverage.getIntValue("totalLines"),
            coverage.getIntValue("killedMutantNum"), coverage.getIntValue("totalMutantNum")));
    }
}
