/*
 * Repairs the import block of generated test code. It first drops repeated import lines, keying
 * static and non-static imports apart. It then scans the code after the package/import header,
 * with comments and literals blanked, for simple type names and unqualified calls that match
 * candidate maps. The candidates come from the source method's class and file imports, the chosen
 * test and mock frameworks, and a fixed java.util list. Needed imports not already covered are
 * collected and inserted after the last existing import, else after the package line, else at the
 * top.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * import处理：去掉重复的import，补上测试代码用到却未导入的类和静态方法。
 * 来源依次为源类本身、源文件的import、所选测试/mock框架的常用类和静态方法、java.util常用类。
 */
public class ImportProcessor extends PostProcessor {
    /**
     * Group 1 is the optional static keyword, group 2 the name (possibly ending in ".*") and group
     * 3 the trailing line break. Leading blanks and the break are inside the match, so removing a
     * match removes the whole line.
     */
    private static final Pattern IMPORT = Pattern.compile(
        "(?m)^[ \\t]*import\\s+(static\\s+)?([\\w.]+(?:\\.\\*)?)\\s*;[ \\t]*(\\r?\\n)?");

    /**
     * The name group allows whitespace between segments; callers strip it before comparing.
     */
    private static final Pattern PACKAGE = Pattern.compile(
        "(?m)^[ \\t]*package\\s+([\\w.\\s]+?);[ \\t]*(\\r?\\n)?");

    /**
     * Captures type names declared in the test itself, so a helper class defined there is never
     * imported from elsewhere.
     */
    private static final Pattern TYPE_DECLARATION = Pattern.compile(
        "\\b(?:class|interface|enum|record)\\s+([A-Za-z_$][\\w$]*)");

    /**
     * Added last with putIfAbsent, so a same-named class from the source class or its imports
     * wins.
     */
    private static final String[] JAVA_UTIL = {"List", "ArrayList", "LinkedList", "Map", "HashMap",
        "LinkedHashMap", "TreeMap", "Set", "HashSet", "LinkedHashSet", "TreeSet", "Arrays", "Collections",
        "Optional", "Objects", "Collection", "Date", "UUID", "Iterator", "Queue", "Deque", "ArrayDeque",
        "Properties", "Random"};

    private static final String[] JUNIT5_TYPES = {"org.junit.jupiter.api.Test", "org.junit.jupiter.api.BeforeEach",
        "org.junit.jupiter.api.AfterEach", "org.junit.jupiter.api.BeforeAll", "org.junit.jupiter.api.AfterAll",
        "org.junit.jupiter.api.DisplayName", "org.junit.jupiter.api.Assertions",
        "org.junit.jupiter.api.extension.ExtendWith", "org.junit.jupiter.params.ParameterizedTest",
        "org.junit.jupiter.params.provider.ValueSource", "org.junit.jupiter.params.provider.CsvSource"};

    private static final String[] JUNIT5_STATICS = {"assertEquals", "assertNotEquals", "assertTrue", "assertFalse",
        "assertNull", "assertNotNull", "assertSame", "assertNotSame", "assertArrayEquals", "assertThrows",
        "assertDoesNotThrow", "assertAll", "assertIterableEquals", "fail"};

    private static final String[] JUNIT4_TYPES = {"org.junit.Test", "org.junit.Before", "org.junit.After",
        "org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.Assert", "org.junit.Rule",
        "org.junit.runner.RunWith"};

    private static final String[] JUNIT4_STATICS = {"assertEquals", "assertNotEquals", "assertTrue", "assertFalse",
        "assertNull", "assertNotNull", "assertSame", "assertNotSame", "assertArrayEquals", "assertThrows", "fail"};

    private static final String[] MOCKITO_TYPES = {"org.mockito.Mock", "org.mockito.InjectMocks", "org.mockito.Spy",
        "org.mockito.Captor", "org.mockito.ArgumentCaptor", "org.mockito.Mockito", "org.mockito.MockedStatic",
        "org.mockito.MockitoAnnotations", "org.mockito.ArgumentMatchers", "org.mockito.junit.jupiter.MockitoExtension",
        "org.mockito.junit.MockitoJUnitRunner", "org.mockito.invocation.InvocationOnMock",
        "org.mockito.stubbing.Answer"};

    /**
     * Mockito and matcher names are inserted with putIfAbsent after the assertion names, so a name
     * present in both lists keeps the assertion owner.
     */
    private static final String[] MOCKITO_STATICS = {"mock", "spy", "when", "verify", "times", "never", "atLeast",
        "atLeastOnce", "atMost", "only", "doReturn", "doThrow", "doNothing", "doAnswer", "doCallRealMethod", "reset",
        "mockStatic", "verifyNoInteractions", "verifyNoMoreInteractions", "inOrder"};

    private static final String[] MATCHER_STATICS = {"any", "anyString", "anyInt", "anyLong", "anyDouble",
        "anyFloat", "anyBoolean", "anyByte", "anyShort", "anyChar", "anyList", "anyMap", "anySet",
        "anyCollection", "anyIterable", "eq", "isNull", "notNull", "isA", "argThat", "nullable"};

    private static final String[] POWERMOCK_TYPES = {"org.powermock.api.mockito.PowerMockito",
        "org.powermock.core.classloader.annotations.PrepareForTest",
        "org.powermock.core.classloader.annotations.PowerMockIgnore",
        "org.powermock.modules.junit4.PowerMockRunner"};

    private static final String[] JMOCKIT_TYPES = {"mockit.Mocked", "mockit.Injectable", "mockit.Tested",
        "mockit.Expectations", "mockit.Verifications", "mockit.MockUp", "mockit.Mock"};

    public ImportProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    public String process(String code) {
        String lineBreak = lineBreak(code);
        // 1. 去掉重复的import
        Set<String> seen = new LinkedHashSet<>();
        List<Edit> removals = new ArrayList<>();
        Matcher matcher = IMPORT.matcher(code);
        while (matcher.find()) {
            // "static org.junit.Assert.assertEquals" and "org.junit.Assert" give different keys.
            // The first occurrence of a key is kept and later ones are queued for removal.
            String key = (matcher.group(1) == null ? "" : "static ") + matcher.group(2);
            if (!seen.add(key)) {
                removals.add(new Edit(matcher.start(), matcher.end(), ""));
            }
        }
        // Everything after this point works on the deduplicated code, so offsets are recomputed
        // from it.
        code = applyEdits(code, removals);

        // 2. 收集代码正文（import之后）用到的类型名和无限定的方法调用
        int bodyStart = endOfHeader(code);
        // Only the body is searched for usages, so names appearing in import lines do not count as
        // used.
        String body = blankCommentsAndLiterals(code.substring(bodyStart));
        Set<String> declared = new LinkedHashSet<>();
        Matcher declaration = TYPE_DECLARATION.matcher(body);
        while (declaration.find()) {
            declared.add(declaration.group(1));
        }
        Set<String> importedNames = new LinkedHashSet<>();
        Set<String> wildcardPackages = new LinkedHashSet<>();
        // A static import adds its member name, e.g. "static org.mockito.Mockito.when" adds
        // "when", which later suppresses re-importing it. "org.junit.*" adds the wildcard package
        // "org.junit".
        for (String imported : seen) {
            String name = imported.startsWith("static ") ? imported.substring("static ".length()) : imported;
            if (name.endsWith(".*")) {
                wildcardPackages.add(name.substring(0, name.length() - 2));
            } else {
                importedNames.add(name.substring(name.lastIndexOf('.') + 1));
            }
        }

        Map<String, String> typeCandidates = typeCandidates();
        Map<String, String> staticCandidates = staticCandidates();
        Matcher packageOfTest = PACKAGE.matcher(blankCommentsAndLiterals(code));
        // The test's package with whitespace removed, or "" when there is no declaration.
        String testPackage = packageOfTest.find() ? packageOfTest.group(1).replaceAll("\\s", "") : "";
        Set<String> toAdd = new LinkedHashSet<>();
        typeCandidates.forEach((simpleName, qualifiedName) -> {
            int dot = qualifiedName.lastIndexOf('.');
            String owner = dot < 0 ? "" : qualifiedName.substring(0, dot);
            // A candidate is skipped when it has no package, is already imported or declared, is
            // covered by a wildcard, or lives in the test's own package or java.lang.
            if (dot < 0 || importedNames.contains(simpleName) || declared.contains(simpleName)
                || wildcardPackages.contains(owner) || owner.equals(testPackage) || "java.lang".equals(owner)) {
                return;
            }
            // The lookbehind rejects word characters, '$' and '.'. So "List<String> x" matches,
            // while "java.util.List" or "MyList" do not.
            if (Pattern.compile("(?<![\\w$.])" + Pattern.quote(simpleName) + "(?![\\w$])").matcher(body).find()) {
                toAdd.add("import " + qualifiedName + ";");
            }
        });
        // A helper the test defines itself, e.g. "void verify(String s) {", blocks the static
        // import of that name.
        Set<String> localMethods = localMethodNames(body);
        staticCandidates.forEach((methodName, qualifiedName) -> {
            String owner = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'));
            if (importedNames.contains(methodName) || wildcardPackages.contains(owner)
                || localMethods.contains(methodName)) {
                return;
            }
            // Requires an opening parenthesis and rejects a preceding '.', '@' or word character,
            // so "Mockito.when(" does not trigger but "when (x)" does. The owner is the class, so
            // "import static org.mockito.Mockito.*" covers "when".
            if (Pattern.compile("(?<![\\w$.@])" + Pattern.quote(methodName) + "\\s*\\(").matcher(body).find()) {
                toAdd.add("import static " + qualifiedName + ";");
            }
        });
        if (toAdd.isEmpty()) {
            return code;
        }
        // Lines are joined with the code's own line break, and the block ends with one.
        String block = String.join(lineBreak, toAdd) + lineBreak;
        // Only the header is scanned, and the last import found there sets the insertion point.
        Matcher lastImport = IMPORT.matcher(code.substring(0, bodyStart));
        int insertAt = -1;
        boolean endsWithBreak = true;
        while (lastImport.find()) {
            insertAt = lastImport.end();
            endsWithBreak = lastImport.group(3) != null;
        }
        if (insertAt >= 0) {
            // When the last import has no trailing break (end of text), a break is added before
            // the block.
            return code.substring(0, insertAt) + (endsWithBreak ? "" : lineBreak) + block + code.substring(insertAt);
        }
        Matcher packageMatcher = PACKAGE.matcher(code);
        if (packageMatcher.find()) {
            int end = packageMatcher.end();
            // A package line without a trailing break gets one, then a blank line separates it
            // from the block.
            return code.substring(0, end) + (packageMatcher.group(2) == null ? lineBreak : "") + lineBreak + block
                + code.substring(end);
        }
        // With neither package nor imports, the block and a blank line go at the very top.
        return block + lineBreak + code;
    }

    /**
     * package与import之后的第一个偏移
     */
    private static int endOfHeader(String code) {
        // Starts past the package line, then advances past each import found at or after the
        // current end. The result is the end of the last such import, or 0 when there is neither a
        // package nor an import.
        String blanked = blankCommentsAndLiterals(code);
        int end = 0;
        Matcher packageMatcher = PACKAGE.matcher(blanked);
        if (packageMatcher.find()) {
            end = packageMatcher.end();
        }
        Matcher importMatcher = IMPORT.matcher(blanked);
        while (importMatcher.find(end)) {
            end = importMatcher.end();
        }
        return end;
    }

    private static Set<String> localMethodNames(String body) {
        Set<String> names = new LinkedHashSet<>();
        // Matches a declaration shape: a word, '>' or ']' token, whitespace, a lowercase-first
        // name, a parameter list without ';' or '{', an optional throws clause, then '{'. For
        // example, "void verify(String s) {" yields "verify".
        Matcher matcher = Pattern.compile("[\\w>\\]]\\s+([a-z_$][\\w$]*)\\s*\\([^;{]*\\)\\s*(?:throws[^{;]*)?\\{")
            .matcher(body);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    private Map<String, String> typeCandidates() {
        Map<String, String> candidates = new LinkedHashMap<>();
        // 源类本身与源文件的import优先
        ReadAction.run(() -> {
            // Without a source method, only framework and java.util candidates are offered.
            if (psiMethod == null) {
                return;
            }
            PsiClass psiClass = psiMethod.getContainingClass();
            if (psiClass != null && psiClass.getQualifiedName() != null) {
                // put rather than putIfAbsent places the source class first, ahead of every other
                // candidate.
                candidates.put(psiClass.getName(), psiClass.getQualifiedName());
            }
            PsiFile file = psiMethod.getContainingFile();
            if (file != null) {
                // Only non-static, non-wildcard imports of the source file are taken, and the
                // first import of a simple name wins.
                Matcher matcher = IMPORT.matcher(blankHeaderComments(file.getText()));
                while (matcher.find()) {
                    String name = matcher.group(2);
                    if (matcher.group(1) == null && !name.endsWith(".*")) {
                        candidates.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name);
                    }
                }
            }
        });
        // Any test framework other than JUnit4 gets the JUnit5 types.
        if (testFramework == TestFrameworkEnum.JUNIT4) {
            putAll(candidates, JUNIT4_TYPES);
        } else {
            putAll(candidates, JUNIT5_TYPES);
        }
        // Mockito types are offered for every mock framework except JMockit, and PowerMock adds
        // its own types on top.
        if (mockFramework == MockFrameworkEnum.JMOCKIT) {
            putAll(candidates, JMOCKIT_TYPES);
        } else {
            putAll(candidates, MOCKITO_TYPES);
            if (mockFramework == MockFrameworkEnum.POWERMOCK) {
                putAll(candidates, POWERMOCK_TYPES);
            }
        }
        for (String name : JAVA_UTIL) {
            candidates.putIfAbsent(name, "java.util." + name);
        }
        return candidates;
    }

    private Map<String, String> staticCandidates() {
        Map<String, String> candidates = new LinkedHashMap<>();
        // Assertion statics go in first with put, and Mockito and matcher statics follow with
        // putIfAbsent.
        if (testFramework == TestFrameworkEnum.JUNIT4) {
            for (String name : JUNIT4_STATICS) {
                candidates.put(name, "org.junit.Assert." + name);
            }
        } else {
            for (String name : JUNIT5_STATICS) {
                candidates.put(name, "org.junit.jupiter.api.Assertions." + name);
            }
        }
        if (mockFramework != MockFrameworkEnum.JMOCKIT) {
            for (String name : MOCKITO_STATICS) {
                candidates.putIfAbsent(name, "org.mockito.Mockito." + name);
            }
            for (String name : MATCHER_STATICS) {
                candidates.putIfAbsent(name, "org.mockito.ArgumentMatchers." + name);
            }
        }
        return candidates;
    }

    /**
     * The key is the text after the last dot, and entries already present keep priority.
     */
    private static void putAll(Map<String, String> candidates, String[] qualifiedNames) {
        for (String name : qualifiedNames) {
            candidates.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name);
        }
    }

    private static String blankHeaderComments(String text) {
        // A null file text yields "", so the matcher finds nothing.
        return text == null ? "" : blankCommentsAndLiterals(text);
    }
}
