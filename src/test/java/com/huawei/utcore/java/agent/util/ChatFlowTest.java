/*
 * Drives the V1 chat flow end to end through the host. It copies the "cart" sample with the
 * "chat-flow" fixtures and plays scripted webview messages and model replies, then checks the JSON
 * events the host printed. These include the method list, the generation prompt, the compile
 * result, the repair rounds, the recheck, the metric and the final test file. A second test places
 * the project under a folder whose name has a space and checks that a compile still succeeds.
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

import javax.tools.ToolProvider;

/** The V1 chat flow through the host, from the method list to the end of the repair. */
class ChatFlowTest {
    @Test
    void chatFlowGeneratesCompilesAndRepairs(@TempDir Path dir) throws Exception {
        Path project = HostRun.copyProject("cart", dir);
        // The fixtures go beside the copied project so the script commands can name them by file
        // name.
        HostRun.copy("chat-flow", dir);
        Path testFile = project.resolve("src/test/java/shop/CartTest.java");
        // Order matters: start, question and accept produce the test, fix-yes starts the repair,
        // fix1.txt is the model's fix, and check asks for the recheck. response_done closes
        // request req-1 for Cart.java, with waits letting each async step finish.
        List<JSONObject> lines = HostRun.run(project, "webview start.json", "wait", "webview question.json",
            "webview accept.json", "wait", "webview fix-yes.json", "wait", "model fix1.txt", "wait",
            "webview check.json", "wait", "response_done req-1 src/main/java/shop/Cart.java", "wait", "quit");
        String all = lines.toString();
        // The method list maps Cart to its method signatures.
        assertTrue(all.contains("\"Cart\":[\"add(Item)\",\"total(int)\"]"), all);
        // The first model question carrying "code" is the generation prompt: the method body,
        // parameter type "int" and a call chain reaching shop.Item#getPrice().
        JSONObject parameters = find(lines, "model_question", "\"code\"").getJSONObject("task_parameters");
        assertTrue(parameters.getString("code").contains("applyDiscount(sum, discount)"));
        assertEquals("int", parameters.getString("parameter_types"));
        assertTrue(parameters.getString("call_chain").contains("shop.Item#getPrice()"));
        // The first compile fails with exit code 1 and an error about method sum().
        JSONObject compile = find(lines, "webview", "\"sign\":\"compile\"").getJSONObject("message").getJSONObject("value");
        assertEquals(1, compile.getIntValue("exitCode"));
        assertTrue(compile.getString("compileMessage").contains("method sum()"));
        // Round 0 carries the compile error; round 1 has an empty errorMsg, so the repaired file
        // compiled.
        assertTrue(find(lines, "model_question", "\"fixTime\":0").toString().contains("method sum()"));
        assertTrue(find(lines, "model_question", "\"fixTime\":1").getJSONObject("question").getString("errorMsg").isEmpty());
        List<JSONObject> questions = HostRun.events(lines, "model_question");
        // The last question is the recheck: it has no fixTime and already sees the repaired
        // cart.total(0).
        JSONObject recheck = questions.get(questions.size() - 1).getJSONObject("question");
        assertTrue(!recheck.containsKey("fixTime") && recheck.getString("testFileContent").contains("cart.total(0)"), all);
        // The metric for req-1 names the method and its parameter types.
        JSONObject metric = find(lines, "metric", "req-1").getJSONObject("params");
        assertEquals(List.of("total", "int"), List.of(metric.getString("methodName"), metric.getString("paramTypes")));
        String fixed = Files.readString(testFile);
        // After the repair the file keeps the static import and the public class.
        assertTrue(fixed.contains("import static org.junit.jupiter.api.Assertions.assertEquals;"), fixed);
        assertTrue(fixed.contains("cart.total(0)") && fixed.contains("public class CartTest"), fixed);

        // A second run that refuses the repair reports status 2 "Repair completed" and leaves the
        // repaired test in place.
        List<JSONObject> refused = HostRun.run(project, "webview fix-no.json", "quit");
        assertTrue(find(refused, "webview", "\"status\":2").toString().contains("Repair completed"));
        assertTrue(Files.readString(testFile).contains("cart.total(0)"), "the refused repair keeps the test");
    }

    @Test
    void createAndCompileTakesAClassPathWithASpace(@TempDir Path dir) throws Exception {
        // The space in "my projects" ends up in every path the compile is given.
        Path folder = dir.resolve("my projects");
        Path project = HostRun.copyProject("cart", folder);
        HostRun.copy("chat-flow", folder);
        // Compiles Item.java into target/classes first, so the class path probe.json uses has
        // compiled classes in it.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", project.resolve("target/classes").toString(),
            project.resolve("src/main/java/shop/Item.java").toString());
        JSONObject result = HostRun.events(HostRun.run(project, "webview probe.json", "quit"), "compile_result").get(0);
        assertEquals(0, result.getJSONObject("result").getIntValue("exitCode"), result.toString());
    }

    /**
     * First line with the given event whose JSON text contains the substring. A miss throws an
     * AssertionError listing every line, so the failure shows what the host printed.
     */
    private static JSONObject find(List<JSONObject> lines, String event, String text) {
        return lines.stream().filter(line -> event.equals(line.getString("event")) && line.toJSONString().contains(text))
            .findFirst().orElseThrow(() -> new AssertionError(event + " with " + text + " in " + lines));
    }
}
