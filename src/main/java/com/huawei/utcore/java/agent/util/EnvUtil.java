/*
 * Reports the JDK and Java home, and detects which test and mock frameworks a project or module
 * uses. Project-level detection looks up marker classes in the project's all-scope through
 * JavaPsiFacade. Module-level detection substring-matches library names among the module's order
 * entries and can read a version from the last colon segment. The check order sets precedence:
 * JUnit 5 before JUnit 4, and Mockito before PowerMock or JMockit. Methods that return strings
 * fall back to localized placeholder messages, and methods that return enums fall back to JUNIT5
 * and MOCKITO.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.idea.maven.project.MavenGeneralSettings;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

public class EnvUtil {
    /**
     * Returns the project SDK's version string, or the fixed fallback text when there is no SDK or
     * no version, so the result is never null.
     */
    public static String getJdkVersion(Project project) {
        Sdk projectSdk = ProjectRootManager.getInstance(project).getProjectSdk();
        if (projectSdk != null) {
            String versionString = projectSdk.getVersionString();
            if (versionString != null) {
                return versionString;
            }
        }
        return "JDK version not found";
    }

    /**
     * Reports the JVM that runs the IDE, which can differ from the project SDK that getJdkVersion
     * reads.
     */
    public static String getIdeJdkVersion(Project project) {
        return System.getProperty("java.version");
    }

    /**
     * Starts from ("", "") so that an exception from getDefaultFramework leaves both JUNIT5 and
     * MOCKITO in place. Any non-blank string, the localized placeholders included, is passed to
     * getInstanceByValue.
     */
    public static Pair<TestFrameworkEnum, MockFrameworkEnum> getDefaultTestMockFrame(Project project) {
        Pair<String, String> testMockFrameWork = Pair.create("", "");
        try {
            testMockFrameWork = getDefaultFramework(project);
        } catch (Exception e) {
            LogUtil.info("index");
        }
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.JUNIT5;
        MockFrameworkEnum mockFrameworkEnum = MockFrameworkEnum.MOCKITO;
        if (StringUtils.isNotBlank(testMockFrameWork.getFirst())) {
            testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(testMockFrameWork.getFirst());
        }
        if (StringUtils.isNotBlank(testMockFrameWork.getSecond())) {
            mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(testMockFrameWork.getSecond());
        }
        return Pair.create(testFrameworkEnum, mockFrameworkEnum);
    }

    public static Pair<String, String> getDefaultFramework(Project project) {
        String defaultTestFramework = detectTestFramework(project);
        // An empty detected value returns both placeholder messages. Any other value is turned
        // into an enum, and mock detection is then chosen by that enum.
        if ("".equals(defaultTestFramework)) {
            return Pair.create(
                    I18nBundle.message("dt.test.frame"), I18nBundle.message("dt.mock.frame"));
        }
        TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(defaultTestFramework);
        String mockFramework = detectMockFramework(project, testFrameworkEnum);
        return Pair.create(defaultTestFramework, mockFramework);
    }

    /**
     * The checks run in order, so a project that has both the Jupiter and the JUnit 4 Test classes
     * reports JUnit 5.
     */
    public static String detectTestFramework(Project project) {
        if (isLibraryPresent(project, "org.junit.jupiter.api.Test")) {
            return TestFrameworkEnum.JUNIT5.getValue();
        } else if (isLibraryPresent(project, "org.junit.Test")) {
            return TestFrameworkEnum.JUNIT4.getValue();
        }
        return I18nBundle.message("dt.test.frame");
    }

    public static String detectMockFramework(Project project, TestFrameworkEnum defaultTestFramework) {
        // Any enum constant other than JUNIT4 or JUNIT5 gets the mock placeholder. A null argument
        // makes the switch throw.
        switch (defaultTestFramework) {
            case JUNIT4:
                return detectMockFramework4Junit4(project);
            case JUNIT5:
                return detectMockFramework4Junit5(project);
            default:
                return I18nBundle.message("dt.mock.frame");
        }
    }

    /**
     * Under JUnit 4 the order is Mockito, then PowerMockito, then JMockit, so a project holding
     * both Mockito and PowerMockito classes reports Mockito.
     */
    public static String detectMockFramework4Junit4(Project project) {
        if (isLibraryPresent(project, "org.mockito.Mockito")) {
            return MockFrameworkEnum.MOCKITO.getValue();
        } else if (isLibraryPresent(project, "org.powermock.api.mockito.PowerMockito")) {
            return MockFrameworkEnum.POWERMOCK.getValue();
        } else if (isLibraryPresent(project, "mockit.Mocked")) {
            return MockFrameworkEnum.JMOCKIT.getValue();
        }
        return I18nBundle.message("dt.mock.frame");
    }

    /**
     * PowerMock is not checked under JUnit 5; only Mockito and JMockit are.
     */
    public static String detectMockFramework4Junit5(Project project) {
        if (isLibraryPresent(project, "org.mockito.Mockito")) {
            return MockFrameworkEnum.MOCKITO.getValue();
        } else if (isLibraryPresent(project, "mockit.Mocked")) {
            return MockFrameworkEnum.JMOCKIT.getValue();
        }
        return I18nBundle.message("dt.mock.frame");
    }

    private static boolean isLibraryPresent(Project project, String className) {
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        // The lookup runs in a read action, so callers need not hold a read lock. allScope covers
        // project sources and libraries, so a class with this name in the project's own code also
        // counts as present.
        PsiClass psiClass = ReadAction.compute(() -> JavaPsiFacade.getInstance(project).findClass(className, scope));
        return psiClass != null;
    }

    /**
     * Each half has the form "framework:version". If a module's library name contains
     * "org.junit.jupiter" and ends in ":V", the first half is JUNIT5's value followed by ":V".
     * When nothing matches, the halves are the placeholders followed by ":" with an empty version,
     * because the version getters return "". The catch path returns the placeholders without a
     * colon.
     */
    public static Pair<String, String> getDefaultFrameworkString(Module module) {
        try {
            String defaultTestFramework = getTestFrameworkString(module);
            String defaultMockFramework = getMockFrameworkString(module, defaultTestFramework);
            String defaultTestVersion = getTestFrameVersion(module, defaultTestFramework);
            String defaultMockVersion = getMockFrameVersion(module, defaultMockFramework);
            String first = defaultTestFramework + ":" + defaultTestVersion;
            String second = defaultMockFramework + ":" + defaultMockVersion;
            return Pair.create(first, second);
        } catch (Exception e) {
            LogUtil.info("getDefaultFrameworkString Error");
            return Pair.create(
                    I18nBundle.message("dt.test.frame"), I18nBundle.message("dt.mock.frame"));
        }
    }

    public static String getTestFrameworkString(Module module) {
        // The match is on a substring of the library name. Any Jupiter artifact counts as JUnit 5,
        // and it wins over "junit:junit".
        if (isLibraryPresentOnModule(module, "org.junit.jupiter")) {
            return TestFrameworkEnum.JUNIT5.getValue();
        } else if (isLibraryPresentOnModule(module, "junit:junit")) {
            return TestFrameworkEnum.JUNIT4.getValue();
        }
        return I18nBundle.message("dt.test.frame");
    }

    /**
     * The framework is compared by its value string. A placeholder or unknown string skips both
     * branches and returns the mock placeholder, as does a module where no listed mock library
     * matches.
     */
    public static String getMockFrameworkString(Module module, String defaultTestFramework) {
        if (TestFrameworkEnum.JUNIT5.getValue().equals(defaultTestFramework)) {
            if (isLibraryPresentOnModule(module, "org.mockito:mockito-core")) {
                return MockFrameworkEnum.MOCKITO.getValue();
            } else if (isLibraryPresentOnModule(module, "org.jmockit:jmockit")) {
                return MockFrameworkEnum.JMOCKIT.getValue();
            }
        } else if (TestFrameworkEnum.JUNIT4.getValue().equals(defaultTestFramework)) {
            if (isLibraryPresentOnModule(module, "org.mockito:mockito-core")) {
                return MockFrameworkEnum.MOCKITO.getValue();
            } else if (isLibraryPresentOnModule(module, "org.powermock:powermock-module-junit")) {
                return MockFrameworkEnum.POWERMOCK.getValue();
            } else if (isLibraryPresentOnModule(module, "org.jmockit:jmockit")) {
                return MockFrameworkEnum.JMOCKIT.getValue();
            }
        }
        return I18nBundle.message("dt.mock.frame");
    }

    /**
     * The version comes from the first library whose name contains the artifact key, in
     * order-entry order. Any framework other than JUnit 4 or 5 gets "".
     */
    public static String getTestFrameVersion(Module module, String defaultTestFramework) {
        if (TestFrameworkEnum.JUNIT5.getValue().equals(defaultTestFramework)) {
            return getLibrary(module, "org.junit.jupiter");
        } else if (TestFrameworkEnum.JUNIT4.getValue().equals(defaultTestFramework)) {
            return getLibrary(module, "junit:junit");
        }
        return "";
    }

    /**
     * Uses the same artifact keys that getMockFrameworkString matched, so a detected framework
     * finds its own library again. Unknown values give "".
     */
    public static String getMockFrameVersion(Module module, String defaultMockFramework) {
        if (MockFrameworkEnum.MOCKITO.getValue().equals(defaultMockFramework)) {
            return getLibrary(module, "org.mockito:mockito-core");
        } else if (MockFrameworkEnum.JMOCKIT.getValue().equals(defaultMockFramework)) {
            return getLibrary(module, "org.jmockit:jmockit");
        } else if (MockFrameworkEnum.POWERMOCK.getValue().equals(defaultMockFramework)) {
            return getLibrary(module, "org.powermock:powermock-module-junit");
        }
        return "";
    }

    public static Pair<TestFrameworkEnum, MockFrameworkEnum> getDefaultFrameworkEnum(Module module) {
        // This pair is built before the try and returned only if detection throws.
        Pair<TestFrameworkEnum, MockFrameworkEnum> testMockFramework = Pair.create(TestFrameworkEnum.JUNIT5, MockFrameworkEnum.MOCKITO);
        try {
            TestFrameworkEnum defaultTestFramework = getTestFrameworkEnum(module);
            MockFrameworkEnum defaultMockFramework = getMockFrameworkEnum(module, defaultTestFramework);
            return Pair.create(defaultTestFramework, defaultMockFramework);
        } catch (Exception e) {
            LogUtil.info("getDefaultFrameworkEnum Error");
            return testMockFramework;
        }
    }

    /**
     * Never returns a placeholder: a module with no JUnit library still reports JUNIT5.
     */
    public static TestFrameworkEnum getTestFrameworkEnum(Module module) {
        if (isLibraryPresentOnModule(module, "org.junit.jupiter")) {
            return TestFrameworkEnum.JUNIT5;
        } else if (isLibraryPresentOnModule(module, "junit:junit")) {
            return TestFrameworkEnum.JUNIT4;
        }
        return TestFrameworkEnum.JUNIT5;
    }

    /**
     * Has the same precedence as getMockFrameworkString, but with no match, or with a test
     * framework outside the two, the result is MOCKITO instead of a placeholder.
     */
    public static MockFrameworkEnum getMockFrameworkEnum(Module module, TestFrameworkEnum defaultTestFramework) {
        if (TestFrameworkEnum.JUNIT5 == defaultTestFramework) {
            if (isLibraryPresentOnModule(module, "org.mockito:mockito-core")) {
                return MockFrameworkEnum.MOCKITO;
            } else if (isLibraryPresentOnModule(module, "org.jmockit:jmockit")) {
                return MockFrameworkEnum.JMOCKIT;
            }
        } else if (TestFrameworkEnum.JUNIT4 == defaultTestFramework) {
            if (isLibraryPresentOnModule(module, "org.mockito:mockito-core")) {
                return MockFrameworkEnum.MOCKITO;
            } else if (isLibraryPresentOnModule(module, "org.powermock:powermock-module-junit")) {
                return MockFrameworkEnum.POWERMOCK;
            } else if (isLibraryPresentOnModule(module, "org.jmockit:jmockit")) {
                return MockFrameworkEnum.JMOCKIT;
            }
        }
        return MockFrameworkEnum.MOCKITO;
    }

    /**
     * A null module logs an error and counts as absent. Entries whose library is null or unnamed
     * are skipped. The match is by substring, so the key "org.powermock:powermock-module-junit"
     * also matches a powermock-module-junit4 library name.
     */
    public static boolean isLibraryPresentOnModule(Module module, String libraryName) {
        if (module == null) {
            LogUtil.error("isLibraryPresentOnModule::module is null");
            return false;
        }

        OrderEntry[] orderEntries = ModuleRootManager.getInstance(module).getOrderEntries();
        for (OrderEntry entry : orderEntries) {
            if (entry instanceof LibraryOrderEntry) {
                LibraryOrderEntry libEntry = (LibraryOrderEntry) entry;
                Library library = libEntry.getLibrary();
                String name = library == null ? null : library.getName();
                if (name != null && name.contains(libraryName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text after the last colon of the first matching name. For "Maven:
     * org.mockito:mockito-core:V", the split gives ["Maven", " org.mockito", "mockito-core", "V"],
     * so the result is "V". A matching name with no colon is returned whole. A null module or no
     * match gives "".
     */
    public static String getLibrary(Module module, String libraryName) {
        if (module == null) {
            LogUtil.error("getLibrary::module is null");
            return "";
        }

        OrderEntry[] orderEntries = ModuleRootManager.getInstance(module).getOrderEntries();
        for (OrderEntry entry : orderEntries) {
            if (entry instanceof LibraryOrderEntry) {
                LibraryOrderEntry libEntry = (LibraryOrderEntry) entry;
                Library library = libEntry.getLibrary();
                String name = library == null ? null : library.getName();
                if (name != null && name.contains(libraryName)) {
                    String[] splits = name.split(":");
                    return splits[splits.length - 1];
                }
            }
        }
        return "";
    }

    public static MavenGeneralSettings getMavenSettings(Project project) {
        MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);
        return mavenProjectsManager.getGeneralSettings();
    }

    /**
     * JAVA_HOME wins whenever the variable is set, even when it is empty. Otherwise the project
     * SDK's home path is used, with "/" replaced by the platform separator. "" means neither was
     * found.
     */
    public static String getJavaHomePath(Project project) {
        Map<String, String> env = new HashMap<>(System.getenv());
        if (env.containsKey("JAVA_HOME")) {
            return env.get("JAVA_HOME");
        }

        Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        if (sdk != null) {
            String sdkPath = sdk.getHomePath();
            if (sdkPath != null) {
                return sdkPath.replace("/", File.separator);
            }
        }

        return "";
    }
}
