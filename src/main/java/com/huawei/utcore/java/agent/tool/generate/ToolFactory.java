/*
 * Maps a tool name from a parsed model response to a fresh GenerateAbstractTool instance, or to an
 * empty Optional for an unmatched name. The search, read and list tools each answer to a plain
 * name and a local-file name, so both spellings give the same class. Every call creates a new
 * instance, so each tool's taskParameters starts empty.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.java.agent.constant.ToolName;

import java.util.Optional;

public class ToolFactory {
    public static Optional<GenerateAbstractTool> getTool(String toolName) {
        GenerateAbstractTool tool = null;
        if (ToolName.CREATE_PLAN.equals(toolName)) {
            tool = new CreatePlanTool();
        } else if (ToolName.WRITE_TO_FILE.equals(toolName)) {
            tool = new WriteToFileTool();
        } else if (ToolName.OUTPUT_COVERAGE_IMPROVEMENT_PLAN.equals(toolName)) {
            tool = new OutputCoverageImprovementPlanTool();
        } else if (ToolName.ATTEMPT_COMPLETION.equals(toolName)) {
            tool = new AttemptCompletionTool();
        } else if (ToolName.FIX_TEST_CODE.equals(toolName)) {
            tool = new FixTestCodeTool();
        } else if (ToolName.READ_SKILL.equals(toolName)) {
            tool = new ReadSkillTool();
        } else if (ToolName.SEARCH_IN_FILES.equals(toolName) || ToolName.SEARCH_IN_LOCAL_FILES.equals(toolName)) {
            tool = new SearchInFilesTool();
        } else if (ToolName.READ_FILE.equals(toolName) || ToolName.READ_LOCAL_FILE.equals(toolName)) {
            tool = new ReadFileTool();
        } else if (ToolName.LIST_FILES.equals(toolName) || ToolName.LIST_LOCAL_FILES.equals(toolName)) {
            tool = new ListFilesTool();
        }
        // The returned tool still needs init before execute, since its parser starts as null.
        return Optional.ofNullable(tool);
    }
}
