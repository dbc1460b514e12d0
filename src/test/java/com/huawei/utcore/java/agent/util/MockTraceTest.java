/*
 * Runs the host on a temporary cart project with the mock-trace files: it serves records.json from
 * the parameter server, asks a question, stops the server and asks the same question again. The
 * settings and collected-data system properties are set inside the test and cleared after each
 * test. The check is on the gts_mock_trace of the two questions.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** The V1 question carries the mock trace built from the served and the local recorded parameters. */
class MockTraceTest {
    /**
     * MockTraceRulesTest sets the same two properties. Clearing them keeps one test's files from
     * reaching another in the same JVM.
     */
    @AfterEach
    void clear() {
        System.clearProperty("gts.settings.file");
        System.clearProperty("gts.collect.data.file");
    }

    @Test
    void questionCarriesTraceOfServedRecordsAndGoesWithoutServer(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("cart", dir);
        HostRun.copy("mock-trace", dir);
        System.setProperty("gts.settings.file", dir.resolve("settings.properties").toString());
        System.setProperty("gts.collect.data.file", dir.resolve("local.json").toString());
        // The second question comes after "param_server stop", so it is asked with no server
        // answering.
        List<JSONObject> lines = HostRun.run(project, "param_server records.json", "webview question.json",
            "param_server stop", "webview question.json", "quit");
        List<String> traces = HostRun.events(lines, "model_question").stream()
            .map(line -> line.getJSONObject("task_parameters").getString("gts_mock_trace")).collect(Collectors.toList());
        // The first trace lists the getPrice callee, the parameters of the source method total
        // (10) and two return values (180 and 0). The second, without a server, is an empty
        // string.
        assertEquals(List.of("[代码片段`item.getPrice`的入参返回值分别如下：\n入参为：\nparameters: []\n返回值为：\n"
            + "responses: {\"type\":\"int\",\"value\":\"100\"}\n, 源方法`total`的入参值如下：\n[{\"type\":\"int\",\"value\":\"10\"}]\n, "
            + "源方法`total`的返回值如下：\n{\"type\":\"int\",\"value\":\"180\"}\n, 源方法`total`的返回值如下：\n"
            + "{\"type\":\"int\",\"value\":\"0\"}\n]", ""), traces);
    }
}
