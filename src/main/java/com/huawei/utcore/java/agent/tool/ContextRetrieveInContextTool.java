/*
 * Answers context_retrieve_in_context without searching the project. It scans only the test file
 * (the parser's, or else the workflow context's) and the workflow context's source file, line by
 * line, for the identifier's last segment as a whole word. Each file with hits becomes one block
 * of its path and the numbered matching lines. The blocks are capped and reported through
 * ContextRetrieveTool's helpers.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * context_retrieve_in_context: looks the identifier up only in the context already given to the
 * model (the test file and the source file), returning every numbered line that names it.
 */
public class ContextRetrieveInContextTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String identifier = xmlParser.getIdentifierName();
        taskParameters.put("identifier_name", identifier);
        if (!ContextRetrieveTool.isIdentifier(identifier)) {
            taskParameters.put("retrieve_results", null);
            taskParameters.put("tool_result_scene", "context_retrieve_invalid_identifier");
            return taskParameters;
        }
        String name = identifier.trim().substring(identifier.trim().lastIndexOf('.') + 1);
        WorkFlowContext context = WorkFlowContext.getInstance(xmlParser.getProject());
        List<String> blocks = new ArrayList<>();
        // The test file is scanned first, so its block comes before the source file's block.
        addMatches(blocks, xmlParser.getTestFile() != null ? xmlParser.getTestFile() : context.getTestFile(), name);
        addMatches(blocks, context.getSourceFile(), name);
        ContextRetrieveTool.putResults(taskParameters, ContextRetrieveTool.limit(blocks), "context_retrieve_in_context");
        return taskParameters;
    }

    private static void addMatches(List<String> blocks, PsiFile file, String name) {
        // Files without a virtual file are skipped because the block header needs its path.
        if (file == null || file.getVirtualFile() == null) {
            return;
        }
        String text = ReadAction.compute(file::getText);
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
        String[] lines = text.split("\r?\n", -1);
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = pattern.matcher(lines[i]);
            if (matcher.find()) {
                found.append(i + 1).append(": ").append(lines[i]).append('\n');
            }
        }
        // A file with no matching line adds no block. If neither file matches, putResults reports
        // context_retrieve_in_context_not_found.
        if (found.length() > 0) {
            blocks.add(file.getVirtualFile().getPath() + "\n" + found.toString().trim());
        }
    }

    @Override
    public String toString() {
        return "ContextRetrieveInContextTool()";
    }
}
