package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import lombok.Getter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The dependency tree of a method under test, for its mock set-up. The root is the object of the
 * method's class; its children are the fields of that class the method uses (at most
 * Constant.MOCK_NUMBER per node), whose type is not a JDK type; a child's children are the fields
 * used by the methods the parent calls on it, down to Constant.MOCK_DEPTH levels. A node with
 * children stays a real object (@InjectMocks, wired into its owner with setPrivateField); a leaf is
 * a @Mock, and the calls made on it are the calls a test can stub.
 */
@Getter
public class MockTreeNode {
    private static final List<String> JDK_PREFIXES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.");

    private final PsiMethod method;

    private final PsiClass psiClass;

    private final String typeText;

    private final PsiField field;

    private final MockTreeNode parent;

    private final int depth;

    private final List<MockTreeNode> children = new ArrayList<>();

    /**
     * Methods run on this node's object: the method under test for the root, the called ones below.
     */
    private final List<PsiMethod> usedMethods = new ArrayList<>();

    private String varName;

    public MockTreeNode(PsiMethod method) {
        this.method = method;
        this.psiClass = ReadAction.compute(method::getContainingClass);
        this.typeText = psiClass == null ? "Object" : ReadAction.compute(psiClass::getName);
        this.field = null;
        this.parent = null;
        this.depth = 0;
        this.usedMethods.add(method);
    }

    private MockTreeNode(MockTreeNode parent, PsiField field, PsiClass psiClass, String typeText) {
        this.method = parent.method;
        this.psiClass = psiClass;
        this.typeText = typeText;
        this.field = field;
        this.parent = parent;
        this.depth = parent.depth + 1;
    }

    /**
     * Builds the tree below this (root) node.
     *
     * @param project project
     */
    public void buildMockTree(Project project) {
        try {
            ReadAction.run(() -> build(this));
        } catch (RuntimeException e) {
            LogUtil.error("buildMockTree fail", e);
        }
    }

    /**
     * Fills the mock set-up of the tree into the inject parameters: the @InjectMocks and @Mock
     * declarations, the setPrivateField wiring and the stubbable calls on the mocks.
     *
     * @param project project
     * @param injectParam parameters to fill
     */
    public void buildMockInfo(Project project, InjectParam injectParam) {
        try {
            ReadAction.run(() -> {
                assignNames(this, new HashSet<>());
                injectParam.getInjectMocks().add(String.format(Constant.INJECTMOCKS_TEMPLATE, typeText, varName));
                Set<String> allowed = new LinkedHashSet<>();
                Set<String> notAllowed = new LinkedHashSet<>();
                collectMockInfo(this, injectParam, allowed, notAllowed);
                injectParam.getParamInjection().addAll(allowed);
                injectParam.getNotAllowParamInjection().addAll(notAllowed);
            });
        } catch (RuntimeException e) {
            LogUtil.error("buildMockInfo fail", e);
        }
    }

    private static void build(MockTreeNode node) {
        if (node.depth >= Constant.MOCK_DEPTH || node.psiClass == null) {
            return;
        }
        for (PsiField candidate : node.psiClass.getFields()) {
            if (node.children.size() >= Constant.MOCK_NUMBER) {
                break;
            }
            MockTreeNode child = childFor(node, candidate);
            if (child == null) {
                continue;
            }
            for (PsiMethod used : node.usedMethods) {
                PsiCodeBlock body = used.getBody();
                if (body == null || !usesField(body.getText(), candidate.getName())) {
                    continue;
                }
                if (!node.children.contains(child)) {
                    node.children.add(child);
                }
                for (PsiMethodCallExpression call : PsiTreeUtil.findChildrenOfType(body, PsiMethodCallExpression.class)) {
                    PsiMethod callee = call.resolveMethod();
                    if (callee != null && isCallOn(call.getText(), candidate.getName(), callee.getName())
                        && !child.usedMethods.contains(callee)) {
                        child.usedMethods.add(callee);
                    }
                }
            }
        }
        node.children.forEach(MockTreeNode::build);
    }

    private static MockTreeNode childFor(MockTreeNode node, PsiField candidate) {
        PsiType type = candidate.getType();
        if (!(type instanceof PsiClassType)) {
            return null;
        }
        PsiClass resolved = ((PsiClassType) type).resolve();
        String qualifiedName = resolved == null ? type.getCanonicalText() : resolved.getQualifiedName();
        if (qualifiedName == null || JDK_PREFIXES.stream().anyMatch(qualifiedName::startsWith)) {
            return null;
        }
        return new MockTreeNode(node, candidate, resolved, type.getPresentableText());
    }

    private static boolean usesField(String text, String name) {
        String quoted = Pattern.quote(name);
        return Pattern.compile("(?<![\\w$.])" + quoted + "(?![\\w$])").matcher(text).find()
            || Pattern.compile("\\bthis\\s*\\.\\s*" + quoted + "(?![\\w$])").matcher(text).find();
    }

    /**
     * Whether a call's text is a call of the method directly on the field, e.g. "repo.find(id)" or
     * "this.repo.<T>find(id)".
     */
    private static boolean isCallOn(String callText, String fieldName, String methodName) {
        String pattern = "^(?:this\\s*\\.\\s*)?" + Pattern.quote(fieldName) + "\\s*\\.\\s*(?:<[^>]*>\\s*)?"
            + Pattern.quote(methodName) + "\\s*\\(";
        return Pattern.compile(pattern).matcher(callText.trim()).find();
    }

    private static void assignNames(MockTreeNode node, Set<String> taken) {
        String base = node.field == null ? lowerFirst(node.typeText) : node.field.getName();
        String name = base;
        for (int i = 2; !taken.add(name); i++) {
            name = base + i;
        }
        node.varName = name;
        node.children.forEach(child -> assignNames(child, taken));
    }

    private static void collectMockInfo(MockTreeNode node, InjectParam injectParam, Set<String> allowed,
        Set<String> notAllowed) {
        for (MockTreeNode child : node.children) {
            String fieldName = child.field.getName();
            boolean wire = node.parent != null;
            if (child.children.isEmpty()) {
                // A static field, or a final one set where it is declared, cannot take a mock.
                boolean injectable = !child.field.hasModifierProperty(PsiModifier.STATIC)
                    && !(child.field.hasModifierProperty(PsiModifier.FINAL) && child.field.getText().contains("="));
                if (injectable) {
                    injectParam.getMocks().add(String.format(Constant.MOCK_TEMPLATE, child.typeText, child.varName));
                } else {
                    wire = false;
                }
                for (PsiMethod callee : child.usedMethods) {
                    (injectable ? allowed : notAllowed).add(callLine(child.varName, callee));
                }
            } else {
                injectParam.getInjectMocks().add(
                    String.format(Constant.INJECTMOCKS_TEMPLATE, child.typeText, child.varName));
                wire = true;
            }
            if (wire) {
                injectParam.getFieldSetters().add(
                    String.format(Constant.FIELD_TEMPLATE, node.varName, fieldName, child.varName));
            }
            collectMockInfo(child, injectParam, allowed, notAllowed);
        }
    }

    private static String callLine(String varName, PsiMethod callee) {
        int count = callee.getParameterList().getParametersCount();
        String args = "(" + String.join(", ", Collections.nCopies(count, "any()")) + ")";
        PsiType returnType = callee.getReturnType();
        if (returnType == null || "void".equals(returnType.getCanonicalText())) {
            return String.format(Constant.VOID_MOCK_PARAM_TEMPLATE, varName, ".", callee.getName(), args);
        }
        return String.format(Constant.MOCK_PARAM_TEMPLATE, returnType.getPresentableText(), varName, ".",
            callee.getName(), args);
    }

    private static String lowerFirst(String text) {
        return text == null || text.isEmpty() ? "target" : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }
}
