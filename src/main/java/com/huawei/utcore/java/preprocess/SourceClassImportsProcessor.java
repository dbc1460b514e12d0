/*
 * Copies the import statements of the source method's Java file into ContextInfo as trimmed text,
 * one string per statement, including static imports, in the order returned by
 * getAllImportStatements.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 源文件的import语句
 */
public class SourceClassImportsProcessor extends PreProcessor {
    public SourceClassImportsProcessor(ContextInfo contextInfo, PsiMethod psiMethod, TestFrameworkEnum testFramework,
        MockFrameworkEnum mockFramework) {
        super(contextInfo, psiMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        PsiJavaFile file = sourceFile();
        // A non-Java file, or a file with no import list, leaves the entry unset rather than
        // empty.
        if (file == null || file.getImportList() == null) {
            return;
        }
        // getText keeps each statement as written, such as "import java.util.List;" with its
        // semicolon.
        contextInfo.setSourceClassImports(Arrays.stream(file.getImportList().getAllImportStatements())
            .map(PsiImportStatementBase::getText)
            .map(String::trim)
            .collect(Collectors.toList()));
    }
}
