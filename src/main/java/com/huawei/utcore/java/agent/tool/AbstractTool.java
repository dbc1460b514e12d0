package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.constant.ToolName;
import com.huawei.utcore.java.agent.parser.XmlParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for the tools in this package. Subclasses read their inputs from xmlParser, so init must
 * run before execute. They return the inherited taskParameters map.
 */
public abstract class AbstractTool {
    /**
     * Fixed, ordered list of tool names. The wrapper is unmodifiable, so add or remove calls throw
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
    public abstract Map<String, Object> execute();

    XmlParser xmlParser;
    String toolName;
    /**
     * Each instance gets its own map. Entries persist across repeated execute calls on the same
     * instance, and later puts overwrite earlier ones.
     */
    Map<String, Object> taskParameters = new HashMap<>();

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

    /**
     * Includes taskParameters, which execute mutates, so a tool's equality and hash change once it
     * has run.
     */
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
        Object this$xmlParser = this.getXmlParser();
        Object other$xmlParser = other.getXmlParser();
        if (this$xmlParser == null ? other$xmlParser != null : !this$xmlParser.equals(other$xmlParser)) {
            return false;
        }
        Object this$toolName = this.getToolName();
        Object other$toolName = other.getToolName();
        if (this$toolName == null ? other$toolName != null : !this$toolName.equals(other$toolName)) {
            return false;
        }
        Object this$taskParameters = this.getTaskParameters();
        Object other$taskParameters = other.getTaskParameters();
        if (this$taskParameters == null ? other$taskParameters != null : !this$taskParameters.equals(other$taskParameters)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof AbstractTool;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $xmlParser = this.getXmlParser();
        result = result * PRIME + ($xmlParser == null ? 43 : $xmlParser.hashCode());
        Object $toolName = this.getToolName();
        result = result * PRIME + ($toolName == null ? 43 : $toolName.hashCode());
        Object $taskParameters = this.getTaskParameters();
        result = result * PRIME + ($taskParameters == null ? 43 : $taskParameters.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AbstractTool(xmlParser=" + this.getXmlParser() + ", toolName=" + this.getToolName() + ", taskParameters=" + this.getTaskParameters() + ")";
    }
}
