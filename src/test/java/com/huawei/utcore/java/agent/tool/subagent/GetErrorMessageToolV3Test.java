/*
 * Runs host scripts over a copy of the "grader" sample, where each get_error_message command makes
 * the sub-agent's tool send one model question. The helper collects the "type" field of each
 * model_question event in order. The tests cover a compile error, a failing run, a passing run, a
 * missing file and a file that cannot be run.
 */
package com.huawei.utcore.java.agent.tool.subagent;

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

/** Through the host: the sub-agent's GetErrorMessage tool answers through codeAgentSendModelRequestAsync. */
class GetErrorMessageToolV3Test {
    @TempDir
    Path dir;

    /** The answers the model got, in order. */
    private List<String> answers(String... script) throws Exception {
        // The folder is copied per call, so each script starts from an unmodified sample.
        return HostRun.events(HostRun.run(HostRun.copyProject("grader", dir), script), "model_question").stream()
            .map(line -> line.getString("type")).collect(Collectors.toList());
    }

    @Test
    void answersCompileErrorsThenTheFailureThenThePass() throws Exception {
        // The broken file is answered from its compile errors. The two run files each need a wait
        // before their run result comes back. Three commands give three answers in order.
        List<String> answers = answers("get_error_message broken/demo/GraderBrokenTest.java",
            "get_error_message src/test/java/demo/GraderTest.java", "wait 300",
            "get_error_message src/test/java/demo/GraderPassTest.java", "wait 300", "quit");
        assertEquals(3, answers.size(), String.valueOf(answers));
        // The compile answer quotes each error as the line number, the source line and the message
        // after "//".
        assertTrue(answers.get(0).startsWith("当前存在如下的编译错误：\n<error_msg>\n"
            + "15//        assertEquals(1, new Grader().rank(90));//cannot find symbol"), answers.get(0));
        // The failing answer names the test, its state and the expected and actual values.
        assertTrue(answers.get(1).contains("Test gradeLow FAILED_INDEX: expected: <C> but was: <B>\nExpected: C\n"
            + "Actual: B\n"), answers.get(1));
        assertEquals("当前的测试用例经过验证均已运行通过, 请结束修复环节", answers.get(2));
    }

    @Test
    void aMissingTestFileIsAnswered() throws Exception {
        // A path that does not exist is answered at once, so no wait is needed.
        assertEquals(List.of("Error: testFilePath error"),
            answers("get_error_message src/test/java/demo/MissingTest.java", "quit"));
    }

    @Test
    void aRunThatCannotBeConfiguredIsAnswered() throws Exception {
        // Lone.java sits outside the project's source roots and has no tests, so the run cannot be
        // set up.
        Path lone = Files.writeString(dir.resolve("Lone.java"), "public class Lone {\n}\n");
        List<String> answers = answers("get_error_message " + lone, "wait 300", "quit");
        assertEquals(1, answers.size(), String.valueOf(answers));
        assertTrue(answers.get(0).startsWith("The test case cannot be executed"), answers.get(0));
    }
}
