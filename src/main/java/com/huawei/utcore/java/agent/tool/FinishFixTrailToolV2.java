/*
 * Checks the test file after a fix round and reports the outcome to the workflow. It reformats the
 * file, compiles it, and runs the tests only when compilation is clean. Each outcome goes into
 * taskParameters as a tool_result_scene, together with the line-numbered test code and, on
 * failure, an error message. Most outcomes also refresh the project snapshot with compile and
 * execute error counts. The shared WorkFlowContext supplies the test file and the round counter
 * and stores the latest error message.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.bean.UTFixErrorsMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.java.agent.bean.Snapshot;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.AgentPreProcessSubUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.agent.util.SnapshotUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FinishFixTrailToolV2 extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        Project project = xmlParser.getProject();

        WorkFlowContext context = WorkFlowContext.getInstance(project);
        PsiFile testFile = context.getTestFile();
        // Reformatting comes first so that the compile check and the numbered test_code text both
        // see the same reformatted content.
        PostProcessUtil.reformat(testFile);

        // The list is created outside the lambda and filled inside it, because a lambda cannot
        // reassign a local variable. runProcessWithProgressSynchronously blocks until the task
        // ends, so the list is complete when it is read.
        List<UTFixErrorsMsg> dtErrors = new ArrayList<>();

        LogUtil.info("in_runProcessWithProgressSynchronously_FinishFixTrailToolV2");
        long start = System.currentTimeMillis();
        ProcessUtil.runProcessWithProgressSynchronously(project, () -> {
            dtErrors.addAll(CompileUtil.getUTFixErrors(testFile));
        });
        long end = System.currentTimeMillis();
        LogUtil.info("out_runProcessWithProgressSynchronously_FinishFixTrailToolV2: {}", end - start);

        String testCodeAddLineNum = ContentUtil.addLineNumber(testFile.getText());
        // Compile errors end the check here without running tests; the snapshot records the error
        // count as compile errors and -1 as execute errors.
        if (!dtErrors.isEmpty()) {
            String errorMsg = AgentPreProcessSubUtil.concatenateErrorMsgs(dtErrors);
            taskParameters.put("test_code", testCodeAddLineNum);
            taskParameters.put("error_msg", errorMsg);
            taskParameters.put("tool_result_scene", "compile_error");
            context.setErrorMsg(errorMsg);

            Snapshot newSnapShot = new Snapshot();
            newSnapShot.setCompileErrorNum(dtErrors.size());
            newSnapShot.setExecuteErrorNum(-1);
            SnapshotUtil.refreshSnapshot(project, newSnapShot);
            return taskParameters;
        }

        // A blank test output counts as a passing run. Any other output becomes error_msg, and
        // output starting with "EXEC FAILED" returns as maven_build_failed without refreshing the
        // snapshot.
        String output = RunTestUtil.runTest(testFile);
        if (StringUtils.isNotBlank(output)) {
            if (output.startsWith("EXEC FAILED")) {
                taskParameters.put("error_msg", output);
                taskParameters.put("test_code", testCodeAddLineNum);
                taskParameters.put("tool_result_scene", "maven_build_failed");
                context.setErrorMsg(output);
                return taskParameters;
            }
            taskParameters.put("error_msg", output);
            taskParameters.put("test_code", testCodeAddLineNum);
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(xmlParser.getProject());
            // Rounds above 3 are reported as round_limit_exceed instead of execute_error. For
            // example, round 4 takes this branch while round 3 falls through, and both record the
            // same snapshot counts.
            if (workFlowContext.getRound() > 3) {
                taskParameters.put("tool_result_scene", "round_limit_exceed");
                WorkFlowContext.getInstance(xmlParser.getProject()).setErrorMsg(output);
                Snapshot newSnapShot = new Snapshot();
                newSnapShot.setCompileErrorNum(0);
                newSnapShot.setExecuteErrorNum(-1);
                SnapshotUtil.refreshSnapshot(xmlParser.getProject(), newSnapShot);
                return taskParameters;
            }
            taskParameters.put("tool_result_scene", "execute_error");
            context.setErrorMsg(output);
            Snapshot newSnapShot = new Snapshot();
            newSnapShot.setCompileErrorNum(0);
            newSnapShot.setExecuteErrorNum(-1);
            SnapshotUtil.refreshSnapshot(project, newSnapShot);
            return taskParameters;
        }
        // On success both counts are 0 and error_msg is empty; the workflow context's error
        // message is left as it was.
        taskParameters.put("test_code", testCodeAddLineNum);
        taskParameters.put("tool_result_scene", "execute_success");
        Snapshot newSnapShot = new Snapshot();
        newSnapShot.setCompileErrorNum(0);
        newSnapShot.setExecuteErrorNum(0);
        SnapshotUtil.refreshSnapshot(project, newSnapShot);
        taskParameters.put("error_msg", "");
        taskParameters.put("tool_result_scene", "execute_success");
        return taskParameters;
    }

    @Override
    public String toString() {
        return "FinishFixTrailToolV2()";
    }

    @Override
    public boolean equals(Object o) {
        // Uses the canEqual pattern: both objects must accept each other as this type, and the
        // rest is left to AbstractTool.equals. hashCode delegates the same way because this class
        // adds no fields.
        if (o == this) return true;
        if (!(o instanceof FinishFixTrailToolV2)) return false;
        FinishFixTrailToolV2 other = (FinishFixTrailToolV2) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FinishFixTrailToolV2;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
