/*
 * Drives the host with scripted commands on a temporary copy of the calc project and checks the
 * JSON events it emits around the end of a turn. The turn covers the rules file and its round trip
 * through the webview into a question, the compile statistics of an accepted partial diff,
 * reloading and rolling back a test file changed on disk, and the response-done and reject paths.
 * Each test first builds its project with the project helper, which also writes the script's input
 * files into the temp directory. It then runs a command list that ends with quit and picks events
 * by name.
 */
package com.huawei.utcore.java.agent.util;

import static host.HostRun.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.constant.Constant;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Through the host: the rules file, an accepted diff, a disk change and rollback, the end of a turn. */
class FinishTurnTest {
    /**
     * The %s slot sits inside add's argument list. Formatting with "" gives add(1, 2), and
     * formatting with ", 0" gives add(1, 2, 0), one argument more than the two ints the calls pass
     * elsewhere. The "// one plus two" line is what response_done turns into Javadoc.
     */
    private static final String TEST = "package demo;\n\nimport static org.junit.jupiter.api.Assertions.assertEquals;\n\n"
        + "import org.junit.jupiter.api.Test;\n\npublic class CalculatorTest {\n    // one plus two\n    @Test\n"
        + "    public void testAdd() {\n        assertEquals(3, new Calculator().add(1, 2%s));\n    }\n}\n";

    private static final String OK = String.format(TEST, "");

    private static final String BROKEN = String.format(TEST, ", 0");

    private static final String TEST_FILE = "src/test/java/demo/CalculatorTest.java";

    private static final String SOURCE = "src/main/java/demo/Calculator.java";

    @TempDir
    Path dir;

    /** The calc project with the test file (null: none) and files beside it. */
    private Path project(String test, String... namesAndTexts) throws Exception {
        // A fresh copy is made on each call. The test file is then deleted or overwritten, so the
        // project holds either no test or exactly the given text.
        Path project = HostRun.copyProject("calc", dir);
        if (test == null) {
            Files.delete(project.resolve(TEST_FILE));
        } else {
            Files.writeString(project.resolve(TEST_FILE), test);
        }
        // Names and texts alternate in the array. The files go into dir, beside the project rather
        // than inside it, where commands such as "webview update.json" name them bare. An odd
        // count makes the read at i + 1 run past the end.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.writeString(dir.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        return project;
    }

    @Test
    void rulesFileIsCreatedEditedInTheWebviewAndFeedsTheNextQuestion() throws Exception {
        // There are three tagged sections. The question later carries the text inside each tag
        // without the surrounding newlines, as asserted below.
        String rules = "<gen_plan>\nOne case per branch.\n</gen_plan>\n<gen_code>\nUse assertEquals.\n</gen_code>\n"
            + "<fix_code>\nKeep test names.\n</fix_code>";
        // The project starts with no test. update.json stores the rules, get.json reads them back,
        // and question.json asks a free-text question about divide.
        Path project = project(null, "update.json", JSON.toJSONString(Map.of("type", "updateDTAgentRulesConfig",
            "value", rules)), "get.json", "{\"type\":\"getDTAgentRulesConfig\"}", "question.json",
            "{\"type\":\"addFreeTextQuestion\",\"dtMessage\":{\"filePath\":\"" + SOURCE + "\",\"methodName\":\"divide\","
                + "\"paramTypes\":\"int, int\",\"testFramework\":\"JUnit5\",\"mockFramework\":\"Mockito\"},"
                + "\"contexts\":{\"type\":\"file\",\"file_path\":\"" + SOURCE + "\"}}");
        List<JSONObject> lines = HostRun.run(project, "rules_file", "webview update.json", "webview get.json",
            "webview question.json", "quit");
        // The rules_file command runs before any update, so the first rules_file event holds
        // Constant.RULES_CONTENT.
        assertEquals(Constant.RULES_CONTENT, events(lines, "rules_file").get(0).getString("content"));
        // The first webview event answers get.json and returns the updated rules unchanged.
        assertEquals(rules, events(lines, "webview").get(0).getJSONObject("message").getString("value"));
        JSONObject parameters = events(lines, "model_question").get(0).getJSONObject("task_parameters");
        // Each tag feeds its own parameter: gen_plan feeds user_gen_plan_rules, gen_code feeds
        // user_gen_code_rules, and fix_code feeds user_fix_code_rules.
        assertEquals(List.of("One case per branch.", "Use assertEquals.", "Keep test names."), List.of(
            parameters.getString("user_gen_plan_rules"), parameters.getString("user_gen_code_rules"),
            parameters.getString("user_fix_code_rules")));
    }

    @Test
    void anAcceptedPartialDiffSendsTheCompileStatisticsOfTheWholeFile() throws Exception {
        // The SEARCH text "add(1, 2));" matches OK once, and the REPLACE turns it into add(1, 2,
        // 0)).
        Path project = project(OK, "diff.json", JSON.toJSONString(Map.of("type", "replace_in_file", "requestId", "d1",
            "arguments", Map.of("path", TEST_FILE, "diff", "<<<<<<< SEARCH\nadd(1, 2));\n=======\nadd(1, 2, 0));\n"
                + ">>>>>>> REPLACE"))));
        JSONObject accept = events(HostRun.run(project, "accept_diff diff.json", "quit"), "diff_accept").get(0);
        JSONObject extra = accept.getJSONObject("extra");
        // Only one line changes, yet the counts (1 error, 1 case) are taken over the whole file
        // after the replacement. The requestId d1 is echoed back unchanged.
        assertEquals(List.of("d1", 1, 1), List.of(accept.getString("requestId"), extra.getIntValue("compileErrorCount"),
            extra.getIntValue("compileErrorCaseCount")));
    }

    @Test
    void aTestFileChangedOnDiskIsReloadedAndRolledBackToTheAcceptedVersion() throws Exception {
        // accept.json records OK as the accepted test for add. broken.txt holds the text later
        // synced over the test file on disk.
        Path project = project(null, "broken.txt", BROKEN, "accept.json", JSON.toJSONString(Map.of("type", "accept",
            "dtMessage", Map.of("filePath", SOURCE, "methodName", "add", "paramTypes", "int, int",
                "writeToFileContent", OK))));
        // The order matters: accept, wait, overwrite the test on disk with BROKEN, show it, roll
        // back for SOURCE, then show again. Only "file" events are kept, one per show.
        List<JSONObject> files = events(HostRun.run(project, "webview accept.json", "wait",
            "sync " + TEST_FILE + " broken.txt", "show " + TEST_FILE, "rollback " + SOURCE, "show " + TEST_FILE,
            "quit"), "file");
        // After the disk change, both the document and the PSI hold BROKEN, so the change was
        // reloaded.
        assertEquals(List.of(BROKEN, BROKEN), List.of(files.get(0).getString("document"), files.get(0).getString("psi")));
        // After the rollback, the disk and the PSI hold OK again, the accepted version.
        assertEquals(List.of(OK, OK), List.of(files.get(1).getString("disk"), files.get(1).getString("psi")));
    }

    @Test
    void responseDoneFormatsJavadocSendsTheFinalDotAndAsksThePlanOfTheNextMethod() throws Exception {
        // The command names request r1, the source file, the finished method add(int,int) and the
        // next method divide(int,int).
        List<JSONObject> lines = HostRun.run(project(OK), "response_done r1 " + SOURCE + " add(int,int) divide(int,int)",
            "wait", "show " + TEST_FILE, "quit");
        // The "// one plus two" line comment above testAdd must come back as a Javadoc block at
        // the method's four-space indent.
        assertTrue(events(lines, "file").get(0).getString("disk").contains("    /**\n     * one plus two\n     */\n"));
        assertEquals("r1", events(lines, "metric").get(0).getString("requestId"));
        JSONObject accept = events(lines, "final_accept").get(0);
        assertEquals("r1", accept.getString("requestId"));
        assertEquals(1, accept.getJSONObject("params").getJSONObject("utGenerate").getIntValue("utAcceptedCasesCount"));
        // Exactly one session is created, and the plan is asked for divide, the method after add
        // in the command.
        assertEquals(1, events(lines, "session_created").size());
        assertEquals("divide", events(lines, "ask_plan").get(0).getString("method"));
    }

    @Test
    void rejectingTheLastMethodEndsTheRunWithoutAPlanRequest() throws Exception {
        List<JSONObject> lines = HostRun.run(project(OK), "reject " + SOURCE + " add(int,int)", "wait", "quit");
        // The webview message reports status 1 for the rejection.
        assertEquals(1, events(lines, "webview").get(0).getJSONObject("message").getJSONObject("value")
            .getIntValue("status"));
        // With add the only method named, the run ends: one done, one final_accept and one
        // session, but no ask_plan.
        assertEquals(List.of(1, 1, 1, 0), List.of(events(lines, "done").size(), events(lines, "final_accept").size(),
            events(lines, "session_created").size(), events(lines, "ask_plan").size()));
    }
}
