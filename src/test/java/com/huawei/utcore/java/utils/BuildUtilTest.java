/*
 * Checks, through the host's build_errors command, what BuildUtil.getErrorMsg reports for a test
 * file of the grader project against Grader.grade. The errors helper copies grader unless it is
 * given a prepared project. It runs the script and collects the errors field of every build_errors
 * event in order. The three cases are a test file that does not compile, a build broken by another
 * test file, and a test that ends the forked JVM; the last two are not reported as a pass.
 */
package com.huawei.utcore.java.utils;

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

/** Through the host: BuildUtil.getErrorMsg, a test file's errors after its local fix. */
class BuildUtilTest {
    /**
     * Source file and method name, appended to each build_errors command.
     */
    private static final String METHOD = " src/main/java/demo/Grader.java grade";

    @TempDir
    Path dir;

    private List<String> errors(String... script) throws Exception {
        return errors(HostRun.copyProject("grader", dir), script);
    }

    /**
     * Lets a test write extra files into the copied project before the run.
     */
    private List<String> errors(Path project, String... script) throws Exception {
        return HostRun.events(HostRun.run(project, script), "build_errors").stream()
            .map(line -> line.getString("errors")).collect(Collectors.toList());
    }

    @Test
    void aBrokenTestGivesItsErrorsInTheLocallyFixedText() throws Exception {
        String errors = errors("build_errors broken/demo/GraderBrokenTest.java" + METHOD, "quit").get(0);
        // The message quotes the offending line as it stands in the locally fixed text, commented
        // out and followed by the compiler's message.
        assertTrue(errors.startsWith("21//assertEquals(1, new Grader().rank(90)); // cannot find symbol"), errors);
    }

    @Test
    void aBuildFailingWithALongLogIsNoPass() throws Exception {
        Path project = HostRun.copyProject("grader", dir);
        // another test file fails to compile: mvn stops before the tests, with a log past 25000 characters
        Files.writeString(project.resolve("src/test/java/demo/ManyErrorsTest.java"),
            "package demo;\nclass ManyErrorsTest {\n    void calls() {\n" + "missing();\n".repeat(100) + "}\n}\n");
        String errors = errors(project, "build_errors src/test/java/demo/GraderPassTest.java" + METHOD, "quit")
            .get(0);
        // The result starts with EXEC FAILED and names the other file, so the build log is
        // reported even though the tested file itself compiles.
        assertTrue(errors.startsWith("EXEC FAILED") && errors.contains("ManyErrorsTest.java"), errors);
    }

    @Test
    void aTestEndingTheForkedVmIsNoPass() throws Exception {
        Path project = HostRun.copyProject("grader", dir);
        // System.exit inside a test ends the forked JVM before results come back, and the host
        // must answer Test failed rather than a pass.
        Files.writeString(project.resolve("src/test/java/demo/GraderExitTest.java"), "package demo;\n"
            + "public class GraderExitTest {\n    @org.junit.jupiter.api.Test\n    public void exits() {\n"
            + "        System.exit(0);\n    }\n}\n");
        String errors = errors(project, "build_errors src/test/java/demo/GraderExitTest.java" + METHOD, "quit")
            .get(0);
        assertTrue(errors.startsWith("Test failed"), errors);
    }
}
