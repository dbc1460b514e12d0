/*
 * Collects per-method results from test runs shown in the IDE's run content.
 * getTestMethodsExecutionResults scans every run descriptor whose display name occurs inside the
 * given class name. For each SMTRunner console among them, it walks the result tree depth-first
 * through traverseTestProxies, which appends one result per leaf node. A blank class name yields
 * an empty immutable list.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.stacktrace.DiffHyperlink;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TestExecutionUtil {
    /**
     * 获取测试方法执行结果
     */
    public static List<TestMethodExecutionResult> getTestMethodsExecutionResults(Project project, String testClassName) {
        if (StringUtils.isBlank(testClassName)) {
            LogUtil.warn("testClassName is null or empty");
            return List.of();
        }
        List<TestMethodExecutionResult> allResults = new ArrayList<>();
        RunContentManager contentManager = RunContentManager.getInstance(project);
        for (RunContentDescriptor descriptor : contentManager.getAllDescriptors()) {
            ExecutionConsole console = descriptor.getExecutionConsole();
            // Matching is by substring: a descriptor named "FooTest" matches the class name
            // "com.x.FooTest". Descriptors that do not match are logged and skipped.
            if (!testClassName.contains(descriptor.getDisplayName())) {
                LogUtil.warn("testClassName={}, displayName={}", testClassName, descriptor.getDisplayName());
                continue;
            }
            // Consoles that are not SMTRunnerConsoleView contribute nothing.
            if (console instanceof SMTRunnerConsoleView) {
                SMTRunnerConsoleView smConsole = (SMTRunnerConsoleView) console;
                SMTestProxy root = smConsole.getResultsViewer().getTestsRootNode().getRoot();
                // Results accumulate across every matching descriptor, so several runs of the same
                // class can add entries for the same method.
                traverseTestProxies(root, allResults);
            }
        }
        return allResults;
    }

    /**
     * 遍历测试结果代理
     *
     * @param proxy   SMTestProxy
     * @param results 测试用例结果集
     */
    private static void traverseTestProxies(@NotNull SMTestProxy proxy, List<TestMethodExecutionResult> results) {
        // 如果是具体的测试用例（末端节点）
        if (proxy.isLeaf()) {
            String errorMessage = proxy.getErrorMessage();
            DiffHyperlink diffViewerProvider = proxy.getDiffViewerProvider();
            // When a comparison diff exists, expected and actual are appended. For example, "boom"
            // becomes "boom\nExpected: 1\nActual: 2".
            if (diffViewerProvider != null) {
                String expected = diffViewerProvider.getLeft();
                String actual = diffViewerProvider.getRight();
                errorMessage = String.format("%s\nExpected: %s\nActual: %s", errorMessage, expected, actual);
            }
            TestMethodExecutionResult result = TestMethodExecutionResult.builder()
                .testMethodName(proxy.getName())
                .magnitude(proxy.getMagnitudeInfo())
                .error(errorMessage)
                .stacktrace(proxy.getStacktrace())
                .build();
            results.add(result);
        } else {
            // 递归遍历子节点
            for (SMTestProxy child : proxy.getChildren()) {
                traverseTestProxies(child, results);
            }
        }
    }

}
