/*
 * Checks two readers of a PIT HTML report for Grader.java kept under test resources.
 * PreProcessUtil.parseMutationReport takes the report and the PSI of grade, parsed from a copy of
 * the mut project. It returns the mutants that survived or had no coverage, each as its source
 * line plus a comment naming the mutator and the status, joined by <br>.
 * FileUtil.parseMutationCoverage counts killed and total mutants, and gives zeros for a file that
 * does not exist.
 */
package com.huawei.utcore.java.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.MutationCoverage;
import com.huawei.utcore.java.agent.util.FileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import host.HostRun;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a PIT source-file report (a cut of the one PIT 1.22.0 wrote for the sample project mut). */
class MutationReportTest {
    /**
     * A relative path, so the tests rely on the working directory being the module folder.
     */
    private static final File REPORT = new File("src/test/resources/pit/Grader.java.html");

    @Test
    void survivingAndUncoveredMutantsOfTheMethodWithTheirSourceLines(@TempDir Path dir) {
        Path folder = HostRun.copyProject("mut", dir);
        PsiJavaFile file = (PsiJavaFile) FileUtils.getPsiFile(folder.resolve("src/main/java/demo/Grader.java").toFile(),
            new ProjectImpl(folder));
        PsiMethod grade = ReadAction.compute(() -> file.getClasses()[0].findMethodsByName("grade", false)[0]);

        // orElseThrow fails the test if the report yields no result for grade.
        String survivors = PreProcessUtil.parseMutationReport(REPORT, grade).orElseThrow().get("mutation_error_message");

        String[] entries = survivors.split("<br>");
        // Three entries and no KILLED text, so killed mutants are left out of the message.
        assertEquals(3, entries.length, survivors);
        // A survivor also lists the tests that covered it, each by its JUnit Platform unique id.
        assertEquals("if (score < 0 || score > 100) { // changed conditional boundary → SURVIVED Covered by tests: "
            + "demo.GraderTest.[engine:junit-jupiter]/[class:demo.GraderTest]/[method:gradesHighAndLowScores()]", entries[0]);
        // An uncovered mutant ends with NO_COVERAGE and names no tests.
        assertEquals("return \"B\"; // replaced return value with \"\" for demo/Grader::grade → NO_COVERAGE", entries[2]);
        assertFalse(survivors.contains("KILLED"), survivors);
    }

    @Test
    void killedAndTotalMutants() {
        MutationCoverage coverage = FileUtil.parseMutationCoverage(REPORT);

        // The 3 surviving or uncovered mutants plus 2 killed ones make 5 in all.
        assertEquals(new MutationCoverage(2, 5), coverage);
        // A missing report gives zero killed out of zero instead of an exception.
        assertEquals(new MutationCoverage(0, 0), FileUtil.parseMutationCoverage(new File("no-such-report.html")));
    }
}
