/*
 * Checks, through the host, the prompt context built for the ledger project's Account class. It
 * covers the single task for one method and the one task per branch produced when branch depth
 * coverage is on. It also covers the tasks for a whole class, the classes offered for a folder,
 * and the parts kept for repairing a test. Each test copies ledger to a fresh folder and runs a
 * script; run returns every JSON line, and events picks the lines of one event in order. A setting
 * changed in a script holds for its later commands until it is changed again.
 */
package com.huawei.utcore.java.utils;

import static host.HostRun.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Through the host: the task parameters (prompt context) for a method, a class and a folder. */
class PromptContextTest {
    /**
     * Source path passed to the context commands.
     */
    private static final String ACCOUNT = "src/main/java/ledger/Account.java";

    @TempDir
    Path dir;

    private List<JSONObject> run(String... script) throws Exception {
        return HostRun.run(HostRun.copyProject("ledger", dir), script);
    }

    @Test
    void methodTaskCarriesItsContextAndAllBranchesGiveOneTaskEach() throws Exception {
        // The same command runs three times: before any setting, with branch depth coverage
        // enabled, and after disabling it again. Context events 0, 1 and 2 match those states.
        List<JSONObject> contexts = events(run("context " + ACCOUNT + " withdraw", "setting enableBranchDepthCoverage enabled",
            "context " + ACCOUNT + " withdraw", "setting enableBranchDepthCoverage disabled",
            "context " + ACCOUNT + " withdraw", "quit"), "context");
        JSONObject single = contexts.get(0).getJSONObject("single");
        // Fields appear in declaration order with their initializers kept and the comment on owner
        // dropped.
        assertEquals("[\"private final String owner;\",\"private final Audit audit;\",\"private final List<Receipt> receipts"
            + " = new ArrayList<>();\",\"private int balance;\"]", single.getString("fields"));
        assertEquals("[\"public Account(String owner, Audit audit);\"]", single.getString("source_class_constructors"));
        assertEquals("[\"import java.util.ArrayList;\",\"import java.util.List;\"]", single.getString("source_class_imports"));
        // Callee names follow their order in withdraw's text, and the Receipt constructor is named
        // Receipt.Receipt.
        assertEquals("[\"Rules.limit\",\"Audit.record\",\"Account.fee\",\"Receipt.Receipt\"]", single.getString("callee_names"));
        // withdraw returns Receipt, so the fields of Receipt are listed.
        assertEquals("[\"private final String owner;\",\"private final int total;\"]",
            single.getString("source_method_return_type_class_fields"));
        // The test class fields give the Audit dependency a @Mock and the Account under test
        // @InjectMocks.
        assertEquals("[\"@Mock\\n    private Audit audit;\",\"@InjectMocks\\n    private Account account;\"]",
            single.getString("test_class_fields"));
        // Without branch depth coverage the single task carries an empty branch list and the batch
        // is empty.
        assertEquals("[]", single.getString("branch_infos"));
        assertTrue(contexts.get(0).getJSONArray("batch").isEmpty());

        // With branch depth coverage on, withdraw gives a batch of three tasks, and the first of
        // them carries neither branch key.
        JSONArray all = contexts.get(1).getJSONArray("batch");
        assertEquals(3, all.size());
        assertFalse(all.getJSONObject(0).containsKey("branch_infos") || all.getJSONObject(0).containsKey("branch_info"));
        assertEquals("{\"line_number\":25,\"source_method_branch_instruct\":\"! (amount <= 0 || amount > Rules.limit(balance))\"}",
            all.getJSONObject(2).getString("branch_info"));
        // After the setting is disabled, the single task again has an empty branch list.
        assertEquals("[]", contexts.get(2).getJSONObject("single").getString("branch_infos"), "no branches after a batch");
    }

    @Test
    void incrementalKeepsTheBranchesTheTestsLeaveUncovered() throws Exception {
        // incremental runs the tests for withdraw(int) with coverage, and the two waits let the
        // run and its coverage data arrive before the context is requested.
        JSONArray batch = events(run("incremental " + ACCOUNT + " withdraw(int)", "wait 300", "wait_coverage 300",
            "context " + ACCOUNT + " withdraw", "quit"), "context").get(0).getJSONArray("batch");
        // Of the three tasks seen without coverage data, only one remains: the task whose branch
        // is the negated condition.
        assertEquals(1, batch.size(), batch.toString());
        assertTrue(batch.getJSONObject(0).getString("branch_info").contains("! (amount <= 0"));
    }

    @Test
    void classGivesOneTaskPerChosenMethodInSourceOrder() throws Exception {
        // Both commands take only the class path: context lists the chosen methods as a batch,
        // while class_context keys its tasks by Class.method.
        List<JSONObject> lines = run("context " + ACCOUNT, "class_context " + ACCOUNT, "quit");
        JSONArray batch = events(lines, "context").get(0).getJSONArray("batch");
        // The batch follows source order; the constructor and the private fee are not among the
        // chosen methods.
        assertEquals("[withdraw, deposit, getBalance]", batch.stream()
            .map(task -> ((JSONObject) task).getString("source_method_name")).collect(Collectors.toList()).toString());
        JSONObject byMethod = events(lines, "class_context").get(0).getJSONObject("tasks");
        // Keys are sorted through a TreeSet so the assertion does not depend on the JSON object's
        // key order.
        assertEquals("[Account.deposit, Account.getBalance, Account.withdraw]", new TreeSet<>(byMethod.keySet()).toString());
        assertTrue(byMethod.getJSONObject("Account.deposit").getBooleanValue("is_void"));
    }

    @Test
    void folderOffersOnlyTheTestableClassesWithoutTests() throws Exception {
        // Account, which has a test, is absent, and each task object holds one method key.
        JSONArray tasks = events(run("dir_context src/main/java/ledger", "quit"), "dir_context").get(0).getJSONArray("tasks");
        // The list has no constructors and no Shapes.draw, the abstract method.
        assertEquals("[Audit.record, Receipt.getOwner, Receipt.getTotal, Rules.limit, Shapes.kind, Shapes.area]",
            tasks.stream().flatMap(task -> ((JSONObject) task).keySet().stream()).collect(Collectors.toList()).toString());
        // Each method maps to its frameworks, here JUnit 5 with Mockito.
        assertEquals("{\"mock_framework\":\"MOCKITO\",\"test_framework\":\"JUNIT5\"}",
            tasks.getJSONObject(0).getString("Audit.record"));
    }

    @Test
    void methodPartsAndTestCodeKeptForErrors() throws Exception {
        // test_parts takes the test file, a line number and the name of the failing method.
        List<JSONObject> lines = run("method_parts " + ACCOUNT + " withdraw",
            "test_parts src/test/java/ledger/AccountTest.java 22 withdrawRefused", "quit");
        JSONObject parts = events(lines, "method_parts").get(0);
        // The method part keeps the signature without a semicolon, while the top-level signature
        // ends with one.
        assertEquals("public Receipt withdraw(int amount)", parts.getJSONObject("method").getString("signature"));
        assertEquals("public Receipt withdraw(int amount);", parts.getString("signature"));
        assertEquals("private final String owner;", parts.getJSONArray("fields").getString(0));
        JSONObject test = events(lines, "test_parts").get(0);
        assertEquals("Account.java", test.getString("source_file"));
        // with_error_lines keeps depositAdds but not withdrawRefused, and with_error_methods is
        // the reverse. The named method and the rest of the test are therefore split between the
        // two texts.
        assertTrue(test.getString("with_error_lines").contains("depositAdds"));
        assertFalse(test.getString("with_error_lines").contains("withdrawRefused"));
        assertTrue(test.getString("with_error_methods").contains("withdrawRefused"));
        assertFalse(test.getString("with_error_methods").contains("depositAdds"));
    }
}
