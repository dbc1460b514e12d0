package com.huawei.utcore.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Through the host: BuildUtil.getErrorMsg, a test file's errors after its local fix. */
class BuildUtilTest {
    private static final String METHOD = " src/main/java/demo/Grader.java grade";

    @TempDir
    Path dir;

    private List<String> errors(String... script) throws Exception {
        return HostRun.events(HostRun.run(HostRun.copyProject("grader", dir), script), "build_errors").stream()
            .map(line -> line.getString("errors")).collect(Collectors.toList());
    }

    @Test
    void aBrokenTestGivesItsErrorsInTheLocallyFixedText() throws Exception {
        String errors = errors("build_errors broken/demo/GraderBrokenTest.java" + METHOD, "quit").get(0);
        assertTrue(errors.startsWith("21//assertEquals(1, new Grader().rank(90)); // cannot find symbol"), errors);
    }
}
