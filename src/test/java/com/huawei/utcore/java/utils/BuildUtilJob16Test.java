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

/** Issue 16 through the host: BuildUtil.getErrorMsg, a test file's errors after its local fix. */
class BuildUtilJob16Test {
    private static final String METHOD = " src/main/java/demo/Grader.java grade";

    @TempDir
    Path dir;

    private List<String> errors(String... script) throws Exception {
        return HostRun.events(HostRun.run(HostRun.copyProject("verdict", dir), script), "build_errors").stream()
            .map(line -> line.getString("errors")).collect(Collectors.toList());
    }

    @Test
    void aBrokenTestGivesItsErrorsInTheLocallyFixedText() throws Exception {
        String errors = errors("build_errors broken/demo/GraderBrokenTest.java" + METHOD, "quit").get(0);
        assertTrue(errors.startsWith("21//assertEquals(1, new Grader().rank(90)); // cannot find symbol"), errors);
    }

    @Test
    void aCompilingTestGivesTheMavenRunsVerdict() throws Exception {
        List<String> errors = errors("build_errors src/test/java/demo/GraderTest.java" + METHOD,
            "build_errors src/test/java/demo/GraderPassTest.java" + METHOD, "quit");
        assertTrue(errors.get(0).startsWith("Test failed\n"), errors.get(0));
        assertTrue(errors.get(0).contains("GraderTest.gradeLow"), errors.get(0));
        assertEquals("", errors.get(1));
    }
}
