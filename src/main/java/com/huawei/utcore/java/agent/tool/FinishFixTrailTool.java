/*
 * Checks the current test file from the project's WorkFlowContext in up to two stages: compile
 * problems first, then a test run only if it compiles. The first stage that fails returns
 * compile_error or execute_error with the numbered test code and the message. That message is also
 * stored in the context. Every outcome records a Snapshot of error counts for the project, and
 * only a clean run reports execute_success with an empty error_msg.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.agent.util.SnapshotUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FinishFixTrailTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        Project project = xmlParser.getProject();
        // The file comes from the shared context, not from the parser, which only supplies the
        // project; the context must already hold a non-null test file.
        PsiFile testFile = WorkFlowContext.getInstance(project).getTestFile();
        List<CompileProblems> errors = CompileUtil.getProblems(testFile.getVirtualFile(), project);
        // Numbered once, before branching, because all three outcomes return the same numbered
        // text under test_code.
        String testCodeAddLineNum = ContentUtil.addLineNumber(testFile.getText());
        if (!errors.isEmpty()) {
            String errorMsg = CompileUtil.buildProblems(errors);
            taskParameters.put("test_code", testCodeAddLineNum);
            taskParameters.put("error_msg", errorMsg);
            taskParameters.put("tool_result_scene", "compile_error");

            WorkFlowContext.getInstance(project).setErrorMsg(errorMsg);
            Snapshot newSnapShot = new Snapshot();
            // The compile count is the number of problems found, for example 3 problems gives 3.
            // An execute count of -1 marks that the tests did not run.
            newSnapShot.setCompileErrorNum(errors.size());
            newSnapShot.setExecuteErrorNum(-1);
            SnapshotUtil.refreshSnapshot(project, newSnapShot);
            return taskParameters;
        }

        // Reached only with zero compile problems, so tests are never run on code that fails to
        // compile.
        final String output = RunTestUtil.runTest(testFile);
        // Any non-blank output counts as a failure, while empty or whitespace-only output counts
        // as a pass.
        if (StringUtils.isNotBlank(output)) {
            taskParameters.put("error_msg", output);
            taskParameters.put("test_code", testCodeAddLineNum);
            taskParameters.put("tool_result_scene", "execute_error");

            WorkFlowContext.getInstance(project).setErrorMsg(output);
            Snapshot newSnapShot = new Snapshot();
            newSnapShot.setCompileErrorNum(0);
            // The code compiled, so the compile count is 0, while -1 again marks a failed run
            // rather than a number of failing tests.
            newSnapShot.setExecuteErrorNum(-1);
            SnapshotUtil.refreshSnapshot(project, newSnapShot);
            return taskParameters;
        }

        taskParameters.put("test_code", testCodeAddLineNum);
        taskParameters.put("tool_result_scene", "execute_success");
        Snapshot newSnapShot = new Snapshot();
        newSnapShot.setCompileErrorNum(0);
        // 0 and 0 is the only snapshot that records both a clean compile and a passing run.
        newSnapShot.setExecuteErrorNum(0);
        SnapshotUtil.refreshSnapshot(project, newSnapShot);
        // An empty string rather than no key lets callers read error_msg the same way in all three
        // outcomes.
        taskParameters.put("error_msg", "");
        taskParameters.put("tool_result_scene", "execute_success");
        return taskParameters;
    }

    @Override
    public String toString() {
        return "FinishFixTrailTool()";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FinishFixTrailTool)) {
            return false;
        }
        FinishFixTrailTool other = (FinishFixTrailTool) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Equality depends only on the inherited parser, name and parameter map, since this tool
        // declares no fields.
        if (!super.equals(o)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof FinishFixTrailTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
