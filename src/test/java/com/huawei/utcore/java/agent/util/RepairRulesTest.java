/*
 * Opens one cart project for all tests and wires WorkFlowContext's send-message and
 * create-listener callbacks to append to the static SENT and LABELS lists. It then initializes the
 * persistent state for Cart.java. The tests call the V1 repair helpers directly: task parameters
 * from a webview message, ordered replace blocks, fix rounds through Workflow.compileByModel, and
 * error-count rollback through RollbackUtil. The project, the test file and both lists are shared
 * by all tests.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import host.HostRun;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the V1 repair rests on (prompt variables, replace blocks, fix rounds, rollback). */
class RepairRulesTest {
    /**
     * %s becomes the one statement inside t. Only that statement changes between versions.
     */
    private static final String TEST_CLASS = "package shop;\n\npublic class CartTest {\n    void t() {\n        %s\n    }\n}\n";

    @TempDir
    static Path dir;

    private static Project project;

    private static String source;

    private static Path testFile;

    private static final List<String> SENT = new ArrayList<>();

    private static final List<String> LABELS = new ArrayList<>();

    @BeforeAll
    static void open() throws Exception {
        Path folder = HostRun.copyProject("cart", dir);
        project = new ProjectImpl(folder);
        source = folder.resolve("src/main/java/shop/Cart.java").toString();
        testFile = folder.resolve("src/test/java/shop/CartTest.java");
        Files.createDirectories(testFile.getParent());
        WorkFlowContext context = WorkFlowContext.getInstance(project);
        // Messages are appended in order, so the last entry is the latest one sent.
        context.setSendMessage((p, message) -> SENT.add(message));
        // Each label is recorded with the message's times value appended, e.g.
        // "MODEL_FIX_GET_COMPILE_MESSAGE" with times 1 becomes "MODEL_FIX_GET_COMPILE_MESSAGE1".
        context.setCreateListener((p, file, param, label) -> LABELS.add(label + param.getIntValue("times")));
        DTAgentPersistentState.initAll(project, source);
    }

    @Test
    void v1ParametersDescribeThePickedMethod() {
        JSONObject message = JSON.parseObject("{\"dtMessage\":{\"methodName\":\"add\",\"paramTypes\":\"Item\","
            + "\"testFramework\":\"JUnit4\",\"mockFramework\":\"PowerMock\"}}");
        // filePath is added after parsing, as the absolute temp path of Cart.java.
        message.getJSONObject("dtMessage").put("filePath", source);
        Map<String, Object> valueMap = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        AgentPreProcessUtil.setValueMap(valueMap, message, project);
        // setValueMap runs first because setTaskParameters reads the value map it filled.
        AgentPreProcessUtil.setTaskParameters(parameters, valueMap, project);
        assertEquals("add", parameters.get("source_method_name"));
        assertEquals("Item", parameters.get("parameter_types"));
        // The test class name is the source class name plus Test.
        assertEquals("CartTest", parameters.get("test_class_name"));
        assertTrue(String.valueOf(parameters.get("code")).contains("items.add(item)"), parameters.toString());
        assertEquals(source, parameters.get("file_path"));
        assertEquals("PowerMock", parameters.get("mock_framework"));
        // The JUnit4 framework with PowerMock gives the scene JUNIT4_POWERMOCK.
        assertEquals("JUNIT4_POWERMOCK", parameters.get("ut_scene"));
    }

    @Test
    void replaceBlocksApplyInOrderAndRejectAMissingSearch() {
        String changes = "{\"changes\":[{\"search\":\"a\",\"replace\":\"b\"},{\"search\":\"bc\",\"replace\":\"x\"}]}";
        // Each block replaces only the first match and works on the previous block's output: "ac
        // a" becomes "bc a" after a→b, then "x a" after bc→x.
        assertEquals("x a", ReplaceBlockUtil.getChangeContent(changes, "ac a"));
        // "zz" does not occur in "ac", so the call throws instead of returning the text unchanged.
        assertThrows(IllegalArgumentException.class,
            () -> ReplaceBlockUtil.getChangeContent("{\"changes\":[{\"search\":\"zz\",\"replace\":\"y\"}]}", "ac"));
    }

    @Test
    void aFixRoundIsAppliedBelowTheLimitAndEndsTheRepairAtIt() throws Exception {
        String broken = String.format(TEST_CLASS, "new Cart().nope();");
        write(broken);
        String reply = "<fix_dt>{\"changes\":[{\"search\":\"nope()\",\"replace\":\"total(0)\"}]}</fix_dt><fix_time>%d</fix_time>";
        // With fix_time 2, the file stays as written, no label is recorded and the last message
        // has status 2, ending the repair.
        Workflow.compileByModel(project, String.format(reply, 2));
        assertEquals(broken, Files.readString(testFile));
        assertTrue(LABELS.isEmpty() && SENT.get(SENT.size() - 1).contains("\"status\":2"), SENT.toString());
        // With fix_time 1, the change is applied and compiled, one label with times 1 is recorded
        // and status 1 is sent.
        Workflow.compileByModel(project, String.format(reply, 1));
        assertEquals(String.format(TEST_CLASS, "new Cart().total(0);"), Files.readString(testFile));
        assertEquals(List.of("MODEL_FIX_GET_COMPILE_MESSAGE1"), LABELS);
        assertTrue(SENT.get(SENT.size() - 1).contains("\"status\":1"), SENT.toString());
    }

    @Test
    void aStepWithMoreErrorsIsRolledBack() throws Exception {
        String better = String.format(TEST_CLASS, "new Cart().nope();");
        // The test file is written and its compile result collected, with the text to grade.
        CompileResult first = CompileResult.collectCompileResult(write(better), project, better);
        // This records the version with one error as the best repair result so far.
        RollbackUtil.updateRepairResult(better, first, project);
        String worse = String.format(TEST_CLASS, "new Cart().nope(); new Cart().none();");
        CompileResult second = CompileResult.collectCompileResult(write(worse), project, worse);
        // The two unknown methods give two compile errors.
        assertEquals(2, second.getCompileErrorCount());
        // The new result has more errors than the recorded one, so the rollback returns the
        // recorded result with 1 error and puts the better text back on disk.
        assertEquals(1, RollbackUtil.rollbackRepairResult(worse, second, project).getCompileErrorCount());
        assertEquals(better, Files.readString(testFile));
    }

    private static VirtualFile write(String content) throws Exception {
        Files.writeString(testFile, content);
        // refreshAndFindFileByPath makes the virtual file system see the newly written file. The
        // synchronous, non-recursive refresh then reloads its content.
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(testFile.toString());
        file.refresh(false, false);
        return file;
    }
}
