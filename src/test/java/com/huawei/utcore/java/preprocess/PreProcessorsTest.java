/*
 * Runs single preprocessors, or small sets of them, through PreProcessUtil.parseContext on methods
 * of the ledger project's Shapes class, and checks the keys each one writes into the context.
 * Before each test the project is copied to a fresh temporary folder and Shapes.java is parsed
 * into a PSI file. The context helper finds a method by name under a read action and runs the
 * chosen processors for the given test and mock frameworks. It then turns the result into JSON,
 * through Gson and then fastjson, so assertions read fields by their serialized names.
 */
package com.huawei.utcore.java.preprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import host.HostRun;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** Each processor's part of a method's context, on Shapes of the sample project ledger. */
class PreProcessorsTest {
    @TempDir
    Path dir;

    /**
     * Set anew before each test; the helpers read only its first class, Shapes.
     */
    private PsiJavaFile shapes;

    @BeforeEach
    void open() {
        Path folder = HostRun.copyProject("ledger", dir);
        // The PSI file is built on a ProjectImpl rooted at the copied folder rather than on an
        // opened IDE project.
        shapes = (PsiJavaFile) FileUtils.getPsiFile(folder.resolve("src/main/java/ledger/Shapes.java").toFile(),
            new ProjectImpl(folder));
    }

    @SafeVarargs
    private JSONObject context(String method, TestFrameworkEnum test, MockFrameworkEnum mock,
        Class<? extends PreProcessor>... processors) {
        // Takes the first method of that name declared in Shapes itself, ignoring inherited ones;
        // PSI may only be read inside a read action.
        PsiMethod psiMethod = ReadAction.compute(() -> shapes.getClasses()[0].findMethodsByName(method, false)[0]);
        // Gson writes the context under its serialized field names, and fastjson reads that text
        // back as a JSONObject for the assertions.
        return JSON.parseObject(Constant.GSON.toJson(PreProcessUtil.parseContext(psiMethod, test, mock, List.of(processors))));
    }

    /**
     * Shortcut for one processor under JUnit 5 with Mockito.
     */
    private JSONObject context(String method, Class<? extends PreProcessor> processor) {
        return context(method, TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO, processor);
    }

    @Test
    void branchesOfSwitchTernaryLoopAndCatchWithFileLinesAndConditionChains() {
        // Renders each branch as its line number followed by its condition chain, with nested
        // conditions separated by ' / ' and branches by ' | '.
        String branches = JSON.parseArray(context("kind", SourceMethodBranchProcessor.class).getString("branch_infos"))
            .stream().map(branch -> ((JSONObject) branch).getString("line_number") + " "
                + ((JSONObject) branch).getString("source_method_branch_instruct").replace("\n", " / "))
            .collect(Collectors.joining(" | "));
        // Lines count from the package line of Shapes.java. The switch cases give 9 and 11, and
        // default on 13 becomes the negation of both cases. The ternary appears both ways on 12.
        // The loop, entered or not, is on 16, with the if and else-if chained under it on 17 and
        // 19. The catch is on 25.
        assertEquals("9 sides == 3 | 11 sides == 4 | 12 sides == 4 / names.isEmpty() | 12 sides == 4 / ! (names.isEmpty())"
            + " | 13 ! (sides == 3 || sides == 4) | 16 names has elements | 17 names has elements / name.isBlank()"
            + " | 17 names has elements / ! (name.isBlank()) | 19 names has elements / ! (name.isBlank()) / name.length() > 3"
            + " | 19 names has elements / ! (name.isBlank()) / ! (name.length() > 3) | 16 ! (names has elements)"
            + " | 25 IllegalStateException thrown in try", branches);
        // draw is abstract and has no body, so it yields an empty branch list.
        assertEquals("[]", context("draw", SourceMethodBranchProcessor.class).getString("branch_infos"));
    }

    @Test
    void simpleSourceCodeKeepsOnlyTheSourceMethodsBodyAndNoComments() {
        String code = context("kind", SimpleSourceCodeProcessor.class).getString("simple_source_code");
        assertTrue(code.contains("return names.isEmpty() ? \"square\" : names.get(0);"), code);
        // Other methods keep their signatures with an empty body. The comment on area, the Javadoc
        // on kind and the trailing comment inside kind are all dropped.
        assertTrue(code.contains("    protected int area(int a) {}\n\n    abstract void draw();\n}\n"), code);
        assertFalse(code.contains("//") || code.contains("/**"), code);
    }

    @Test
    void flagsCalleesAndSceneOfAStaticMethod() {
        // kind is static, lives in an abstract class, returns a String, and has no test file in
        // ledger.
        JSONObject kind = context("kind", TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO, BooleanProcessor.class,
            CalleesProcessor.class, CalleeNamesProcessor.class, StaticCalleesProcessor.class, PrivateCalleesProcessor.class,
            TestClassFieldsProcessor.class, TestClassContextProcessor.class, SourceMethodReturnTypeClassFieldsProcessor.class);
        assertTrue(kind.getBooleanValue("is_static") && kind.getBooleanValue("is_abstract_class"));
        assertFalse(kind.getBooleanValue("is_void") || kind.getBooleanValue("has_test_file"));
        assertEquals("[\"Rules: public static int limit(int balance);\"]", kind.getString("callees"));
        assertEquals("[\"Rules.limit\"]", kind.getString("callee_names"));
        // The static callee is listed once per call in kind, at the loop and at the try, while
        // callees and callee_names list it only once.
        assertEquals("[\"Rules.limit\",\"Rules.limit\"]", kind.getString("static_callees"));
        // Under JUnit 5 with Mockito the scene is JUNIT5_MOCKITO_STATIC, while JUnit 4 with
        // PowerMock gives JUNIT4_POWERMOCK for the same method.
        assertEquals("JUNIT5_MOCKITO_STATIC", kind.getString("ut_scene"));
        // Concatenating the two values checks in one assertion that both are empty lists.
        assertEquals("[][]", kind.getString("test_class_fields") + kind.getString("source_method_return_type_class_fields"));
        // With no test file for Shapes, the test class context reads null.
        assertNull(kind.getString("test_class_context"));
        assertEquals("JUNIT4_POWERMOCK", context("kind", TestFrameworkEnum.JUNIT4, MockFrameworkEnum.POWERMOCK,
            StaticCalleesProcessor.class).getString("ut_scene"));
    }

    @Test
    void otherMethodsParametersAndNamesOfAnInstanceMethod() {
        // area is a protected instance method. Its other methods are kind and draw, listed in
        // source order as signatures ending in a semicolon.
        JSONObject area = context("area", TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO, OtherMethodsProcessor.class,
            SourceMethodParametersProcessor.class, NameProcessor.class, SourceClassImportsProcessor.class);
        assertEquals("[\"public static String kind(int sides, List<String> names);\",\"abstract void draw();\"]",
            area.getString("other_methods"));
        assertEquals("[\"int a\"]", area.getString("source_method_parameters"));
        // The test class name is the source class name followed by Test.
        assertEquals("ShapesTest", area.getString("test_class_name"));
        // cls holds the file name, extension included, and not the bare class name.
        assertEquals("Shapes.java ledger", area.getString("cls") + " " + area.getString("package_name"));
        assertEquals("[\"import java.util.List;\"]", area.getString("source_class_imports"));
        assertTrue(context("draw", BooleanProcessor.class).getBooleanValue("is_void"));
    }
}
