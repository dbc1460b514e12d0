/*
 * Copies the "shop" sample into a temp folder, opens it as a ProjectImpl and resolves Cart.total
 * as the target method. It stores the canonical CartTest.java path in the project's
 * WorkFlowContext. The tests cover GenerateXmlParser's write-path check and XML errors,
 * PostProcessUtil's merge and CheckUtils' required-tag check. Each test gets a fresh copy before
 * it runs and disposes it afterwards.
 */
package com.huawei.utcore.java.agent.parser.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.PsiFileUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import host.HostRun;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The rules generation rests on: the test file path check, merging, required tags and XML errors. */
class GenerateXmlParserTest {
    @TempDir
    Path dir;

    private Project project;

    private PsiMethod total;

    private String testFilePath;

    @BeforeEach
    void open() throws Exception {
        // Set before the project is created so AWT code loaded with it runs without a display.
        System.setProperty("java.awt.headless", "true");
        Path folder = HostRun.copyProject("shop", dir);
        project = new ProjectImpl(folder);
        File cart = folder.resolve("src/main/java/shop/Cart.java").toFile();
        // false in findMethodsByName leaves out superclass methods, and [0] takes the first
        // overload named total.
        total = ReadAction.compute(() ->
            ((PsiJavaFile) FileUtils.getPsiFile(cart, project)).getClasses()[0].findMethodsByName("total", false)[0]);
        // Stored canonical; the write test expects a path with "../shop/" to resolve to this same
        // file.
        testFilePath = folder.resolve("src/test/java/shop/CartTest.java").toFile().getCanonicalPath();
        WorkFlowContext.getInstance(project).setTestFilePath(testFilePath);
    }

    @AfterEach
    void close() {
        // Disposing the project releases it before the next test opens a new copy.
        Disposer.dispose(project);
    }

    private Map<String, Object> parse(String xml) {
        // Each parse builds a new parser bound to Cart.total.
        return new GenerateXmlParser(xml, total).parse();
    }

    @Test
    void writeToFileAcceptsOnlyTheContextsTestFile() {
        // A write to any other path is refused: the reply names the allowed path in
        // test_code_path, and no file is created.
        Map<String, Object> refused = parse("<write_to_file><path>src/test/java/shop/Other.java</path>"
            + "<content>class Other {}</content></write_to_file>");
        assertEquals("write_test_code_path_is_invalid", refused.get("response_error_scene"));
        assertEquals(testFilePath, refused.get("test_code_path"));
        assertFalse(new File(testFilePath).exists());
        // "shop/../shop/CartTest.java" normalises to the allowed file, so the write has no error
        // scene and creates the file.
        Map<String, Object> written = parse("<write_to_file><path>src/test/java/shop/../shop/CartTest.java</path>"
            + "<content>class CartTest {}</content></write_to_file>");
        assertFalse(written.containsKey("response_error_scene"), written.toString());
        assertTrue(new File(testFilePath).exists());
    }

    @Test
    void mergeAddsOnlyWhatTheExistingTestClassLacks() {
        // Target has import List, field a and an empty one(). The generated class adds import Map
        // and field b, gives one() a body and adds two().
        PsiJavaFile target = (PsiJavaFile) PsiFileUtil.createPsiJavaFile(project, "CartTest.java",
            "import java.util.List;\nclass CartTest {\n    int a;\n    void one() {}\n}\n");
        PsiJavaFile generated = (PsiJavaFile) PsiFileUtil.createPsiJavaFile(project, "Test.java",
            "import java.util.Map;\nclass CartTest {\n    int a;\n    int b;\n    void one() { int x; }\n"
                + "    void two() {}\n}\n");
        // The merge edits PSI, so it runs inside a write command.
        WriteCommandAction.runWriteCommandAction(project, () -> PostProcessUtil.mergeTestFile(target, generated));
        String merged = ReadAction.compute(target::getText);
        assertTrue(merged.contains("import java.util.Map;") && merged.contains("int b;") && merged.contains("void two()"),
            merged);
        // Existing members win: the new import, field and method are added, one() appears once,
        // and the generated body "int x;" is dropped.
        assertEquals(merged.indexOf("void one()"), merged.lastIndexOf("void one()"), merged);
        assertFalse(merged.contains("int x;"), merged);
    }

    @Test
    void missingRequiredTagsAreNamed() {
        Map<String, Object> taskParameters = new HashMap<>();
        // Only "other" is present, so both required tags are missing. The missing names come back
        // comma-joined in sorted order, "content,path", even though Set.of has no order.
        assertFalse(CheckUtils.checkRequiredTags(Set.of("other"), Set.of("path", "content"), taskParameters));
        assertEquals("invalid_tool_label", taskParameters.get("response_error_scene"));
        assertEquals("content,path", taskParameters.get("missing_label_names"));
        // An extra tag "x" beyond the required ones still passes.
        assertTrue(CheckUtils.checkRequiredTags(Set.of("path", "content", "x"), Set.of("path", "content"),
            new HashMap<>()));
    }

    @Test
    void repliesThatAreNoToolCallGetAnErrorScene() {
        // An unclosed path tag makes the reply invalid_xml with a non-empty error_msg and a
        // tool_names list that includes write_to_file.
        Map<String, Object> broken = parse("<read_file><path>a</read_file>");
        assertEquals("invalid_xml", broken.get("response_error_scene"));
        assertTrue(String.valueOf(broken.get("error_msg")).length() > 0);
        assertTrue(broken.get("tool_names").toString().contains("write_to_file"));
        assertEquals("invalid_tool_call", parse("I will write the tests now.").get("response_error_scene"));
    }
}
