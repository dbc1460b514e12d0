/*
 * Resolves an identifier to its declarations in four steps. execute validates the name,
 * findDeclarations runs one regex search over the project and keeps the .java hits, declarationAt
 * expands each hit line into the whole declaration read from disk, and limit joins the blocks
 * under the token cap. isIdentifier, putResults and limit are package-level helpers that the other
 * two context_retrieve tools reuse, so scenes and size handling match across all three.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.constant.Constant;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.RipGrepUtil;
import com.huawei.utcore.java.agent.util.RipGrepUtil.SearchResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * context_retrieve: finds where an identifier (class, method or variable) is declared in the
 * project's Java sources and returns the declarations, up to Constant.TOKEN_SIZE tokens.
 */
public class ContextRetrieveTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String identifier = xmlParser.getIdentifierName();
        taskParameters.put("identifier_name", identifier);
        String projectPath = xmlParser.getProject().getBasePath();
        if (projectPath == null || !isIdentifier(identifier)) {
            taskParameters.put("retrieve_results", null);
            taskParameters.put("tool_result_scene", "context_retrieve_invalid_identifier");
            return taskParameters;
        }
        String results = findDeclarations(projectPath, identifier.trim());
        putResults(taskParameters, results, "context_retrieve");
        return taskParameters;
    }

    /**
     * Whether the text is a (possibly qualified) Java identifier.
     */
    static boolean isIdentifier(String identifier) {
        // Accepts dotted names made of Java identifier characters after trimming. For example,
        // "java.util.List" and " foo " pass, while "a..b", "1x" and "List<String>" fail.
        return identifier != null && identifier.trim().matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    /**
     * Puts retrieve_results and the scene (prefix_success / prefix_not_found).
     */
    static void putResults(Map<String, Object> taskParameters, String results, String scenePrefix) {
        // Empty results count as not found, so the "" returned by a failed search reads the same
        // as no match.
        if (results == null || results.isEmpty()) {
            taskParameters.put("retrieve_results", null);
            taskParameters.put("tool_result_scene", scenePrefix + "_not_found");
        } else {
            taskParameters.put("retrieve_results", results);
            taskParameters.put("tool_result_scene", scenePrefix + "_success");
        }
    }

    /**
     * Declarations of the identifier (its last segment when qualified) in the .java files under
     * the project root, each as "path:line" followed by the numbered declaration.
     */
    static String findDeclarations(String projectPath, String identifier) {
        String name = identifier.substring(identifier.lastIndexOf('.') + 1);
        String quoted = Pattern.quote(name);
        // The regex has three alternatives. The first is a type keyword before the name. The
        // second is a line of type-like words, whitespace, then the name and "(" with no ";" after
        // it, which matches method or constructor headers; it excludes calls ending in ";" and
        // lines starting with return, new or else. The third is a field or variable whose name is
        // followed by "=" or ";", excluding lines starting with return.
        String regex = "\\b(class|interface|enum|record|@interface)\\s+" + quoted + "\\b"
                + "|^\\s*(?!return\\b|new\\b|else\\b)[\\w.$<>\\[\\],? ]+\\s+" + quoted + "\\s*\\([^;]*$"
                + "|^\\s*(?!return\\b)[\\w.$<>\\[\\],? ]+\\s+" + quoted + "\\s*(=|;)";
        List<SearchResult> hits;
        try {
            hits = new RipGrepUtil().search(regex, ".", projectPath);
        } catch (IOException e) {
            LogUtil.error("context retrieve search error", e);
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
        // LinkedHashSet drops identical blocks while keeping the order of the search results.
        Set<String> blocks = new LinkedHashSet<>();
        for (SearchResult hit : hits) {
            if (!hit.getFilePath().endsWith(".java")) {
                continue;
            }
            // Each block is "path:line" followed by the numbered declaration. For example,
            // "src/A.java:12" is followed by "12: int foo() {" and the lines after it.
            blocks.add(hit.getFilePath() + ":" + hit.getLineNumber() + "\n"
                    + declarationAt(Paths.get(projectPath, hit.getFilePath()), hit.getLineNumber()));
        }
        return limit(new ArrayList<>(blocks));
    }

    /**
     * The declaration starting at a line: up to its terminating ';', or the balanced braces of its
     * body, numbered with the file's line numbers.
     */
    static String declarationAt(Path file, int lineNumber) {
        // The file is read from disk as UTF-8. An unreadable file gives an empty body, but the
        // caller still adds the path:line header.
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean opened = false;
        // Every '{' and '}' on a line counts. The scan stops once a brace has opened and depth is
        // back to zero, or, while no brace has opened, at a line ending in ';'. For "int f() {",
        // "return 1;", "}" the depths are 1, 1 and 0, so all three lines are kept. For "int f();"
        // only that line is kept. A lineNumber past the end gives "".
        for (int i = lineNumber - 1; i < lines.size(); i++) {
            String line = lines.get(i);
            text.append(i + 1).append(": ").append(line).append('\n');
            for (char c : line.toCharArray()) {
                if (c == '{') {
                    depth++;
                    opened = true;
                } else if (c == '}') {
                    depth--;
                }
            }
            if ((opened && depth <= 0) || (!opened && line.trim().endsWith(";"))) {
                break;
            }
        }
        return text.toString().trim();
    }

    /**
     * Joins the blocks while they fit into Constant.TOKEN_SIZE tokens.
     */
    static String limit(List<String> blocks) {
        // Blocks are added whole or not at all. If the first block alone is over the cap, its
        // first TOKEN_SIZE characters are kept. A truncation note then ends the text and later
        // blocks are dropped. An empty list gives "".
        StringBuilder out = new StringBuilder();
        for (String block : blocks) {
            // Tokens are counted on the whole joined candidate, so the "\n\n" separators count
            // toward the cap as well.
            String candidate = out.length() == 0 ? block : out + "\n\n" + block;
            if (ContentUtil.calculateToken(candidate) > Constant.TOKEN_SIZE) {
                if (out.length() == 0) {
                    out.append(block, 0, Math.min(block.length(), Constant.TOKEN_SIZE));
                }
                out.append("\n\n[Results truncated due to size limit]");
                break;
            }
            out.setLength(0);
            out.append(candidate);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "ContextRetrieveTool()";
    }
}
