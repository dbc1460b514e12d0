package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.java.agent.constant.Constant;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The mock set-up a method's test needs, collected by {@link MockTreeNode#buildMockInfo}: the
 * @InjectMocks and @Mock field declarations, the setPrivateField lines that wire deeper mocks into
 * their owners, and the calls of the method's dependencies (as "Type result = owner.call(args);"
 * lines) that the injected mocks can stub ({@code paramInjection}) or cannot ({@code
 * notAllowParamInjection}, e.g. calls on static or final fields).
 */
@Data
public class InjectParam {
    private List<String> injectMocks = new ArrayList<>();

    private List<String> mocks = new ArrayList<>();

    private List<String> fieldSetters = new ArrayList<>();

    private List<String> paramInjection = new ArrayList<>();

    private List<String> notAllowParamInjection = new ArrayList<>();

    /**
     * The test-class members that inject the mocks (Constant.INJECTION_TEMPLATE): the @InjectMocks
     * fields, the @Mock fields, the setPrivateField helper and a setUp that opens the mocks and wires
     * the deeper ones. "" when there is nothing to inject.
     *
     * @return Java member text
     */
    public String buildInjection() {
        if (injectMocks.isEmpty() && mocks.isEmpty()) {
            return "";
        }
        return String.format(Constant.INJECTION_TEMPLATE, String.join("\n", injectMocks), String.join("\n", mocks),
            String.join("\n", fieldSetters));
    }
}
