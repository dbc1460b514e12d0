/*
 * Ends a task. It always marks the result as attempt_completion and should_stop. Under workflow
 * version V2 it also stores a fix-end result in the project's WorkFlowContext and empties the
 * context's next-task parameters. It then generates the test file for the context's source method.
 * When the context is a sub-agent, it sends a success message back through the context's
 * asynchronous model-request callback.
 */
package com.huawei.utcore.java.agent.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.bean.WorkFlowVersion;
import com.huawei.utcore.java.agent.util.TaskEntry;

import java.util.HashMap;
import java.util.Map;

public class AttemptCompletionTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("tool_result_scene", "attempt_completion");
        taskParameters.put("should_stop", true);
        // The context is looked up per project, so this tool shares state with every other tool
        // that uses the same project.
        WorkFlowContext context = WorkFlowContext.getInstance(xmlParser.getProject());
        WorkFlowVersion workFlowVersion = context.getWorkFlowVersion();
        // For any version other than V2, only the two flags above are returned and the context is
        // left untouched.
        if (workFlowVersion == WorkFlowVersion.V2) {
            Map<String, Object> fixResult = new HashMap<>();
            fixResult.put("tool_result_scene", "fix_test_code_fix_end");
            context.setFixResult(fixResult);
            // Emptying the next-task parameter map means no parameters remain queued in the
            // context for a following step.
            context.getNextTaskParameters().clear();

            TaskEntry.generateTestFile(context.getSourceMethod());
            taskParameters.put("should_stop", true);
            if (context.isSubAgent()) {
                String result = "Success: fix test code success";
                JSONObject messageObj = context.getMessageObj();
                // The callback receives the project, the context's stored message object and the
                // fixed success text, in that order.
                context.getCodeAgentSendModelRequestAsync().accept(xmlParser.getProject(), messageObj, result);
            }
        }
        return taskParameters;
    }

    @Override
    public String toString() {
        return "AttemptCompletionTool()";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AttemptCompletionTool)) {
            return false;
        }
        AttemptCompletionTool other = (AttemptCompletionTool) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The tool has no fields of its own, so equality rests fully on the parser, name and
        // parameter map compared in AbstractTool.
        if (!super.equals(o)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        // Narrowing canEqual stops an AttemptCompletionTool from equalling a different tool
        // subclass whose inherited fields happen to match.
        return other instanceof AttemptCompletionTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
