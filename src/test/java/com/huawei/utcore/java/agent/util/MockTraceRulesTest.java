/*
 * Opens the cart project once and starts a loopback HTTP server whose body is whatever the static
 * answer holds at each request. It writes a settings file pointing this project's parameter
 * address at that server, plus a local records file, both named through system properties, and
 * sets the remote query URL. The tests then call MockTraceBuilder directly. One checks that
 * refused remote answers fall back to the local records, and one builds callee traces from them.
 * close stops the server and clears the properties.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.DTMockTraceTemplate;
import com.huawei.utcore.java.agent.bean.MethodCallInfo;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.sun.net.httpserver.HttpServer;

import host.HostRun;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/** The rules the mock trace rests on (refused remote answers, local records, callee traces). */
class MockTraceRulesTest {
    /**
     * There are five records. Cart.total has one record with status 是 (args 5, return 95) and one
     * with 否 (args 50). Item.getPrice has two records with status 是, returning 100 and 7.
     * applyDiscount has args [1,2] and no returnInfo.
     */
    private static final String LOCAL = "[{className:'shop.Cart',methodSignature:'shop.Cart#total(int)',status:'是',"
        + "mockTrace:{args:[5],returnInfo:{value:95}}},{className:'shop.Cart',methodSignature:'shop.Cart#total(int)',"
        + "status:'否',mockTrace:{args:[50],returnInfo:{value:1}}},{className:'shop.Item',"
        + "methodSignature:'shop.Item#getPrice()',status:'是',mockTrace:{args:[],returnInfo:{value:100}}},"
        + "{className:'shop.Item',methodSignature:'shop.Item#getPrice()',status:'是',mockTrace:{args:[],returnInfo:{value:7}}},"
        + "{className:'shop.Cart',methodSignature:'shop.Cart#applyDiscount(int,int)',status:'是',mockTrace:{args:[1,2]}}]";

    @TempDir
    static Path dir;

    private static Project project;

    private static HttpServer server;

    /**
     * The handler reads this field on every request, so a test changes the server's reply just by
     * assigning it.
     */
    private static String answer = "";

    @BeforeAll
    static void open() throws Exception {
        project = new ProjectImpl(HostRun.copyProject("cart", dir));
        // Port 0 lets the system pick a free port, which is read back below for the address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // A length equal to body.length sends a fixed-length body. For an empty answer the
            // length is 0.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String address = "127.0.0.1:" + server.getAddress().getPort();
        Properties settings = new Properties();
        // The key is "ut_param_ip_key" followed by the project's base path, so the address is
        // bound to this project.
        settings.setProperty("ut_param_ip_key" + project.getBasePath(), address);
        try (Writer writer = Files.newBufferedWriter(dir.resolve("settings.properties"))) {
            settings.store(writer, null);
        }
        Files.writeString(dir.resolve("local.json"), LOCAL);
        System.setProperty("gts.settings.file", dir.resolve("settings.properties").toString());
        System.setProperty("gts.collect.data.file", dir.resolve("local.json").toString());
        // The handler is registered on "/", so it also answers this /parameter/query path.
        WorkFlowContext.getInstance(project).setRemoteParameterUrl("http://" + address + "/parameter/query");
    }

    @AfterAll
    static void close() {
        server.stop(0);
        System.clearProperty("gts.settings.file");
        System.clearProperty("gts.collect.data.file");
    }

    @Test
    void refusedOrEmptyRemoteAnswerFallsBackToLocalRecordsOfStatusYes() {
        PsiMethod total = ReadAction.compute(() -> ((PsiJavaFile) FileUtils.getPsiFile(
            dir.resolve("cart/src/main/java/shop/Cart.java").toFile(), project)).getClasses()[0]
            .findMethodsByName("total", false)[0]);
        // Accepting this record would give args [9]. Each of the three answers breaks one
        // condition: code 500, success false, or empty data.
        String record = "{className:'shop.Cart',methodSignature:'shop.Cart#total(int)',mockTrace:'{args:[9]}'}";
        for (String refused : List.of("{code:500,success:true,data:[" + record + "]}",
            "{code:200,success:false,data:[" + record + "]}", "{code:200,success:true,data:[]}")) {
            answer = refused;
            DTMockTraceTemplate template = MockTraceBuilder.getUtTemplate(total);
            // In every case the local 是 record wins, giving [5] and {"value":95}. It is never [9]
            // from the server or [50] from the 否 record. The third argument names the failing
            // answer.
            assertEquals(List.of("[5]"), template.getParamValue(), refused);
            assertEquals(List.of("{\"value\":95}"), template.getReturnValue(), refused);
        }
    }

    @Test
    void calleeTraceTakesFirstLocalRecordOfEachRecordedCallee() {
        // Three callees are traced: getPrice on item with no parameters, add on cart taking an
        // Item, and applyDiscount with an empty receiver name.
        List<String> trace = MockTraceBuilder.buildMockTrace(List.of(
            new MethodCallInfo("getPrice", "shop.Item", "item", List.of()),
            new MethodCallInfo("add", "shop.Cart", "cart", List.of("shop.Item")),
            new MethodCallInfo("applyDiscount", "shop.Cart", "", List.of("int", "int"))));
        // add has no local record and gets no entry. getPrice takes the first of its two records,
        // so 100 and not 7. The empty receiver prints as `.applyDiscount`, and with no returnInfo
        // the response is null.
        assertEquals(List.of("代码片段`item.getPrice`的入参返回值分别如下：\n入参为：\nparameters: []\n返回值为：\n"
            + "responses: {\"value\":100}\n", "代码片段`.applyDiscount`的入参返回值分别如下：\n入参为：\nparameters: [1,2]\n"
            + "返回值为：\nresponses: null\n"), trace);
    }
}
