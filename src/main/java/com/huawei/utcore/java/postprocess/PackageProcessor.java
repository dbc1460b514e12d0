/*
 * Aligns the package declaration of generated test code with the package of the source method's
 * file. Code is returned as is when no method is set or the source is not a Java file. An existing
 * declaration is kept if it matches. It is deleted when the source is in the default package, and
 * otherwise only its name is replaced. A missing declaration is prepended, followed by a blank
 * line.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 包声明处理：测试类与源类同包，缺失时补上，不一致时改为源类的包
 */
public class PackageProcessor extends PostProcessor {
    /**
     * Whitespace inside the name is stripped before comparing, so "package com. foo ;" reads as
     * "com.foo".
     */
    private static final Pattern PACKAGE = Pattern.compile("(?m)^[ \\t]*package\\s+([\\w.\\s]+?)\\s*;[ \\t]*(\\r?\\n)?");

    public PackageProcessor(PsiMethod psiMethod, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework) {
        super(psiMethod, testFramework, mockFramework);
    }

    @Override
    public String process(String code) {
        if (psiMethod == null) {
            return code;
        }
        String packageName = ReadAction.compute(() -> {
            PsiFile file = psiMethod.getContainingFile();
            return file instanceof PsiJavaFile ? ((PsiJavaFile) file).getPackageName() : null;
        });
        if (packageName == null) {
            return code;
        }
        String lineBreak = lineBreak(code);
        Matcher matcher = PACKAGE.matcher(code);
        if (matcher.find()) {
            String current = matcher.group(1).replaceAll("\\s", "");
            if (current.equals(packageName)) {
                return code;
            }
            if (packageName.isEmpty()) {
                // The match covers leading blanks and the trailing line break, so the whole line
                // disappears.
                return code.substring(0, matcher.start()) + code.substring(matcher.end());
            }
            // Only group 1 is replaced, keeping the keyword, spacing and semicolon as written.
            return code.substring(0, matcher.start(1)) + packageName + code.substring(matcher.end(1));
        }
        if (packageName.isEmpty()) {
            return code;
        }
        // For example, "a.b" gives "package a.b;" followed by two line breaks and then the
        // original code.
        return "package " + packageName + ";" + lineBreak + lineBreak + code;
    }
}
