/*
 * Turns one fix-flow model reply into a tool run. parse() reads the XML, takes the tool-call
 * element, copies its argument tags into this instance's fields, checks them, then hands the
 * instance to the tool that ToolFactory returns for the element's tag. A failed step stops the
 * flow and returns a map holding response_error_scene; tool results are told apart by the lack of
 * that key. The constructor fixes project, module and testFileContent from the PSI objects, and
 * handlers and tools read them through the getters. Argument fields keep their previous values
 * when a later parse() on the same instance leaves a tag out or empty.
 */
package com.huawei.utcore.java.agent.parser;

import com.huawei.utcore.java.agent.constant.ToolName;
import com.huawei.utcore.java.agent.handler.FixBuildFileHandler;
import com.huawei.utcore.java.agent.handler.FixTestCodeHandler;
import com.huawei.utcore.java.agent.handler.ToolHandler;
import com.huawei.utcore.java.agent.tool.AbstractTool;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.tool.ToolFactory;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fix-flow twin of GenerateXmlParser: holds the model's tool call and its arguments, shared by
 * the analysis and the tool that the call names (both get this instance).
 */
@Getter
@Setter
public class XmlParser {
    /**
     * Arguments each tool needs; a call without them is answered with invalid_tool_label.
     */
    private static final Map<String, Set<String>> REQUIRED_TAGS = Map.of(
            ToolName.READ_FILE, Set.of("path"),
            ToolName.LIST_FILES, Set.of("path"),
            ToolName.SEARCH_IN_FILES, Set.of("path", "regex"),
            ToolName.CONTEXT_RETRIEVE, Set.of("identifier_name"),
            ToolName.CONTEXT_RETRIEVE_IN_CONTEXT, Set.of("identifier_name"),
            ToolName.CONTEXT_RETRIEVE_IN_CODE_SNIPPETS, Set.of("identifier_name"));

    /**
     * Tools whose arguments need more than a presence check. The handler runs after the
     * REQUIRED_TAGS check and reports failure only by putting response_error_scene into the map,
     * which keeps the tool from running. The instances are static and shared by every parser, so
     * they must keep no per-call state.
     */
    private static final Map<String, ToolHandler> HANDLERS = Map.of(
            ToolName.FIX_TEST_CODE, new FixTestCodeHandler(),
            ToolName.FIX_BUILD_FILE, new FixBuildFileHandler());

    /**
     * Raw reply text that parse() analyzes; it is set only by the constructor or the setter.
     */
    private String xmlText;

    private PsiFile testFile;

    private PsiMethod sourceMethod;

    private Project project;

    private Module module;

    /**
     * Text of the test file when the call was made; repair-action line numbers refer to it.
     */
    private String testFileContent;

    /**
     * Tag name of the tool-call element, set by parse(); it is also the key into REQUIRED_TAGS,
     * HANDLERS and ToolFactory.
     */
    private String toolName;

    private Element toolCallNode;

    private String updateFixPlan;

    private String fixPlan;

    private String identifierName;

    private String path;

    private String recursive;

    private String regex;

    private String filePattern;

    /**
     * readArguments never sets this field; FixBuildFileTool resolves it against the project base
     * path.
     */
    private String buildFilePath;

    /**
     * FixTestCodeHandler sets this only after every action passes checkParam; FixBuildFileTool
     * applies this list to the build file.
     */
    private List<RepairAction> repairActions;

    /**
     * testFile or sourceMethod must be non-null: the project comes from them.
     */
    public XmlParser(String xmlText, PsiFile testFile, PsiMethod sourceMethod) {
        this.xmlText = xmlText;
        this.testFile = testFile;
        this.sourceMethod = sourceMethod;
        // The test file wins when both are given, and its text becomes testFileContent. With only
        // sourceMethod, testFileContent stays null, so FixTestCodeHandler passes null lines to
        // checkParam and line ranges go unchecked.
        if (testFile != null) {
            this.project = testFile.getProject();
            // PSI text must be read inside a read action; ReadAction.compute runs the supplier
            // inside one and returns its value.
            this.testFileContent = ReadAction.compute(testFile::getText);
            this.module = ReadAction.compute(() -> ModuleUtil.findModuleForFile(testFile));
        } else if (sourceMethod != null) {
            this.project = sourceMethod.getProject();
            this.module = ReadAction.compute(() -> ModuleUtil.findModuleForFile(sourceMethod.getContainingFile()));
        }
    }

    /**
     * Analyzes the XML text, then runs the tool it names.
     *
     * @return the analysis result if it reports an error, otherwise the tool's result
     *         (empty when no tool matches the name)
     */
    public Map<String, Object> parse() {
        Map<String, Object> taskParameters = new HashMap<>();
        // parseXml yields a Document on success. Any other result is a failure, and a String
        // result is passed on as error_msg.
        Object xmlParseResult = UTFixXmlParseUtil.parseXml(xmlText);
        if (!(xmlParseResult instanceof Document)) {
            taskParameters.put("response_error_scene", "invalid_xml");
            taskParameters.put("tool_names", AbstractTool.TOOLS);
            taskParameters.put("error_msg", xmlParseResult instanceof String ? xmlParseResult : "XML解析失败");
            return taskParameters;
        }
        // If no tool element is found, the reply lists the valid tools in tool_names.
        Optional<Element> optionalElement = UTFixXmlParseUtil.parseToolNode((Document) xmlParseResult);
        if (optionalElement.isEmpty()) {
            taskParameters.put("response_error_scene", "invalid_tool_call");
            taskParameters.put("tool_names", AbstractTool.TOOLS);
            return taskParameters;
        }
        Element element = optionalElement.get();
        toolName = element.getTagName();
        toolCallNode = element;
        taskParameters.put("tool_name", toolName);
        // Arguments are copied before validation, so a call that then fails still leaves its
        // values in the fields.
        readArguments(element);

        // Tools absent from REQUIRED_TAGS skip this presence check. For FIX_TEST_CODE, the handler
        // checks its tags itself.
        Set<String> requiredTags = REQUIRED_TAGS.get(toolName);
        if (requiredTags != null
                && !CheckUtils.checkRequiredTags(UTFixXmlParseUtil.getTagsName(element), requiredTags, taskParameters)) {
            return taskParameters;
        }
        ToolHandler handler = HANDLERS.get(toolName);
        if (handler != null) {
            handler.handle(element, this, taskParameters);
        }
        // This runs after the handler because the handler signals failure only through this key,
        // not through a return value.
        if (taskParameters.containsKey("response_error_scene")) {
            return taskParameters;
        }
        // init must come before execute, since the tool reads its arguments from this parser. An
        // unknown name gives an empty map with no tool_result_scene.
        return ToolFactory.getTool(toolName)
                .map(tool -> {
                    tool.init(this);
                    return tool.execute();
                })
                .orElse(new HashMap<>());
    }

    /**
     * fix_plan takes priority over plan. A call with only <plan>X</plan> sets fixPlan to X, while
     * a call with both uses the fix_plan text.
     */
    private void readArguments(Element element) {
        updateFixPlan = valueOr(element, "update_fix_plan", updateFixPlan);
        fixPlan = valueOr(element, "fix_plan", valueOr(element, "plan", fixPlan));
        identifierName = valueOr(element, "identifier_name", identifierName);
        path = valueOr(element, "path", path);
        recursive = valueOr(element, "recursive", recursive);
        regex = valueOr(element, "regex", regex);
        filePattern = valueOr(element, "file_pattern", filePattern);
    }

    /**
     * A missing or empty tag returns current, so an empty <path></path> cannot clear a path set by
     * an earlier parse.
     */
    private static String valueOr(Element element, String tag, String current) {
        String value = UTFixXmlParseUtil.getElementsByTagName(element, tag);
        return StringUtils.isNotEmpty(value) ? value : current;
    }
}
