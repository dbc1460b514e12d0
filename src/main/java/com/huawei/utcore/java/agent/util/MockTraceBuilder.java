/*
 * Gathers recorded call data for a method under test and turns it into a DTMockTraceTemplate of
 * argument values, return values and prompt text. getUtTemplate first asks a remote service when
 * the project has a stored IP setting. If that yields nothing, it reads the local collection store
 * through getLocalParameters. Each record's mockTrace JSON supplies an "args" array and a
 * "returnInfo" object. The mock trace list is filled in a fixed order: text blocks for called
 * methods that have local data, then one block per argument entry, then one per return entry.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.gts.common.GcodeSettingUtils;
import com.huawei.gts.common.dboperate.service.impl.CollectDataImpl;
import com.huawei.gts.common.dto.CollectDataDTO;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTMockTraceTemplate;
import com.huawei.utcore.java.agent.bean.MethodCallInfo;
import com.huawei.utcore.java.agent.bean.ParameterPo;
import com.huawei.utcore.java.agent.bean.ParameterRequest;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * mock trace构建器
 */
public class MockTraceBuilder {
    /**
     * Shared store instance used by getLocalParameters for every lookup, both for the method under
     * test and for each method it calls.
     */
    private static CollectDataImpl collectData = CollectDataImpl.getInstance();

    /**
     * 获取测试方法相关信息
     *
     * @param psiMethod 待测试方法
     * @return UT测试模板
     */
    public static DTMockTraceTemplate getUtTemplate(PsiMethod psiMethod) {
        // PSI is read inside ReadAction.compute, as the IntelliJ platform requires read access for
        // PSI queries made off the read-locked context.
        PsiClass containingClass = ReadAction.compute(psiMethod::getContainingClass);
        DTMockTraceTemplate utTemplate = new DTMockTraceTemplate();
        // Without a containing class no qualified name exists to look data up by, so an empty
        // template is returned.
        if (containingClass == null) {
            return utTemplate;
        }
        List<CollectDataDTO> collectDataList = new ArrayList<>();
        Project project = psiMethod.getProject();
        // The setting key is "ut_param_ip_key" with the project base path appended, so each
        // project keeps its own remote IP; a failed lookup comes back as "", which skips the
        // remote branch.
        String remoteIp = getLocalCacheStatusByKey(project.getBasePath(), "ut_param_ip_key");
        LogUtil.info("remoteIp: {}", remoteIp);
        String methodSignature = PsiMethodUtil.getCompactMethodSignature(psiMethod);
        LogUtil.info("methodSignature: {}", methodSignature);
        String qualifiedName = ReadAction.compute(containingClass::getQualifiedName);
        LogUtil.info("qualifiedName: {}", qualifiedName);

        if (StringUtils.isNotBlank(remoteIp)) {
            // 如果remoteIp有值，说明使用了远程IP
            collectDataList = getRemoteParameters(remoteIp, qualifiedName, methodSignature, project);
            LogUtil.info("remote collectDataList size: {}", collectDataList.size());
        }

        // Local data is used both when no IP is set and when the remote query returned an empty
        // list.
        if (CollectionUtils.isEmpty(collectDataList)) {
            // 如果collectDataList为空，说明未使用远程IP或远程IP无数据
            collectDataList = getLocalParameters(methodSignature, qualifiedName);
            LogUtil.info("local collectDataList size: {}", collectDataList.size());
        }

        // An empty template is returned here, so method references are not extracted when there is
        // no recorded data at all.
        if (CollectionUtils.isEmpty(collectDataList)) {
            return utTemplate;
        }


        List<String> paramValues = new ArrayList<>();
        List<String> returnValues = new ArrayList<>();

        // Null records and traces that parse to null are skipped, so one bad record does not stop
        // the rest.
        for (CollectDataDTO collectDataDTO : collectDataList) {
            if (null == collectDataDTO) {
                continue;
            }
            JSONObject jsonObject = JSONObject.parseObject(collectDataDTO.getMockTrace());
            if (null == jsonObject) {
                continue;
            }

            JSONArray args = jsonObject.getJSONArray("args");
            JSONObject returnInfo = jsonObject.getJSONObject("returnInfo");
            // Empty args arrays are dropped while their return info is kept, so paramValues and
            // returnValues can differ in length and are not paired by index.
            if (args != null && !args.isEmpty()) {
                paramValues.add(args.toJSONString());
            }
            if (returnInfo != null) {
                returnValues.add(returnInfo.toJSONString());
            }
        }

        List<MethodCallInfo> methodCallInfos = PsiMethodUtil.extractMethodReferences(psiMethod);

        utTemplate.setParamValue(paramValues);
        utTemplate.setReturnValue(returnValues);
        // The mock trace list must be set before the next two calls, because they append their
        // blocks to the list read back through getMockTrace.
        utTemplate.setMockTrace(buildMockTrace(methodCallInfos));
        buildParamMockTrace(utTemplate.getMockTrace(), psiMethod, paramValues);
        buildReturnParamMockTrace(utTemplate.getMockTrace(), psiMethod, returnValues);

        return utTemplate;
    }


    /**
     * Remote ParameterPo results are copied into CollectDataDTO objects so getUtTemplate can treat
     * remote and local data alike; only class name, method signature and mockTrace are carried
     * over.
     */
    private static List<CollectDataDTO> getRemoteParameters(String remoteIp, String qualifiedName, String methodSignature,
                                                            Project project) {
        List<CollectDataDTO> collectDataList = new ArrayList<>();
        ParameterRequest request = new ParameterRequest();
        request.setIp(remoteIp);
        request.setClassName(qualifiedName);
        request.setMethodSignature(methodSignature);
        List<ParameterPo> parameterPos = GtsAiForDtService.queryParameter(request, project);


        for (ParameterPo parameterPo : parameterPos) {
            CollectDataDTO collectDataDTO = new CollectDataDTO();
            collectDataDTO.setClassName(parameterPo.getClassName());
            collectDataDTO.setMethodSignature(parameterPo.getMethodSignature());
            collectDataDTO.setMockTrace(parameterPo.getMockTrace());
            collectDataList.add(collectDataDTO);
        }
        return collectDataList;
    }

    /**
     * 根据key获取本地缓存状态值
     *
     * @param projectBasePath 项目根路径
     * @param key             键
     * @return 缓存值
     */
    private static String getLocalCacheStatusByKey(String projectBasePath, String key) {
        // Any exception from the settings lookup is logged and mapped to "", which callers treat
        // as "no value".
        try {
            return GcodeSettingUtils.getSettingProperty(key + projectBasePath);
        } catch (Exception ex) {
            LogUtil.error("[setSettingConfigEntity] error ==> {}", ex);
            return "";
        }
    }

    /**
     * 构建mock trace
     *
     * @param methodCallInfoList 方法调用信息列表
     * @return mock trace
     */
    public static List<String> buildMockTrace(List<MethodCallInfo> methodCallInfoList) {
        // For each called method, a lookup key is built from its path, name and parameter types.
        // Only the first matching record is used. Calls with no local data add nothing.
        List<String> mockTrace = new ArrayList<>();
        for (MethodCallInfo methodCallInfo : methodCallInfoList) {
            String methodName = methodCallInfo.getMethodName();
            String methodPath = methodCallInfo.getMethodPath();
            String qualifierText = methodCallInfo.getQualifierText();
            String parameterPathListStr = String.join(",", methodCallInfo.getParameterTypes());
            // 由类路径、方法名和参数类型列表拼出方法签名，查询本地采集数据
            List<CollectDataDTO> collectDataList = getLocalParameters(methodPath + "#" + methodName +
                    "(" + parameterPathListStr + ")", methodPath);

            if (CollectionUtils.isNotEmpty(collectDataList)) {
                CollectDataDTO collectDataDTO = collectDataList.get(0);
                if (null == collectDataDTO) {
                    continue;
                }
                JSONObject jsonObject = JSONObject.parseObject(collectDataDTO.getMockTrace());
                if (null == jsonObject) {
                    continue;
                }
                StringBuilder tracePrompt = new StringBuilder();
                // The block names the call by its qualifier text as written in the source, not by
                // class path. A missing "args" or "returnInfo" key makes getString return null,
                // which StringBuilder appends as "null".
                tracePrompt.append("代码片段`").append(qualifierText).append(".").append(methodName)
                        .append("`的入参返回值分别如下：").append("\n")
                        .append("入参为：").append("\n").append("parameters: ").append(jsonObject.getString("args"))
                        .append("\n").append("返回值为：").append("\n").append("responses: ")
                        .append(jsonObject.getString("returnInfo")).append("\n");
                mockTrace.add(tracePrompt.toString());
            }
        }

        return mockTrace;
    }

    /**
     * 构建入参mock trace
     *
     * @param mockTrace mockTrace
     * @param psiMethod 源方法
     * @param params    入参
     */
    public static void buildParamMockTrace(List<String> mockTrace, PsiMethod psiMethod, List<String> params) {
        // Adds one block per argument entry, each labelled with the source method's name; the name
        // is read under a read action on every iteration.
        for (String param : params) {
            StringBuilder tracePrompt = new StringBuilder();
            tracePrompt.append("源方法`").append(ReadAction.compute(psiMethod::getName)).append("`的入参值如下："
            ).append("\n").append(param).append("\n");
            mockTrace.add(tracePrompt.toString());
        }
    }

    /**
     * 构建返回值mock trace
     *
     * @param mockTrace    mockTrace
     * @param psiMethod    源方法
     * @param returnParams 返回值
     */
    public static void buildReturnParamMockTrace(List<String> mockTrace, PsiMethod psiMethod, List<String> returnParams) {
        // Same pattern as buildParamMockTrace, but for return values; these blocks land after the
        // argument blocks because getUtTemplate calls this method second.
        for (String param : returnParams) {
            StringBuilder tracePrompt = new StringBuilder();
            tracePrompt.append("源方法`").append(ReadAction.compute(psiMethod::getName)).append("`的返回值如下："
            ).append("\n").append(param).append("\n");
            mockTrace.add(tracePrompt.toString());
        }
    }

    /**
     * Records are matched on class name and method signature, with the status column fixed to "是".
     */
    private static List<CollectDataDTO> getLocalParameters(String sourceMethodSignature, String className) {
        Map<String, Object> params = new HashMap<>();
        params.put("className", className);
        params.put("methodSignature", sourceMethodSignature);
        params.put("status", "是");
        return collectData.findByColumn(params);
    }
}
