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
public final class DTGlobalCallback {
    /**
     * Sends a request to the model asynchronously: (project, request, request kind). Until the host
     * sets it, a request is only logged.
     */
    @Getter
    @Setter
    private static TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync =
        (project, request, kind) -> LogUtil.warn("no model request callback set, dropped {} request: {}", kind,
            request);

    private DTGlobalCallback() {
    }
}
