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

/** Issue 12: mutation enabled, the tests pass; PIT runs through the real mvn and the model is asked about survivors. */
class MutationJob12Test {
    @Test
    void pitRunsAndTheQuestionCarriesTheReport(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("mut", dir);
        byte[] pom = Files.readAllBytes(project.resolve("pom.xml"));
        List<JSONObject> lines = HostRun.run(project,
            "mutation src/main/java/demo/Grader.java grade src/test/java/demo/GraderTest.java", "wait 600", "quit");

        String imported = first(lines, "maven_imported").getJSONObject("poms").getString(project.resolve("pom.xml").toString());
        assertTrue(imported.contains("<artifactId>pitest-maven</artifactId>"), imported);
        assertTrue(imported.contains("<param>demo.GraderTest</param>"), imported);
        assertTrue(Files.isRegularFile(project.resolve("target/pit-reports/demo/Grader.java.html")));

        JSONObject parameters = first(lines, "model_question").getJSONObject("task_parameters");
        assertEquals("mutation-test", parameters.getString("sub_task"));
        assertEquals(6, parameters.getIntValue("killed_mutant_num"));
        assertEquals(11, parameters.getIntValue("total_mutant_num"));
        String survivors = parameters.getString("mutation_error_message");
        assertTrue(survivors.contains("if (score >= 90) { // changed conditional boundary → SURVIVED"), survivors);
        assertTrue(survivors.contains("return \"B\"; // replaced return value with \"\" for demo/Grader::grade → NO_COVERAGE"), survivors);

        assertArrayEquals(pom, Files.readAllBytes(project.resolve("pom.xml")));
    }

    private static JSONObject first(List<JSONObject> lines, String event) {
        return lines.stream().filter(line -> event.equals(line.getString("event"))).findFirst()
            .orElseThrow(() -> new AssertionError(event + " missing in " + lines));
    }
}
