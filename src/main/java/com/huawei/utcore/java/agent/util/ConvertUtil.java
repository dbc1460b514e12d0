/*
 * Builds the fastjson payloads and prompt text that the DT agent sends and receives: compile
 * results, status envelopes, free-text question messages, tool results, and a text description of
 * a method's test targets. It also maps a dtMessage back to a PsiMethod by matching its name and
 * parameter-type string against the public methods of the workflow's source class. Every method is
 * a static with no fields of its own. The only shared state is read per project, from
 * WorkFlowContext and DTAgentPersistentState.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileResult;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.ToolExecuteResult;
import com.huawei.utcore.java.agent.bean.ToolResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ConvertUtil {
    /**
     * Puts the exit code and compile message next to the caller's dtMessage under three fixed
     * keys, so the receiver gets both the compiler output and the request context in one object.
     */
    public static JSONObject getCompileObject(CompileResult compileUtResult, JSONObject dtMessage) {
        JSONObject compileResult = new JSONObject();
        compileResult.put("exitCode", compileUtResult.getExitCode());
        compileResult.put("compileMessage", compileUtResult.getCompileMessage());
        compileResult.put("dtMessage", dtMessage);
        return compileResult;
    }

    /**
     * Passes an empty JSONObject as dtMessage, so the result still carries a "dtMessage" key
     * holding {} instead of lacking the key.
     */
    public static JSONObject getProcedure(int status) {
        return getProcedure(status, new JSONObject());
    }

    public static JSONObject getProcedure(int status, JSONObject dtMessage) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status);
        jsonObject.put("dtMessage", dtMessage);
        return jsonObject;
    }

    /**
     * Each map from PsiMethodUtil.parseTestTargets becomes one block, and each block ends with a
     * blank line. For example, {type=param, class_full_name=a.B, is_primitive=false,
     * variable_name=x} gives the type and class line, a java code block, "- name: x" and then a
     * blank line.
     */
    public static String convertTestTargets(PsiMethod psiMethod) {
        List<Map<String, String>> maps = PsiMethodUtil.parseTestTargets(psiMethod);
        String initPrompt = "- type: %s （return_value/param/fields?）\n - clz_full_name: %s \n";
        String definitionPrompt = "- definition:\n```java\n%s\n```\n";
        String namePrompt = "- name: %s\n";
        StringBuilder result = new StringBuilder();
        for (Map<String, String> map : maps) {
            String type = map.get("type");
            result.append(String.format(initPrompt, type, map.get("class_full_name")));
            // Each map must hold "is_primitive" and "type", because equals is called on both
            // values. The definition block holds the full text of the tested method's own
            // containing class, whatever class the target has.
            if (map.get("is_primitive").equals("false") && psiMethod.getContainingClass() != null) {
                result.append(String.format(definitionPrompt, psiMethod.getContainingClass().getText()));
            }
            // Only "fields" and "param" targets get a name line; any other type, such as a return
            // value, gets none.
            if (type.equals("fields") || type.equals("param")) {
                result.append(String.format(namePrompt, map.get("variable_name")));
            }
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Fills in the fixed question fields for the dt-generate task and copies dtMessage from the
     * message. The message's "contexts" value becomes the single element of a new array, whatever
     * type that value has.
     */
    public static JSONObject getAddQuestionMessage(JSONObject message) {
        JSONObject object = new JSONObject();
        object.put("type", "addFreeTextQuestion");
        object.put("value", "");
        object.put("reAnswer", false);
        object.put("menuTask", "dt-generate");
        object.put("agentId", "DT-Agent");
        object.put("dtMessage", message.get("dtMessage"));
        JSONArray context = new JSONArray();
        context.add(message.get("contexts"));
        object.put("contexts", context);
        return object;
    }

    /**
     * Builds the same kind of question from project state. The base fields come from
     * RequestUtil.buildAddQuestionMessage, dtMessage comes from the collected method name and
     * parameter types, and the stored contexts go into a one-element array.
     */
    public static JSONObject getAddQuestionMessage(Project project) {
        LogUtil.info("enter getAddQuestionMessage");
        try {
            JSONObject dtMessage = DTAgentPersistentState.collectMethodNameAndParamTypes(project);
            JSONArray contexts = new JSONArray();
            contexts.add(DTAgentPersistentState.getInstance(project).getContexts());
            JSONObject object = RequestUtil.buildAddQuestionMessage();
            object.put("dtMessage", dtMessage);
            object.put("contexts", contexts);
            return object;
        } catch (Exception e) {
            LogUtil.error("getAddQuestionMessage error", e);
            LogUtil.info("exit getAddQuestionMessage");
            return new JSONObject();
        }
    }

    /**
     * Unlike getAddQuestionMessage(JSONObject), this puts the whole argument in as dtMessage and
     * sets no "contexts" key.
     */
    public static JSONObject getFixAddQuestionMessage(JSONObject message) {
        JSONObject object = new JSONObject();
        object.put("type", "addFreeTextQuestion");
        object.put("value", "");
        object.put("reAnswer", false);
        object.put("menuTask", "dt-generate");
        object.put("agentId", "DT-Agent");
        object.put("dtMessage", message);
        return object;
    }

    /**
     * The type and result are serialized into a JSON string in ToolResult.result, so consumers
     * must parse that string to read them.
     */
    public static ToolResult getToolExcResult(String excType, String excResult, String arguments, String toolName) {
        ToolExecuteResult toolExecuteResult = new ToolExecuteResult();
        toolExecuteResult.setType(excType);
        toolExecuteResult.setExcResult(excResult);
        ToolResult toolResult = new ToolResult();
        toolResult.setName(toolName);
        toolResult.setResult(JSONObject.toJSONString(toolExecuteResult));
        toolResult.setArguments(arguments);
        return toolResult;
    }

    /**
     * Reports a successful write_to_file call with empty arguments.
     */
    public static ToolResult getToolExcResult() {
        return getToolExcResult("success", "ok", "", "write_to_file");
    }

    /**
     * If either key is missing it returns empty right away, without looking at the project.
     */
    public static Optional<PsiMethod> parseSourceMethod(JSONObject dtMessage, Project project) {
        if (!dtMessage.containsKey("methodName")) {
            return Optional.empty();
        }
        if (!dtMessage.containsKey("paramTypes")) {
            return Optional.empty();
        }
        String methodName = dtMessage.getString("methodName");
        String paramTypes = dtMessage.getString("paramTypes");

        // 获取源方法
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // Returns empty when the workflow has no source class. Otherwise a public method must
        // match the name exactly, and the string built from its parameter list must equal
        // paramTypes exactly. findAny returns one of them if several qualify.
        return Optional.ofNullable(workFlowContext.getSourceClass()).flatMap(psiClass -> {
            return PsiClassUtil.collectPublicMethods(psiClass).stream()
                .filter(psiMethod -> methodName.equals(psiMethod.getName()))
                .filter(psiMethod -> {
                    JSONArray methodParameters = PsiMethodUtil.getMethodParameters(psiMethod);
                    String parameterListString = AgentPreProcessSubUtil.getParameterListString(methodParameters);
                    return paramTypes.equals(parameterListString);
                }).findAny();
        });
    }
}
