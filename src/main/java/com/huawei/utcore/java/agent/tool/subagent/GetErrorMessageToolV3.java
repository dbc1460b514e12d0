/*
 * Checks a generated test file for compile problems and then for runtime failures, and reports the
 * first kind found to the model through the global async request callback. execute resolves the
 * file path, asks CompileUtil for editor problems and then for in-process compile errors, and only
 * if both are empty finds the main test class and runs it. Test results reach the model through
 * onSuccess or the error lambda, not through the return value. A null return marks a bad argument,
 * path or class, while an empty string means a message was or will be sent.
 */
package com.huawei.utcore.java.agent.tool.subagent;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.DTGlobalCallback;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 获取测试文件的编译错误及运行错误并反馈给模型
 *
 */
public class GetErrorMessageToolV3 {
    /**
     * 执行Get Error Message工具并请求模型
     *
     * @param project 当前工程
     * @param modelMessageObj 用户消息对象
     * @param request 请求ToolCall内容
     * @return 当前执行的结果
     */
    public static String execute(Project project, JSONObject modelMessageObj, JSONObject request) {
        // The callback is fetched once and handed to every branch and to the run callbacks, so
        // each outcome, failures included, reaches the model through it.
        TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync = DTGlobalCallback.getCodeAgentSendModelRequestAsync();

        LogUtil.info("in_GetErrorMessageToolV3_execute");
        JSONObject arguments = request.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj, "Error: arguments error");
            return null;
        }
        String testFilePath = arguments.getString("testFilePath");
        // A relative path is joined to the project base path, e.g. src/test/FooTest.java with base
        // /work/app becomes /work/app/src/test/FooTest.java; requireNonNull throws if the project
        // has no base path.
        Path inputPath = Paths.get(testFilePath);
        if (!inputPath.isAbsolute()) {
            String basePath = Objects.requireNonNull(project.getBasePath());
            Path baseDir = Paths.get(basePath);
            testFilePath = Paths.get(baseDir.toString(), testFilePath).toString();
        } else {
            testFilePath = inputPath.toString();
        }
        PsiFile testFile = FileUtils.getPsiFile(testFilePath, project);
        if (Objects.isNull(testFile)) {
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj, "Error: testFilePath error");
            return null;
        }
        LogUtil.info("in_CompileUtil_getProblems");
        // Problems reported for the file's virtual file are checked first; if any exist, the
        // message is sent and the method returns, so the in-process check and the test run are
        // skipped.
        List<CompileProblems> compileProblems = CompileUtil.getProblems(testFile.getVirtualFile(), project);
        LogUtil.info("out_CompileUtil_getProblems: {}", compileProblems.size());
        String compileErrorsMsg = "";
        if (!compileProblems.isEmpty()) {
            compileErrorsMsg = CompileUtil.buildProblems(compileProblems);
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj,
                    String.format("当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n", compileErrorsMsg));
            return "";
        }
        LogUtil.info("in_CompileUtil_getErrorsInProcess");
        // Reached only when the first check found nothing; errors from this second check are sent
        // in the same wrapped format and also end the call before any test runs.
        List<UTErrorMsg> compileErrors = CompileUtil.getErrorsInProcess(testFile);
        LogUtil.info("out_CompileUtil_getErrorsInProcess: {}", compileErrors.size());
        if (!compileErrors.isEmpty()) {
            compileErrorsMsg = CompileUtil.buildErrorMsg(compileErrors);
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj,
                    String.format("当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n", compileErrorsMsg));
            return "";
        }
        // Running tests needs a class, so a file where PsiClassUtil finds none gets a message
        // asking the model to try another way, and null is returned.
        Optional<PsiClass> testFileClass = PsiClassUtil.getMainClass(testFile);
        if (testFileClass.isEmpty()) {
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj, "未找到测试类, 请尝试其他方式");
            return null;
        }
        LogUtil.info("in_RunTestUtil_runTest");
        // runTest gets two callbacks: onSuccess handles the per-method results, and the error
        // lambda forwards the error text to the model and then closes the Run window.
        RunTestUtil.runTest(testFileClass.get(), onSuccess(modelMessageObj, project, codeAgentSendModelRequestAsync),
                error -> {
                    codeAgentSendModelRequestAsync.accept(project, modelMessageObj, error);
                    CoverageUtil.closeWindow(project, "Run");
                });
        LogUtil.info("out_RunTestUtil_runTest");
        LogUtil.info("out_GetErrorMessageToolV3_execute");
        return "";
    }

    /**
     * Builds the handler for test results. A null or empty list asks the model to call
     * GetErrorMessage again and leaves the Run window open; a list with no failing method tells it
     * to end the repair step; otherwise only failing methods' messages are sent, wrapped in
     * error_msg tags, and the window is closed after sending.
     */
    private static Consumer<List<TestMethodExecutionResult>> onSuccess(JSONObject modelMessageObj, Project project,
            TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync) {
        return results -> {
            if (CollectionUtils.isEmpty(results)) {
                codeAgentSendModelRequestAsync.accept(project, modelMessageObj, "当前无结果, 请重新调用'GetErrorMessage'工具进行获取 ");
                return;
            }
            if (results.stream().noneMatch(TestMethodExecutionResult::error)) {
                codeAgentSendModelRequestAsync.accept(project, modelMessageObj, "当前的测试用例经过验证均已运行通过, 请结束修复环节");
                CoverageUtil.closeWindow(project, "Run");
                return;
            }
            // For three results where the first and third fail with messages A and C, runErrorsMsg
            // is A and C joined by the platform line separator.
            String runErrorsMsg =
                    results.stream().filter(TestMethodExecutionResult::error).map(TestMethodExecutionResult::errorMessage)
                            .collect(Collectors.joining(System.lineSeparator()));
            String format = "当前的修复结果没有编译错误，但是存在如下的运行时错误:\n<error_msg>\n%s\n</error_msg>\n";
            String errorMsg = String.format(format, runErrorsMsg);
            codeAgentSendModelRequestAsync.accept(project, modelMessageObj, errorMsg);
            CoverageUtil.closeWindow(project, "Run");
        };
    }

}
