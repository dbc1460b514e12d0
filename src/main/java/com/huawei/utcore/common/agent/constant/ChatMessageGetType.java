package com.huawei.utcore.common.agent.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Message types the plug-in sends to the chat webview (the "type" field of the message).
 */
@Getter
@AllArgsConstructor
public enum ChatMessageGetType {
    ADD_QUESTION("addQuestion"),
    RETURN_COMPILE_DT_RESULT("returnCompileDtResult"),
    RETURN_PUBLIC_METHOD_LIST("returnPublicMethodList"),
    RETURN_DTAGENT_RULES_CONFIG("returnDtAgentRulesConfig");

    private final String type;
}
