/*
 * Maps each tool name to the handler that validates and extracts that tool's XML arguments. The
 * table is filled once in the constructor. Callers then look up a handler by name and get an empty
 * Optional for any name not registered.
 */
package com.huawei.utcore.java.agent.handler.genarate;

import com.huawei.utcore.java.agent.constant.ToolName;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Represents factory to get {@link ToolHandler}.
 */
public class ToolArgumentHandlerFactory {
    /**
     * This map is filled only in the constructor and is never changed afterwards. Each factory
     * instance owns its own handler objects.
     */
    private final Map<String, ToolHandler> toolHandlers = new HashMap<>();

    /**
     * Create a factory instance.
     */
    public ToolArgumentHandlerFactory() {
        toolHandlers.put(ToolName.CONTEXT_RETRIEVE, new ContextRetrieveHandler());
        toolHandlers.put(ToolName.ATTEMPT_COMPLETION, new AttemptCompletionHandler());
        toolHandlers.put(ToolName.FIX_TEST_CODE, new FixTestCodeHandler());
        toolHandlers.put(ToolName.SEARCH_IN_FILES, new SearchInFilesHandler());
        // The local and non-local variants of search, read and list each get their own instance of
        // the same handler class, so both names go through identical argument checks.
        toolHandlers.put(ToolName.SEARCH_IN_LOCAL_FILES, new SearchInFilesHandler());
        toolHandlers.put(ToolName.READ_FILE, new ReadFileHandler());
        toolHandlers.put(ToolName.READ_LOCAL_FILE, new ReadFileHandler());
        toolHandlers.put(ToolName.LIST_FILES, new ListFilesHandler());
        toolHandlers.put(ToolName.LIST_LOCAL_FILES, new ListFilesHandler());
        toolHandlers.put(ToolName.CREATE_PLAN, new CreatePlanHandler());
        toolHandlers.put(ToolName.WRITE_TO_FILE, new WriteToFileHandler());
        toolHandlers.put(ToolName.OUTPUT_COVERAGE_IMPROVEMENT_PLAN, new OutputCoverageImprovementPlanHandler());
        toolHandlers.put(ToolName.READ_SKILL, new ReadSkillHandler());
        toolHandlers.put(ToolName.COVERAGE_ANALYSIS, new CoverageAnalysisHandler());
    }

    /**
     * Get the corresponding handler by the tool name.
     *
     * @param toolName the name of tool
     * @return the corresponding handler by the tool name
     */
    public Optional<ToolHandler> getHandler(String toolName) {
        // Optional.ofNullable turns an unregistered name, or a null name, into an empty Optional
        // instead of returning null.
        return Optional.ofNullable(toolHandlers.get(toolName));
    }
}
