/*
 * Works out which test and mock frameworks a module can use, as ordered lists of framework names.
 * Each public overload funnels into detect. detect first adds frameworks whose package an existing
 * test file imports, then frameworks whose coordinates appear in the modules' library names, and
 * falls back to a default when neither finds any. A LinkedHashSet keeps first-seen order without
 * duplicates, so imports from the test file come first and table order decides the rest.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 模块可用的测试框架和mock框架
 */
public class FrameworkUtil {
    /**
     * Each row is {framework name, substring searched in library names, regex for the imported
     * package}. JUnit 5 is listed first, so it leads when both are found by libraries. The JUnit 4
     * regex uses a negative lookahead so jupiter imports do not count as JUnit 4.
     */
    private static final String[][] TEST_FRAMEWORKS = {
        {TestFrameworkEnum.JUNIT5.getValue(), "org.junit.jupiter", "org\\.junit\\.jupiter\\."},
        {TestFrameworkEnum.JUNIT4.getValue(), "junit:junit", "org\\.junit\\.(?!jupiter)"}};

    /**
     * Mock rows follow the same layout. The PowerMock substring matches any powermock-module-junit
     * artifact, e.g. powermock-module-junit4.
     */
    private static final String[][] MOCK_FRAMEWORKS = {
        {MockFrameworkEnum.MOCKITO.getValue(), "org.mockito:mockito-core", "org\\.mockito\\."},
        {MockFrameworkEnum.POWERMOCK.getValue(), "org.powermock:powermock-module-junit", "org\\.powermock\\."},
        {MockFrameworkEnum.JMOCKIT.getValue(), "org.jmockit:jmockit", "mockit\\."}};

    /**
     * 模块依赖中的测试框架（JUnit5在前）；都没有时为默认的JUnit5
     *
     * @param module 模块
     * @return 测试框架名
     */
    public static List<String> getModuleTestFrameworks(Module module) {
        return getModuleTestFrameworks(Collections.singletonList(module));
    }

    /**
     * 模块依赖中的测试框架，已有测试文件使用的框架排在最前
     *
     * @param module 模块
     * @param testFile 已有测试文件
     * @return 测试框架名
     */
    public static List<String> getModuleTestFrameworks(Module module, PsiFile testFile) {
        return getModuleTestFrameworks(Collections.singletonList(module), testFile);
    }

    /**
     * 多个模块（如 x.main 与 x.test）依赖中的测试框架
     *
     * @param modules 模块
     * @return 测试框架名
     */
    public static List<String> getModuleTestFrameworks(List<Module> modules) {
        return detect(modules, null, TEST_FRAMEWORKS, TestFrameworkEnum.JUNIT5.getValue());
    }

    /**
     * 多个模块依赖中的测试框架，已有测试文件使用的框架排在最前
     *
     * @param modules 模块
     * @param testFile 已有测试文件
     * @return 测试框架名
     */
    public static List<String> getModuleTestFrameworks(List<Module> modules, PsiFile testFile) {
        return detect(modules, testFile, TEST_FRAMEWORKS, TestFrameworkEnum.JUNIT5.getValue());
    }

    /**
     * 模块依赖中的mock框架；都没有时为默认的Mockito
     *
     * @param module 模块
     * @return mock框架名
     */
    public static List<String> getModuleMockFrameworks(Module module) {
        return getModuleMockFrameworks(Collections.singletonList(module));
    }

    /**
     * 模块依赖中的mock框架，已有测试文件使用的框架排在最前
     *
     * @param module 模块
     * @param testFile 已有测试文件
     * @return mock框架名
     */
    public static List<String> getModuleMockFrameworks(Module module, PsiFile testFile) {
        return getModuleMockFrameworks(Collections.singletonList(module), testFile);
    }

    /**
     * 多个模块依赖中的mock框架
     *
     * @param modules 模块
     * @return mock框架名
     */
    public static List<String> getModuleMockFrameworks(List<Module> modules) {
        return detect(modules, null, MOCK_FRAMEWORKS, MockFrameworkEnum.MOCKITO.getValue());
    }

    /**
     * 多个模块依赖中的mock框架，已有测试文件使用的框架排在最前
     *
     * @param modules 模块
     * @param testFile 已有测试文件
     * @return mock框架名
     */
    public static List<String> getModuleMockFrameworks(List<Module> modules, PsiFile testFile) {
        return detect(modules, testFile, MOCK_FRAMEWORKS, MockFrameworkEnum.MOCKITO.getValue());
    }

    private static List<String> detect(List<Module> modules, PsiFile testFile, String[][] frameworks,
        String defaultFramework) {
        Set<String> result = new LinkedHashSet<>();
        if (testFile != null) {
            // The import regex is built per framework and anchored to a line start after optional
            // whitespace. It allows an optional static, e.g. import static
            // org.mockito.Mockito.when matches the Mockito row. A null text adds nothing.
            String text = ReadAction.compute(testFile::getText);
            for (String[] framework : frameworks) {
                if (text != null && Pattern.compile("(?m)^\\s*import\\s+(static\\s+)?" + framework[2]).matcher(text)
                    .find()) {
                    result.add(framework[0]);
                }
            }
        }
        List<String> libraries = libraryNames(modules);
        for (String[] framework : frameworks) {
            // Library names are compared by substring, e.g. Maven: org.mockito:mockito-core:4.11.0
            // contains org.mockito:mockito-core.
            if (libraries.stream().anyMatch(name -> name.contains(framework[1]))) {
                result.add(framework[0]);
            }
        }
        // The default is added only when neither the test file nor the libraries matched, so the
        // returned list always has at least one entry.
        if (result.isEmpty()) {
            result.add(defaultFramework);
        }
        return new ArrayList<>(result);
    }

    /**
     * 模块依赖库的名字，如 "Maven: junit:junit:4.13.2"
     *
     * @param modules 模块
     * @return 库名
     */
    static List<String> libraryNames(List<Module> modules) {
        // Only library entries are read. Null modules and libraries that are unresolved or unnamed
        // are skipped, and a library shared by several modules appears once per module.
        List<String> names = new ArrayList<>();
        if (modules == null) {
            return names;
        }
        for (Module module : modules) {
            if (module == null) {
                continue;
            }
            for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
                if (entry instanceof LibraryOrderEntry) {
                    Library library = ((LibraryOrderEntry) entry).getLibrary();
                    if (library != null && library.getName() != null) {
                        names.add(library.getName());
                    }
                }
            }
        }
        return names;
    }
}
