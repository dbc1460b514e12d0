/*
 * Answers context_retrieve_in_code_snippets with usage lines rather than declarations. It searches
 * the project for the identifier's last segment as a whole word and groups the matching lines of
 * .java files per file, each group headed by its path. The groups are joined and capped by
 * ContextRetrieveTool.limit, and the same helpers set the result scene.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.RipGrepUtil;
import com.huawei.utcore.java.agent.util.RipGrepUtil.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * context_retrieve_in_code_snippets: usage examples of the identifier, the lines of the project's
 * Java sources that name it, grouped per file (up to Constant.TOKEN_SIZE tokens).
 */
public class ContextRetrieveInCodeSnippetsTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String identifier = xmlParser.getIdentifierName();
        taskParameters.put("identifier_name", identifier);
        String projectPath = xmlParser.getProject().getBasePath();
        if (projectPath == null || !ContextRetrieveTool.isIdentifier(identifier)) {
            taskParameters.put("retrieve_results", null);
            taskParameters.put("tool_result_scene", "context_retrieve_invalid_identifier");
            return taskParameters;
        }
        // Only the last dotted segment is searched, so com.x.Foo.bar looks for bar. Trimming first
        // matches isIdentifier, which also trims.
        String name = identifier.trim().substring(identifier.trim().lastIndexOf('.') + 1);
        // LinkedHashMap keeps files in the order the search first reports them.
        Map<String, StringBuilder> perFile = new LinkedHashMap<>();
        // search runs before the loop starts, so a thrown or interrupted search leaves perFile
        // empty and the reply becomes context_retrieve_in_code_snippets_not_found.
        try {
            for (SearchResult hit : new RipGrepUtil().search("\\b" + Pattern.quote(name) + "\\b", ".", projectPath)) {
                if (hit.getFilePath().endsWith(".java")) {
                    perFile.computeIfAbsent(hit.getFilePath(), k -> new StringBuilder()).append(hit.getText()).append('\n');
                }
            }
        } catch (IOException e) {
            LogUtil.error("code snippets search error", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see it; the tool then
            // replies with what it has.
            Thread.currentThread().interrupt();
        }
        List<String> blocks = new ArrayList<>();
        perFile.forEach((file, lines) -> blocks.add(file + "\n" + lines.toString().trim()));
        ContextRetrieveTool.putResults(taskParameters, ContextRetrieveTool.limit(blocks),
                "context_retrieve_in_code_snippets");
        return taskParameters;
    }

    @Override
    public String toString() {
        return "ContextRetrieveInCodeSnippetsTool()";
    }
}
