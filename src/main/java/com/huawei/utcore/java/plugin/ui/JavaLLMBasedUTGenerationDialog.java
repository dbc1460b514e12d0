/*
 * Dialog for generating tests for a single method. It also holds static helpers that the
 * class-level dialog reuses: the framework value lists, the two-column row builder, the PowerMock
 * compatibility check and the module-based defaults. The constructor derives defaults from the
 * method's module, selects them, builds the title and then calls init(). init() lays out a method
 * label above two framework rows. doValidate applies checkFrameworks to the current selections.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.FrameworkUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 为一个方法生成单元测试的对话框：选择测试框架和mock框架，默认取模块依赖中已有的框架
 */
public class JavaLLMBasedUTGenerationDialog extends DialogWrapper {
    /**
     * Kept so createCenterPanel can render the method signature label.
     */
    private final PsiMethod psiMethod;

    private final JComboBox<String> testFrameworkBox = new JComboBox<>(testFrameworkValues());

    private final JComboBox<String> mockFrameworkBox = new JComboBox<>(mockFrameworkValues());

    public JavaLLMBasedUTGenerationDialog(PsiMethod psiMethod) {
        super(psiMethod.getProject(), true);
        this.psiMethod = psiMethod;
        String[] defaults = defaultFrameworks(psiMethod);
        testFrameworkBox.setSelectedItem(defaults[0]);
        mockFrameworkBox.setSelectedItem(defaults[1]);
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        // For a method add in class Calc the title becomes "Generate Unit Tests for Calc.add".
        // Without a containing class it is just "…for add".
        String className = psiClass == null ? "" : psiClass.getName() + ".";
        setTitle("Generate Unit Tests for " + className + psiMethod.getName());
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The signature label spans both columns. addRow resets gridwidth to 1 for the rows below
        // it.
        constraints.gridwidth = 2;
        String signature = ReadAction.compute(() -> psiMethod.getName() + psiMethod.getParameterList().getText());
        panel.add(new JLabel("Method: " + signature), constraints);
        addRow(panel, constraints, 1, "Test framework:", testFrameworkBox);
        addRow(panel, constraints, 2, "Mock framework:", mockFrameworkBox);
        return panel;
    }

    /**
     * Mutates the shared constraints: it puts the label in column 0 and the component in column 1
     * of the given row. Reusing one constraints object works because GridBagLayout copies
     * constraints when a component is added.
     */
    static void addRow(JPanel panel, GridBagConstraints constraints, int row, String label, JComponent component) {
        constraints.gridy = row;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        panel.add(new JLabel(label), constraints);
        constraints.gridx = 1;
        panel.add(component, constraints);
    }

    @Override
    protected String doValidate() {
        return checkFrameworks(getTestFramework(), getMockFramework());
    }

    /**
     * PowerMock只支持JUnit4
     */
    static String checkFrameworks(String testFramework, String mockFramework) {
        // Returns an error message or null. For example, PowerMock with JUnit5 gives the message,
        // while PowerMock with JUnit4, or any other mock framework, gives null.
        if (MockFrameworkEnum.POWERMOCK.getValue().equals(mockFramework)
            && !TestFrameworkEnum.JUNIT4.getValue().equals(testFramework)) {
            return "PowerMock can only be used with JUnit4.";
        }
        return null;
    }

    public String getTestFramework() {
        return (String) testFrameworkBox.getSelectedItem();
    }

    public String getMockFramework() {
        return (String) mockFrameworkBox.getSelectedItem();
    }

    static String[] testFrameworkValues() {
        // The enum declaration order decides the combo box order.
        return Arrays.stream(TestFrameworkEnum.values()).map(TestFrameworkEnum::getValue).toArray(String[]::new);
    }

    static String[] mockFrameworkValues() {
        return Arrays.stream(MockFrameworkEnum.values()).map(MockFrameworkEnum::getValue).toArray(String[]::new);
    }

    /**
     * 元素所在模块依赖中已有的测试框架和mock框架（第一个），没有时为JUnit5和Mockito
     *
     * @param element 方法或类
     * @return {测试框架, mock框架}
     */
    static String[] defaultFrameworks(PsiElement element) {
        // The module is null when the element has no file, the file has no VirtualFile, or no
        // module owns that file.
        Module module = ReadAction.compute(() -> {
            PsiFile file = element.getContainingFile();
            VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
            return virtualFile == null ? null : ModuleUtil.findModuleForFile(virtualFile, element.getProject());
        });
        if (module == null) {
            // Without a module, JUnit5 and Mockito are the fixed defaults.
            return new String[] {TestFrameworkEnum.JUNIT5.getValue(), MockFrameworkEnum.MOCKITO.getValue()};
        }
        // Only the first framework reported for the module is used for each list.
        String testFramework = FrameworkUtil.getModuleTestFrameworks(module).get(0);
        String mockFramework = FrameworkUtil.getModuleMockFrameworks(module).get(0);
        // If the detected pair fails checkFrameworks (PowerMock without JUnit4), only the mock
        // framework is switched to Mockito, so the dialog opens in a valid state.
        if (checkFrameworks(testFramework, mockFramework) != null) {
            mockFramework = MockFrameworkEnum.MOCKITO.getValue();
        }
        return new String[] {testFramework, mockFramework};
    }
}
