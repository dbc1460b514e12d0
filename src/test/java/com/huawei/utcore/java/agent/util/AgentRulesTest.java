/*
 * Checks three ConfigUtil and rollback rules. It covers how mock rules are read from the project's
 * rule file, when the cached DT-Agent config still counts, and that Workflow.finalRollback keeps
 * an on-disk test file compiling better than the recorded repair result.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.LocalFileSystem;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The mock rules, the config cache check and the final rollback. */
class AgentRulesTest {
    @TempDir
    Path dir;

    @Test
    void mockRulesAreSplitOnSemicolons() throws Exception {
        Project project = new ProjectImpl(dir);
        // An empty temp project has no rule file, which gives an empty list.
        assertTrue(ConfigUtil.getUserMockRulesByConfig(project).isEmpty());
        Files.createDirectories(dir.resolve(Constant.MOCK_RULE_PATH).getParent());
        // The trailing semicolon yields no empty entry: two names come back.
        Files.writeString(dir.resolve(Constant.MOCK_RULE_PATH), "demo.Clock;demo.Random;");
        assertEquals(List.of("demo.Clock", "demo.Random"), ConfigUtil.getUserMockRulesByConfig(project));
    }

    @Test
    void configCacheHoldsOnlyForTheDtAgentEntryOfThisVersion() {
        // Template filled with the quick-entry flag and version. An entry for another agentId sits
        // before the DT-Agent one, so the check must look past the first element.
        String entry = "[{\"agentId\":\"Other\"},{\"agentId\":\"DT-Agent\",\"DTMethodQuickEntry\":\"%s\","
            + "\"DTMethodQuickEntryVersion\":\"%s\"}]";
        String version = PluginInfoUtils.getPluginVersion();
        // Only flag "true" with exactly this plugin version holds. A different version, flag
        // "false", no DT-Agent entry or the JSON literal null all fail.
        assertTrue(ConfigUtil.checkDTAgentConfigCache(String.format(entry, "true", version)));
        assertFalse(ConfigUtil.checkDTAgentConfigCache(String.format(entry, "true", version + ".1")));
        assertFalse(ConfigUtil.checkDTAgentConfigCache(String.format(entry, "false", version)));
        assertFalse(ConfigUtil.checkDTAgentConfigCache("[{\"agentId\":\"Other\"}]"));
        assertFalse(ConfigUtil.checkDTAgentConfigCache("null"));
    }

    @Test
    void finalRollbackKeepsATestFileThatCompilesBetterThanTheKeptVersion() throws Exception {
        Path folder = HostRun.copyProject("calc", dir);
        Project project = new ProjectImpl(folder);
        Path test = folder.resolve("src/test/java/demo/CalculatorTest.java");
        Files.createDirectories(test.getParent());
        // add(1) passes one argument where the fixed file passes two, giving exactly one compile
        // error.
        String broken = "package demo;\n\nclass CalculatorTest {\n    int t() {\n        return new Calculator().add(1);\n    }\n}\n";
        Files.writeString(test, broken);
        CompileResult result = CompileResult.collectCompileResult(
            LocalFileSystem.getInstance().refreshAndFindFileByPath(test.toString()), project, broken);
        assertEquals(1, result.getCompileErrorCount());
        // Records the broken text and its one-error result as the kept repair result before the
        // file is improved.
        RollbackUtil.updateRepairResult(broken, result, project);
        String fixed = broken.replace("add(1)", "add(1, 2)");
        Files.writeString(test, fixed);
        JSONObject message = new JSONObject();
        // The message names the source class, not the test file; finalRollback finds the test from
        // it.
        message.put("filePath", folder.resolve("src/main/java/demo/Calculator.java").toString());
        Workflow.finalRollback(message, project);
        // The fixed text survives on disk instead of being replaced by the recorded broken one.
        assertEquals(fixed, Files.readString(test));
    }
}
