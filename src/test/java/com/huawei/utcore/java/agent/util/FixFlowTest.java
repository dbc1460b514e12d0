/*
 * Starts a fix of CalculatorTest for Calculator.add on a temporary calc project, then feeds the
 * scripted model replies one by one from the fix-flow files. Every emitted line that carries
 * task_parameters counts as one question to the model, whatever its event name. The test checks
 * the error text, the code and the scene that the questions report at chosen indexes, and the test
 * file left on disk.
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

/** The user asks to fix a test that does not compile; the model's replies come from the script. */
class FixFlowTest {
    @Test
    void aBrokenTestIsFixedThroughTheModelsToolCalls(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("calc", dir);
        HostRun.copy("fix-flow", dir);
        // The waits give the host time for compiling and running the test. r2.xml is replied
        // twice, and every question's parameters are kept in emission order.
        List<JSONObject> questions = HostRun.run(project,
            "fix src/test/java/demo/CalculatorTest.java src/main/java/demo/Calculator.java add", "wait 300",
            "reply bad.xml", "reply r1.xml", "reply r2.xml",
            "reply r3.xml", "reply r2.xml", "reply r5.xml",
            "wait 300", "quit").stream()
            .filter(line -> line.containsKey("task_parameters"))
            .map(line -> line.getJSONObject("task_parameters"))
            .collect(Collectors.toList());
        assertEquals(8, questions.size());

        // the first question carries javac's error; the post-processors have documented the test method
        JSONObject first = questions.get(0);
        assertTrue(first.getString("error_msg").matches("(?s).*CalculatorTest.java:14: error: cannot find symbol.*"));
        // test_code numbers each line, as in "14: ". This is the form the model gets.
        assertTrue(first.getString("test_code").contains("14:         assertEquals(4, calc.plus(1, 2));"));
        assertTrue(first.getString("test_code").contains("Test for {@link Calculator#add}"));
        // bad.xml lacks the path label, so the next question reports invalid_tool_label and names
        // path as missing.
        assertEquals("invalid_tool_label", questions.get(1).getString("response_error_scene"));
        assertEquals("path", questions.get(1).getString("missing_label_names"));

        assertEquals("fix_test_code_with_no_compilation_error", questions.get(2).getString("tool_result_scene"));
        assertTrue(questions.get(2).getString("test_code").contains("14:         assertEquals(4, calc.add(1, 2));"));
        assertEquals("execute_error", questions.get(3).getString("tool_result_scene"));
        assertTrue(questions.get(3).getString("error_msg").contains("expected: <4> but was: <3>"));

        assertEquals("execute_success", questions.get(5).getString("tool_result_scene"));
        assertEquals("fix_test_code_fix_end", questions.get(6).getString("tool_result_scene"));
        assertEquals("attempt_completion", questions.get(7).getString("tool_result_scene"));
        // The fix ends with the expectation corrected to 3 in the file on disk.
        assertTrue(Files.readString(project.resolve("src/test/java/demo/CalculatorTest.java"))
            .contains("assertEquals(3, calc.add(1, 2));"));
    }
}
