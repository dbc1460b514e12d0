// Stand-in for IntelliJ's CoverageLineMarkerRenderer: the coverage gutter of a file, giving the LineData
// of each 0-based editor line.
package com.intellij.coverage;

import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.rt.coverage.data.LineData;

import java.util.Map;
import java.util.TreeMap;

public class CoverageLineMarkerRenderer implements LineMarkerRenderer {
    private final Map<Integer, LineData> lines;

    /** @param lines LineData by 0-based line */
    public CoverageLineMarkerRenderer(Map<Integer, LineData> lines) {
        this.lines = new TreeMap<>(lines);
    }

    public LineData getLineData(int lineNumber) {
        return lines.get(lineNumber);
    }
}
