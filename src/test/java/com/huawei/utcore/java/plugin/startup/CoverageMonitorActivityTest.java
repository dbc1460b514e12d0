package com.huawei.utcore.java.plugin.startup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/** Opening a project runs the startup activity that plugin.xml registers. */
class CoverageMonitorActivityTest {
    @TempDir
    Path dir;

    @Test
    void openingAProjectRunsTheCoverageMonitor() throws Exception {
        List<JSONObject> lines = HostRun.run(HostRun.copyProject("calc", dir), "quit");
        assertTrue(lines.stream().anyMatch(line -> "startup_activity_run".equals(line.getString("event"))
            && CoverageMonitorActivity.class.getName().equals(line.getString("class"))));
    }
}
