/*
 * Base type for the generation-side tools. It holds the GenerateXmlParser that carries the parsed
 * tool call, the tool name, and a mutable parameter map that each subclass's execute fills and
 * returns. The parser has to be supplied through init or setXmlParser before execute, because the
 * shown subclasses dereference xmlParser directly. TOOLS holds the names that XmlAnalyzeTool
 * reports under tool_names when a response cannot be used.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.constant.ToolName;
import com.huawei.utcore.java.agent.parser.generate.GenerateXmlParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@SuppressWarnings("checkstyle:AbbreviationAsWordInName")
@Data
abstract public class GenerateAbstractTool {
    /**
     * Wrapped as unmodifiable because this one static list is placed into result maps, where
     * consumers must not change it.
     */
    public static final List<String> TOOLS =
            Collections.unmodifiableList(
                    Arrays.asList(
                            ToolName.CONTEXT_RETRIEVE,
                            ToolName.ATTEMPT_COMPLETION,
                            ToolName.FIX_TEST_CODE,
                            ToolName.LIST_LOCAL_FILES,
                            ToolName.SEARCH_IN_LOCAL_FILES,
                            ToolName.READ_LOCAL_FILE,
                            ToolName.CREATE_PLAN,
                            ToolName.WRITE_TO_FILE,
                            ToolName.READ_SKILL,
                            ToolName.COLLECT_EXISTED_TESTCASE,
                            ToolName.COLLECT_CALL_CHAIN));

    /**
     * Stays null until init or setXmlParser runs; calling execute before then fails on the first
     * parser access.
     */
    GenerateXmlParser xmlParser =  null;

    String toolName = null;

    /**
     * Each instance starts with its own empty map, and execute writes into it and returns this
     * same map. Keys therefore pile up across repeated execute calls on one tool.
     */
    Map<String, Object> taskParameters = new HashMap<>();

    /**
     * 工具执行
     *
     * @return 执行结果
     */
    abstract public Map<String, Object> execute();

    /**
     * 初始化方法
     *
     * @param xmlParser 解析器
     */
    public void init(GenerateXmlParser xmlParser) {
        // Has the same effect as setXmlParser; both only replace the reference.
        this.xmlParser = xmlParser;
    }

    /**
     * xml解析结果获取
     *
     * @return xml解析结果
     */
    public GenerateXmlParser getXmlParser() {
        return this.xmlParser;
    }

    /**
     * 工具名称获取
     *
     * @return 工具名称
     */
    public String getToolName() {
        return this.toolName;
    }

    /**
     * 工具执行参数获取
     *
     * @return 工具执行参数
     */
    public Map<String, Object> getTaskParameters() {
        return this.taskParameters;
    }

    /**
     * 设置XmlParser
     *
     * @param xmlParser xmlParser
     */
    public void setXmlParser(GenerateXmlParser xmlParser) {
        this.xmlParser = xmlParser;
    }

    /**
     * 设置工具名称
     *
     * @param toolName 工具名称
     */
    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    /**
     * 设置任务参数
     *
     * @param taskParameters 任务参数
     */
    public void setTaskParameters(Map<String, Object> taskParameters) {
        // Replaces the map reference itself, so later execute calls write into the map the caller
        // passed.
        this.taskParameters = taskParameters;
    }
}
