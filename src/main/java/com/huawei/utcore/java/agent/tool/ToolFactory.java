/*
 * Maps a tool name string to a new instance of the matching AbstractTool subclass by comparing it
 * against ToolName constants in a fixed chain, and wraps the result in an Optional. Each call
 * builds a fresh tool object, so lookups share no state, and an unmatched name yields an empty
 * Optional.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.constant.ToolName;

import java.util.Optional;

public class ToolFactory {
    public static Optional<AbstractTool> getTool(String toolName) {
        AbstractTool tool = null;
        // Putting the constant first means a null name fails every equals check instead of
        // throwing.
        if (ToolName.CONTEXT_RETRIEVE.equals(toolName)) {
            tool = new ContextRetrieveTool();
        } else              if (ToolName.CREATE_FIX_PLAN.equals(toolName)) {
            tool = new CreateFixPlanTool();
        } else              if (ToolName.CONTEXT_RETRIEVE_IN_CODE_SNIPPETS.equals(toolName)) {
            tool = new ContextRetrieveInCodeSnippetsTool();
        } else              if (ToolName.CONTEXT_RETRIEVE_IN_CONTEXT.equals(toolName)) {
            tool = new ContextRetrieveInContextTool();
        } else              if (ToolName.ATTEMPT_COMPLETION.equals(toolName)) {
            tool = new AttemptCompletionTool();
        } else              if (ToolName.FIX_TEST_CODE.equals(toolName)) {
            tool = new FixTestCodeToolV2();
        } else              if (ToolName.FINISH_FIX_TRAIL.equals(toolName)) {
            tool = new FinishFixTrailToolV2();
        } else              if (ToolName.FIX_BUILD_FILE.equals(toolName)) {
            tool = new FixBuildFileTool();
        } else if (ToolName.SEARCH_IN_FILES.equals(toolName)) {
            tool = new SearchInFilesTool();
        } else if (ToolName.READ_FILE.equals(toolName)) {
            tool = new ReadFileTool();
        } else if (ToolName.LIST_FILES.equals(toolName)) {
            tool = new ListFilesTool();
        }
        // Empty when no branch matched, so the caller decides how to handle an unknown name.
        return Optional.ofNullable(tool);
    }
}
