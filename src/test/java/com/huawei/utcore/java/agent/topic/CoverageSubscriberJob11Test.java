package com.huawei.utcore.java.agent.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The uncovered lines of the source method, as the incremental question gets them. */
class CoverageSubscriberJob11Test {
    @TempDir
    Path dir;

    @Test
    void listsOnlyTheMethodsUncoveredLines() throws Exception {
        Path source = dir.resolve("src/main/java/demo/Grader.java");
        Files.createDirectories(source.getParent());
        Files.copy(Paths.get("src/test/resources/projects/grader/src/main/java/demo/Grader.java"), source);
        Project project = new ProjectImpl(dir);
        try {
            WorkFlowContext context = WorkFlowContext.getInstance(project);
            PsiFile file = ReadAction.compute(() -> FileUtils.getPsiFile(source.toFile(), project));
            context.setSourceFile(file);
            context.setSourceMethod(((PsiJavaFile) file).getClasses()[0].findMethodsByName("grade", false)[0]);
            List<String> questions = new ArrayList<>();
            context.setAddQuestion((p, question) -> questions.add(question));
            // 1-based lines: 2 and 13 lie outside the method, 5 is covered
            Map<Integer, Boolean> coverage = new LinkedHashMap<>(Map.of(2, false));
            coverage.put(5, true);
            coverage.put(6, false);
            coverage.put(11, false);
            coverage.put(13, false);
            context.setCoverage(coverage);
            new CoverageSubscriber().onFlagChanged(context);
            assertEquals("Line 5: \"            throw new IllegalArgumentException(\"negative score\");\"\n"
                + "Line 10: \"        return \"B\";\"\n", context.getUncoveredLines());
            assertEquals(1, questions.size());
        } finally {
            Disposer.dispose(project);
        }
    }
}
