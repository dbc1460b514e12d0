/*
 * Holds one class's test framework, mock framework and method list; the constructor copies the
 * list, but setSelectedMethods stores whatever list it is given.
 */
package com.huawei.utcore.java.codegen;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个源类的测试生成配置：测试框架、mock框架和要生成测试的方法（按选择顺序）
 */
@Getter
@Setter
public class GenerateTestsModel {
    private TestFrameworkEnum testFramework;

    private MockFrameworkEnum mockFramework;

    private List<PsiMethod> selectedMethods = new ArrayList<>();

    public GenerateTestsModel(TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework,
        List<PsiMethod> selectedMethods) {
        this.testFramework = testFramework;
        this.mockFramework = mockFramework;
        // A null list throws NullPointerException here.
        this.selectedMethods = new ArrayList<>(selectedMethods);
    }
}
