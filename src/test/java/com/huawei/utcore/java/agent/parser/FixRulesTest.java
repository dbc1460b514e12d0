/*
 * Checks three steps of the fix flow with plain inputs, without a project. It covers the error
 * scene XmlParser reports for each kind of bad reply, how ApplyFixUtil applies line-numbered
 * repair actions, and the Maven command RunTestUtil builds.
 */
package com.huawei.utcore.java.agent.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

/** Rules of the fix flow: the model's call is analysed, its repair actions applied, the test run by mvn. */
class FixRulesTest {
    /**
     * Wraps the %s text in the fix_test_code and repair_actions elements, so each case supplies
     * only the repair_action elements.
     */
    private static final String ACTIONS = "<fix_test_code><repair_actions>%s</repair_actions></fix_test_code>";

    private static Map<String, Object> parse(String xml) {
        // Both extra constructor arguments are null; these cases need only the reply text.
        return new XmlParser(xml, null, null).parse();
    }

    /**
     * Builds one repair action from its operation, 1-based start and end lines and its code;
     * delete passes null code.
     */
    private static RepairAction action(String operation, int start, int end, String code) {
        RepairAction action = new RepairAction();
        action.setOperation(operation);
        action.setStartLine(start);
        action.setEndLine(end);
        action.setCode(code);
        return action;
    }

    @Test
    void repairActionsEditTheLinesTheyName() {
        String text = "a\nb\nc\nd\n";
        String fixed = ApplyFixUtil.applyFix(text, List.of(action("replace", 2, 2, "B1\nB2"),
            action("delete", 3, 3, null), action("insert", 5, 5, "e")));
        assertEquals("a\nB1\nB2\nd\ne\n", fixed);
    }

    @Test
    void badCallsGetTheirErrorScene() {
        // Empty text is invalid_xml, and text with no tool tag is invalid_tool_call. A known tool
        // with missing children is invalid_tool_label, and the reply also carries tool_name. Empty
        // repair_actions is no_repair_actions. An unknown operation "move" with no end_line is
        // invalid_repair_action.
        assertEquals("invalid_xml", parse("").get("response_error_scene"));
        assertEquals("invalid_tool_call", parse("no tool call here").get("response_error_scene"));
        Map<String, Object> missing = parse("<read_file></read_file>");
        assertEquals("invalid_tool_label", missing.get("response_error_scene"));
        assertEquals("read_file", missing.get("tool_name"));
        assertEquals("invalid_tool_label", parse("<fix_test_code></fix_test_code>").get("response_error_scene"));
        assertEquals("no_repair_actions", parse(String.format(ACTIONS, "")).get("response_error_scene"));
        assertEquals("invalid_repair_action", parse(String.format(ACTIONS,
            "<repair_action><operation>move</operation><start_line>1</start_line></repair_action>"))
            .get("response_error_scene"));
    }

    @Test
    void mavenRunsWithoutWindowsShellHere() {
        // With an empty second argument the command is exactly the listed arguments, passed
        // straight to mvn with no cmd wrapper.
        List<String> command = RunTestUtil.buildMavenCommand("demo.CalculatorTest", "");
        assertEquals(List.of("mvn", "-B", "clean", "test", "-D", "test=demo.CalculatorTest", "-D",
            "failIfNoTests=false"), command);
        assertFalse(command.contains("cmd"));
    }
}
