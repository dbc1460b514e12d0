package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.MethodCallInfo;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Facts about methods that the prompts need. Every member reads PSI inside its own read action.
 */
public class PsiMethodUtil {
    private static final Pattern SINGLE_RETURN = Pattern.compile("^\\{\\s*return\\s+(.*?);\\s*}$", Pattern.DOTALL);

    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long", "float",
            "double");

    /**
     * Presentable parameter types, e.g. ["int", "Map<String, Integer>"].
     *
     * @param psiMethod the method
     * @return the types in order
     */
    public static JSONArray getMethodParameters(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            JSONArray types = new JSONArray();
            for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
                types.add(parameter.getType().getPresentableText());
            }
            return types;
        });
    }

    /**
     * The method of a file's class (or of its inner class) by name and parameter types.
     *
     * @param filePath       source file path
     * @param innerClassName inner class name, blank for the main class
     * @param methodName     method name
     * @param paramTypes     presentable parameter types
     * @param project        the project
     * @return the method
     */
    public static Optional<PsiMethod> getMethodByParams(String filePath, String innerClassName, String methodName,
            List<String> paramTypes, Project project) {
        PsiClass mainClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        if (mainClass == null) {
            return Optional.empty();
        }
        return ReadAction.compute(() -> {
            PsiClass target = mainClass;
            if (innerClassName != null && !innerClassName.isBlank()) {
                target = Arrays.stream(mainClass.getInnerClasses())
                        .filter(inner -> innerClassName.equals(inner.getName())).findFirst().orElse(null);
            }
            if (target == null) {
                return Optional.empty();
            }
            List<String> wanted = paramTypes == null ? List.of()
                    : paramTypes.stream().map(PsiMethodUtil::noSpaces).collect(Collectors.toList());
            return Arrays.stream(target.findMethodsByName(methodName, false))
                    .filter(method -> wanted.equals(getMethodParameters(method).stream()
                            .map(type -> noSpaces(String.valueOf(type))).collect(Collectors.toList())))
                    .findFirst();
        });
    }

    /**
     * What a test of the method checks: its return value, its parameters and the fields of its
     * class that the body uses. Keys: type (return_value/param/fields), class_full_name,
     * is_primitive ("true"/"false") and variable_name (param and fields).
     *
     * @param psiMethod the method
     * @return the targets
     */
    public static List<Map<String, String>> parseTestTargets(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            List<Map<String, String>> targets = new ArrayList<>();
            PsiType returnType = psiMethod.getReturnType();
            if (returnType != null && !"void".equals(returnType.getCanonicalText())) {
                targets.add(target("return_value", returnType, null));
            }
            for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
                targets.add(target("param", parameter.getType(), parameter.getName()));
            }
            PsiClass containingClass = psiMethod.getContainingClass();
            PsiCodeBlock body = psiMethod.getBody();
            if (containingClass != null && body != null) {
                String bodyText = body.getText();
                for (PsiField field : containingClass.getFields()) {
                    if (Pattern.compile("\\b" + Pattern.quote(field.getName()) + "\\b").matcher(bodyText).find()) {
                        targets.add(target("fields", field.getType(), field.getName()));
                    }
                }
            }
            return targets;
        });
    }

    /**
     * Field definitions of the parameter types that are classes of the project: type name to the
     * list of "Type name" field declarations.
     *
     * @param psiMethod the method
     * @return a mutable, ordered object (empty when no parameter is a project class)
     */
    public static JSONObject parseParametersFieldsListV1(PsiMethod psiMethod) {
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        ReadAction.run(() -> {
            for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
                PsiClass psiClass = resolveProjectClass(parameter.getType());
                if (psiClass == null || result.containsKey(psiClass.getQualifiedName())) {
                    continue;
                }
                JSONArray fields = new JSONArray();
                for (PsiField field : psiClass.getFields()) {
                    fields.add(field.getType().getPresentableText() + " " + field.getName());
                }
                result.put(psiClass.getQualifiedName(), fields);
            }
        });
        return result;
    }

    /**
     * The constructor signatures of the method's class, one per line ("" when it declares none).
     *
     * @param psiMethod the method
     * @return the signatures
     */
    public static String parseSourceClassConstructor(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            PsiClass psiClass = psiMethod.getContainingClass();
            if (psiClass == null) {
                return "";
            }
            return Arrays.stream(psiClass.getConstructors()).map(PsiMethodUtil::declarationText)
                    .collect(Collectors.joining("\n"));
        });
    }

    /**
     * Display signature, e.g. com.a.B#foo(int, java.lang.String).
     *
     * @param psiMethod the method
     * @return the signature
     */
    public static String getFullMethodSignature(PsiMethod psiMethod) {
        return ReadAction.compute(() -> qualifiedClassName(psiMethod) + "#" + psiMethod.getName() + "("
                + canonicalTypes(psiMethod).stream().collect(Collectors.joining(", ")) + ")");
    }

    /**
     * Key of the method in collected data: com.a.B#foo(int,java.lang.String).
     *
     * @param psiMethod the method
     * @return the signature
     */
    public static String getCompactMethodSignature(PsiMethod psiMethod) {
        return ReadAction.compute(() -> qualifiedClassName(psiMethod) + "#" + psiMethod.getName() + "("
                + String.join(",", canonicalTypes(psiMethod)) + ")");
    }

    /**
     * A non-physical copy of the method in which calls of private one-line helpers of its class
     * ({@code return expr;}) are replaced by the helper's expression, arguments substituted.
     *
     * @param psiMethod the method
     * @return the copy (the plain copy when nothing can be inlined); never null
     */
    public static PsiMethod getSourceMethodTextWithInline(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            String text = psiMethod.getText();
            PsiClass psiClass = psiMethod.getContainingClass();
            if (psiClass != null) {
                for (PsiMethod helper : psiClass.getMethods()) {
                    if (helper == psiMethod || !helper.hasModifierProperty(PsiModifier.PRIVATE) || helper.getBody() == null) {
                        continue;
                    }
                    Matcher single = SINGLE_RETURN.matcher(helper.getBody().getText().trim());
                    if (single.matches()) {
                        text = inlineCalls(text, helper, single.group(1));
                    }
                }
            }
            try {
                return JavaPsiFacade.getElementFactory(psiMethod.getProject()).createMethodFromText(text, psiClass);
            } catch (Exception e) {
                LogUtil.error("inline method error", e);
                return JavaPsiFacade.getElementFactory(psiMethod.getProject())
                        .createMethodFromText(psiMethod.getText(), psiClass);
            }
        });
    }

    /**
     * Static calls of the method that a test would have to mock: static methods of other classes,
     * outside the JDK and the libraries of Constant.DT_STATIC_PREFIX_CONFIG, as Class.method.
     *
     * @param psiMethod the method
     * @return the calls, without duplicates
     */
    public static List<String> filterStaticMockMethod(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            Set<String> calls = new LinkedHashSet<>();
            PsiClass own = psiMethod.getContainingClass();
            for (PsiMethod callee : resolvedCallees(psiMethod)) {
                PsiClass calleeClass = callee.getContainingClass();
                if (!callee.hasModifierProperty(PsiModifier.STATIC) || calleeClass == null || calleeClass == own) {
                    continue;
                }
                String className = calleeClass.getQualifiedName();
                if (className == null || className.startsWith("java.") || className.startsWith("javax.")
                        || Constant.DT_STATIC_PREFIX_CONFIG.stream().anyMatch(className::startsWith)) {
                    continue;
                }
                calls.add(className + "." + callee.getName());
            }
            return new ArrayList<>(calls);
        });
    }

    /**
     * The callees of the method: {class, method, signature} per distinct resolved call.
     *
     * @param psiMethod the method
     * @param project   the project
     * @return the callees
     */
    public static JSONArray parseInlineCalleesMethodList(PsiMethod psiMethod, Project project) {
        return ReadAction.compute(() -> {
            JSONArray callees = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            for (PsiMethod callee : resolvedCallees(psiMethod)) {
                String signature = getCompactMethodSignature(callee);
                if (!seen.add(signature)) {
                    continue;
                }
                JSONObject item = new JSONObject(new LinkedHashMap<>());
                item.put("class", qualifiedClassName(callee));
                item.put("method", callee.getName());
                item.put("signature", signature);
                callees.add(item);
            }
            return callees;
        });
    }

    /**
     * Puts the main class's simple name with its methods as "name(paramTypes)".
     *
     * @param methods the public methods of the main class
     * @param ret     receives the entry
     */
    public static void getMethodSignature(List<PsiMethod> methods, JSONObject ret) {
        if (methods.isEmpty()) {
            return;
        }
        PsiClass psiClass = ReadAction.compute(methods.get(0)::getContainingClass);
        ret.put(psiClass == null ? "" : ReadAction.compute(psiClass::getName), signatures(methods));
    }

    /**
     * Puts an inner class's name with its methods as "name(paramTypes)".
     *
     * @param innerClass the inner class
     * @param methods    its public methods
     * @param ret        receives the entry
     */
    public static void getInnerMethodSignature(PsiClass innerClass, List<PsiMethod> methods, JSONObject ret) {
        ret.put(ReadAction.compute(innerClass::getName), signatures(methods));
    }

    /**
     * Whether the method carries one of Constant.COMMON_ANNOTATION (set-up / tear-down).
     *
     * @param psiMethod the method
     * @return true for e.g. a @BeforeEach method
     */
    public static boolean hasCommonAnnotation(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            for (PsiAnnotation annotation : psiMethod.getAnnotations()) {
                String name = annotation.getQualifiedName();
                if (name != null && Constant.COMMON_ANNOTATION.contains(name.substring(name.lastIndexOf('.') + 1))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The resolved method calls of the body, one entry per call.
     *
     * @param psiMethod the method
     * @return the calls (unresolved ones are left out)
     */
    public static List<MethodCallInfo> extractMethodReferences(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            List<MethodCallInfo> infos = new ArrayList<>();
            if (psiMethod.getBody() == null) {
                return infos;
            }
            for (PsiMethodCallExpression call : PsiTreeUtil.findChildrenOfType(psiMethod.getBody(),
                    PsiMethodCallExpression.class)) {
                PsiMethod callee = call.resolveMethod();
                if (callee == null) {
                    continue;
                }
                MethodCallInfo info = new MethodCallInfo();
                info.setMethodName(callee.getName());
                info.setMethodPath(qualifiedClassName(callee));
                info.setQualifierText(qualifierText(call.getText(), callee.getName()));
                info.setParameterTypes(canonicalTypes(callee));
                infos.add(info);
            }
            return infos;
        });
    }

    private static List<PsiMethod> resolvedCallees(PsiMethod psiMethod) {
        List<PsiMethod> callees = new ArrayList<>();
        if (psiMethod.getBody() == null) {
            return callees;
        }
        for (PsiMethodCallExpression call : PsiTreeUtil.findChildrenOfType(psiMethod.getBody(),
                PsiMethodCallExpression.class)) {
            PsiMethod callee = call.resolveMethod();
            if (callee != null) {
                callees.add(callee);
            }
        }
        return callees;
    }

    private static Map<String, String> target(String type, PsiType psiType, String variableName) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("class_full_name", psiType.getCanonicalText());
        map.put("is_primitive", String.valueOf(PRIMITIVES.contains(psiType.getCanonicalText())));
        if (variableName != null) {
            map.put("variable_name", variableName);
        }
        return map;
    }

    private static PsiClass resolveProjectClass(PsiType type) {
        if (!(type instanceof PsiClassType)) {
            return null;
        }
        PsiClass psiClass = ((PsiClassType) type).resolve();
        if (psiClass == null || psiClass.getQualifiedName() == null || psiClass.getContainingFile() == null
                || psiClass.getContainingFile().getVirtualFile() == null) {
            return null;
        }
        String basePath = psiClass.getProject().getBasePath();
        String path = psiClass.getContainingFile().getVirtualFile().getPath();
        return basePath != null && path.startsWith(basePath) ? psiClass : null;
    }

    private static List<String> signatures(List<PsiMethod> methods) {
        List<String> signatures = new ArrayList<>();
        for (PsiMethod method : methods) {
            // Joined with ", " as AgentPreProcessSubUtil.getParameterListString does.
            signatures.add(ReadAction.compute(method::getName) + "("
                    + getMethodParameters(method).stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")");
        }
        return signatures;
    }

    private static List<String> canonicalTypes(PsiMethod psiMethod) {
        List<String> types = new ArrayList<>();
        for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
            types.add(parameter.getType().getCanonicalText());
        }
        return types;
    }

    private static String qualifiedClassName(PsiMethod psiMethod) {
        PsiClass psiClass = psiMethod.getContainingClass();
        if (psiClass == null) {
            return "";
        }
        return psiClass.getQualifiedName() != null ? psiClass.getQualifiedName() : psiClass.getName();
    }

    private static String declarationText(PsiMethod method) {
        String text = method.getText();
        int body = method.getBody() == null ? -1 : text.indexOf(method.getBody().getText());
        return (body > 0 ? text.substring(0, body) : text).trim().replaceAll("\\s+", " ");
    }

    private static String qualifierText(String callText, String name) {
        int at = callText.indexOf(name + "(");
        int dot = at > 0 ? callText.lastIndexOf('.', at) : -1;
        return dot > 0 ? callText.substring(0, dot).trim() : "";
    }

    private static String noSpaces(String text) {
        return text.replaceAll("\\s+", "");
    }

    /**
     * Replaces each call helper(args) in text with (expression), the helper's parameters replaced
     * by the arguments.
     */
    private static String inlineCalls(String text, PsiMethod helper, String expression) {
        PsiParameter[] parameters = helper.getParameterList().getParameters();
        Pattern call = Pattern.compile("(?<![\\w.])" + Pattern.quote(helper.getName()) + "\\s*\\(");
        StringBuilder out = new StringBuilder();
        int pos = 0;
        Matcher matcher = call.matcher(text);
        while (matcher.find(pos)) {
            int close = closingParen(text, matcher.end() - 1);
            if (close < 0) {
                break;
            }
            List<String> args = splitArguments(text.substring(matcher.end(), close));
            if (args.size() != parameters.length) {
                out.append(text, pos, close + 1);
                pos = close + 1;
                continue;
            }
            String inlined = expression;
            for (int i = 0; i < parameters.length; i++) {
                inlined = inlined.replaceAll("\\b" + Pattern.quote(parameters[i].getName()) + "\\b",
                        Matcher.quoteReplacement("(" + args.get(i) + ")"));
            }
            out.append(text, pos, matcher.start()).append('(').append(inlined).append(')');
            pos = close + 1;
        }
        out.append(text.substring(pos));
        return out.toString();
    }

    private static int closingParen(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitArguments(String text) {
        List<String> args = new ArrayList<>();
        if (text.isBlank()) {
            return args;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                args.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        args.add(text.substring(start).trim());
        return args;
    }
}
