/*
 * Opens the mut project in a ProjectImpl, sets Grader.grade as the workflow's source method and
 * calls PomUtil.addPitestPlugin on the first module. The pom is then checked with all whitespace
 * stripped. The first test also calls restorePitestPomFromBackup, which must write back the exact
 * original bytes and leave the context's saved pom content empty. The second test starts from a
 * pom that already has pitest-maven, which keeps its version but has its configuration replaced.
 */
package com.huawei.utcore.java.agent.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.psi.PsiJavaFile;

import host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pitest plug-in in the module's pom: added for the source class, then the pom put back as it was. */
class PomUtilTest {
    @Test
    void addsThePluginForTheSourceClassAndRestoresThePomByteForByte(@TempDir Path dir) throws Exception {
        Path folder = HostRun.copyProject("mut", dir);
        // The raw bytes are kept so the restore can be checked byte for byte, including whitespace
        // and line endings.
        byte[] original = Files.readAllBytes(folder.resolve("pom.xml"));
        Project project = open(folder);

        PomUtil.addPitestPlugin(ModuleManager.getInstance(project).getModules()[0]);

        // Removing every whitespace character makes the check independent of how the pom is
        // indented after the edit.
        String pom = Files.readString(folder.resolve("pom.xml")).replaceAll("\\s", "");
        // The class under test is demo.Grader, and the target test is the same name plus Test. The
        // plugin comes at 1.22.0 with the JUnit 5 plugin dependency at 1.2.3.
        assertTrue(pom.contains("<build><plugins><plugin><groupId>org.pitest</groupId><artifactId>pitest-maven</artifactId>"
            + "<version>1.22.0</version><dependencies><dependency><groupId>org.pitest</groupId>"
            + "<artifactId>pitest-junit5-plugin</artifactId><version>1.2.3</version></dependency></dependencies>"
            + "<configuration><targetClasses><param>demo.Grader</param></targetClasses><targetTests>"
            + "<param>demo.GraderTest</param></targetTests></configuration></plugin></plugins></build>"), pom);

        PomUtil.restorePitestPomFromBackup(project);

        assertArrayEquals(original, Files.readAllBytes(folder.resolve("pom.xml")));
        // After the restore, the pom content held by WorkFlowContext is the empty string.
        assertEquals("", WorkFlowContext.getInstance(project).getPomContent());
    }

    @Test
    void reusesAnExistingPluginAndReplacesItsConfiguration(@TempDir Path dir) throws Exception {
        Path folder = HostRun.copyProject("mut", dir);
        Path pomFile = folder.resolve("pom.xml");
        // A build section is added just before </project>, with pitest-maven at 1.17.0 and a
        // mutators configuration.
        Files.writeString(pomFile, Files.readString(pomFile).replace("</project>", "<build><plugins><plugin>"
            + "<groupId>org.pitest</groupId><artifactId>pitest-maven</artifactId><version>1.17.0</version>"
            + "<configuration><mutators><mutator>STRONGER</mutator></mutators></configuration>"
            + "</plugin></plugins></build></project>"));
        Project project = open(folder);

        PomUtil.addPitestPlugin(ModuleManager.getInstance(project).getModules()[0]);

        String pom = Files.readString(pomFile).replaceAll("\\s", "");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences. Exactly one pitest-maven must remain.
        assertEquals(1, pom.split("<artifactId>pitest-maven</artifactId>", -1).length - 1, pom);
        // The existing plugin's version is kept rather than set to 1.22.0.
        assertTrue(pom.contains("<version>1.17.0</version>"), pom);
        assertTrue(pom.contains("<artifactId>pitest-junit5-plugin</artifactId>"), pom);
        assertTrue(pom.contains("<targetClasses><param>demo.Grader</param></targetClasses>"), pom);
        // The old configuration, mutators included, is dropped rather than merged.
        assertFalse(pom.contains("mutators"), pom);
    }

    /** The project with Grader.grade as the workflow's source method. */
    private static Project open(Path folder) {
        // The PSI file is fetched first. The method lookup then runs inside ReadAction.compute.
        Project project = new ProjectImpl(folder);
        PsiJavaFile file = (PsiJavaFile) FileUtils.getPsiFile(folder.resolve("src/main/java/demo/Grader.java").toFile(), project);
        WorkFlowContext.getInstance(project)
            .setSourceMethod(ReadAction.compute(() -> file.getClasses()[0].findMethodsByName("grade", false)[0]));
        return project;
    }
}
