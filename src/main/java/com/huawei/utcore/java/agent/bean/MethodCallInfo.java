package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * One method call in a method body: the callee's name, the qualified name of its class, the call's
 * qualifier text (e.g. "userService") and the callee's fully qualified parameter types.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MethodCallInfo {
    private String methodName;

    private String methodPath;

    private String qualifierText;

    @Builder.Default
    private List<String> parameterTypes = new ArrayList<>();
}
