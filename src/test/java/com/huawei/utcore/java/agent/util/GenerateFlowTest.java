/*
 * Generates a test for Cart.total on a temporary shop project, feeding the model replies named in
 * REPLIES in order. It collects the task parameters of every model_question and agent_stop line.
 * Question 0 is the opening question, and question i + 1 shows the host's answer to reply i. The
 * checks cover the source and framework details, the tool results, the error scenes, the stop flag
 * and the test file written at the end.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

class GenerateFlowTest {
    /**
     * The order fixes the index checks below. wrongpath is reply 5 and gives question 6, notag
     * gives question 7, outside gives question 9, and done gives the stop at question 10.
     */
    private static final String[] REPLIES = {"list", "read", "search", "plan", "write1", "wrongpath", "notag",
        "write2", "outside", "done"};

    @TempDir
    Path dir;

    @Test
    void generationRunsTheModelsToolsThroughTheHost() throws Exception {
        Path project = HostRun.copyProject("shop", dir);
        // The script holds one generate command, one reply per name and a final quit, hence two
        // slots more than REPLIES.
        String[] script = new String[REPLIES.length + 2];
        script[0] = "generate src/main/java/shop/Cart.java total";
        HostRun.copy("generate-flow", dir);
        for (int i = 0; i < REPLIES.length; i++) {
            script[i + 1] = "reply " + REPLIES[i] + ".xml";
        }
        script[script.length - 1] = "quit";
        // agent_stop lines are kept alongside model_question, so the final stop counts. That makes
        // the total the opening question plus one per reply.
        List<JSONObject> asked = HostRun.run(project, script).stream()
            .filter(line -> line.getString("event").matches("model_question|agent_stop"))
            .map(line -> line.getJSONObject("task_parameters")).collect(Collectors.toList());
        assertEquals(REPLIES.length + 1, asked.size());
        JSONObject first = asked.get(0);
        Path testFile = project.resolve("src/test/java/shop/CartTest.java");
        assertTrue(first.getString("source_method_code").contains("public int total()"));
        assertEquals("src/main/java/shop/Cart.java", first.getString("relative_source_file_path"));
        // test_file_path is the canonical absolute path, while the source path stays relative to
        // the project.
        assertEquals(testFile.toFile().getCanonicalPath(), first.getString("test_file_path"));
        assertEquals("JUnit5", first.getString("test_framework"));
        // The list reply yields file results naming Cart.java. The read reply yields the file body
        // containing prices.add(price).
        assertTrue(asked.get(1).getString("file_results").contains("shop/Cart.java"));
        assertTrue(asked.get(2).getString("file_results").contains("prices.add(price);"));
        assertEquals("search_in_files_success", asked.get(3).getString("tool_result_scene"));
        assertTrue(asked.get(4).toJSONString().contains("total adds every price"));
        assertEquals("write_test_code_path_is_invalid", asked.get(6).getString("response_error_scene"));
        assertEquals("content", asked.get(7).getString("missing_label_names"));
        assertEquals("read_file_not_exist", asked.get(9).getString("tool_result_scene"));
        assertTrue(asked.get(10).getBooleanValue("should_stop"));
        String written = Files.readString(testFile);
        // Both write replies' test methods must end up in the file. The file content is the
        // failure message.
        assertTrue(written.contains("totalOfEmptyCartIsZero") && written.contains("totalAddsEveryPrice"), written);
    }
}
