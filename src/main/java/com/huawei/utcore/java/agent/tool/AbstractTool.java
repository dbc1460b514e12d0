/*
 * Serves as the base for agent tools. A subclass receives an XmlParser through init, writes its
 * outcome into the shared taskParameters map during execute, and returns that map. TOOLS is a
 * fixed, read-only list of eight tool names. toolName is not set by init, only through its setter.
 * equals and hashCode compare the parser, the name and the parameter map by value.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.constant.ToolName;
import com.huawei.utcore.java.agent.parser.XmlParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTool {
    /**
     * Wrapped as unmodifiable, so callers that try to add or remove names get
     * UnsupportedOperationException.
     */
    public static final List<String> TOOLS =
            Collections.unmodifiableList(Arrays.asList(
                    ToolName.CONTEXT_RETRIEVE,
                    ToolName.ATTEMPT_COMPLETION,
                    ToolName.LIST_FILES,
                    ToolName.SEARCH_IN_FILES,
                    ToolName.READ_FILE,
                    ToolName.CREATE_FIX_PLAN,
                    ToolName.FIX_TEST_CODE,
                    ToolName.FINISH_FIX_TRAIL
            ));
    /**
     * Implementations fill taskParameters and return it, so the caller gets the same map object
     * the tool holds.
     */
    public abstract Map<String, Object> execute();

    XmlParser xmlParser;
    String toolName;
    /**
     * Each instance gets its own map, but execute adds to it without clearing it first, so keys
     * from an earlier call on the same instance stay unless they are overwritten.
     */
    Map<String, Object> taskParameters = new HashMap<>();

    /**
     * Only stores the parser; subclasses read the project and other inputs from it when execute
     * runs, so init must come first.
     */
    public void init(XmlParser xmlParser) {
        this.xmlParser = xmlParser;
    }

    public XmlParser getXmlParser() {
        return this.xmlParser;
    }

    public String getToolName() {
        return this.toolName;
    }

    public Map<String, Object> getTaskParameters() {
        return this.taskParameters;
    }

    public void setXmlParser(XmlParser xmlParser) {
        this.xmlParser = xmlParser;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public void setTaskParameters(Map<String, Object> taskParameters) {
        this.taskParameters = taskParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AbstractTool)) {
            return false;
        }
        AbstractTool other = (AbstractTool) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisXmlParser = this.getXmlParser();
        Object otherXmlParser = other.getXmlParser();
        if (thisXmlParser == null ? otherXmlParser != null : !thisXmlParser.equals(otherXmlParser)) {
            return false;
        }
        Object thisToolName = this.getToolName();
        Object otherToolName = other.getToolName();
        if (thisToolName == null ? otherToolName != null : !thisToolName.equals(otherToolName)) {
            return false;
        }
        // The parameter map takes part in equality by content, so two tools stop being equal as
        // soon as one of them has executed and filled its map.
        Object thisTaskParameters = this.getTaskParameters();
        Object otherTaskParameters = other.getTaskParameters();
        if (thisTaskParameters == null ? otherTaskParameters != null : !thisTaskParameters.equals(otherTaskParameters)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AbstractTool;
    }

    @Override
    public int hashCode() {
        int prime = 59;
        int result = 1;
        Object parser = this.getXmlParser();
        result = result * prime + (parser == null ? 43 : parser.hashCode());
        Object name = this.getToolName();
        result = result * prime + (name == null ? 43 : name.hashCode());
        Object parameters = this.getTaskParameters();
        result = result * prime + (parameters == null ? 43 : parameters.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AbstractTool(xmlParser=" + this.getXmlParser() + ", toolName=" + this.getToolName() + ", taskParameters=" + this.getTaskParameters() + ")";
    }
}
