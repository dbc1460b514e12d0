/*
 * Sends a ParameterRequest as a JSON POST to the URL and headers held in the project's
 * WorkFlowContext, and returns the ParameterPo list from the reply. A code other than 200, an
 * unsuccessful flag, empty data or any exception during the request or parsing all give an empty
 * list, so callers never receive null.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.gts.common.HttpClient;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CommonResponse;
import com.huawei.utcore.java.agent.bean.ParameterPo;
import com.huawei.utcore.java.agent.bean.ParameterRequest;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class GtsAiForDtService {

    private static final String METHOD_POST = "post";

    private static final String METHOD_GET = "get";


    private static final int MAX_CONNECTION = 5000;


    public static List<ParameterPo> queryParameter(ParameterRequest parameterRequest, Project project) {
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            String queryParameterUrl = workFlowContext.getRemoteParameterUrl();
            Map<String, Object> queryParameterHeaders = workFlowContext.getRemoteParameterHeaders();

            String response = HttpClient.httpRequest(
                    queryParameterUrl, JSONObject.toJSONString(parameterRequest), null, queryParameterHeaders, METHOD_POST, MAX_CONNECTION);
            LogUtil.info("[queryParameter] response ==> {}", response);
            // The parse goes through a TypeReference subclass so that fastjson keeps the full
            // generic type and builds ParameterPo elements rather than plain maps.
            CommonResponse<List<ParameterPo>> commonResponse = JSONObject.parseObject(response)
                    .toJavaObject(new QueryParameterResponse());
            if (commonResponse.getCode() != 200 || !commonResponse.getSuccess() ||
                    ObjectUtils.isEmpty(commonResponse.getData())) {
                return Collections.emptyList();
            }
            return Optional.ofNullable(commonResponse.getData()).orElse(Collections.emptyList());
        } catch (Exception ex) {
            LogUtil.error("[queryParameter] error ==> ", ex);
        }
        return Collections.emptyList();
    }

    /**
     * A named subclass captures CommonResponse<List<ParameterPo>> as its generic supertype, which
     * fastjson reads to recover the element type.
     */
    private static class QueryParameterResponse extends TypeReference<CommonResponse<List<ParameterPo>>> {
    }

}
