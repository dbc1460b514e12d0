package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;

import lombok.Getter;
import lombok.Setter;

/**
 * Application-wide callbacks the chat host sets once, for code that has no workflow context at hand.
 */
public class DTGlobalCallback {
    /**
     * Sends a request to the model asynchronously: (project, request, request kind). Until the host
     * sets it, a request goes to the same callback of the project's workflow context, and is only
     * logged when that is not set either.
     */
    @Getter
    @Setter
    private static TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync = (project, request, kind) -> {
        TriConsumer<Project, JSONObject, String> callback =
            WorkFlowContext.getInstance(project).getCodeAgentSendModelRequestAsync();
        if (callback != null) {
            callback.accept(project, request, kind);
        } else {
            LogUtil.warn("no model request callback set, dropped {} request: {}", kind, request);
        }
    };
}
