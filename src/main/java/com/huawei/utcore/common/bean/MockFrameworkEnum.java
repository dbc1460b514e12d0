package com.huawei.utcore.common.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Mock framework the generated tests use.
 */
@Getter
@AllArgsConstructor
public enum MockFrameworkEnum {
    MOCKITO("Mockito"),
    POWERMOCK("PowerMock"),
    JMOCKIT("JMockit");

    private final String value;

    /**
     * Looks a framework up by its value, ignoring case. A null, blank or unknown value (such as the
     * "choose a framework" placeholder) gives the default, Mockito.
     *
     * @param value framework value, e.g. "Mockito"
     * @return the matching framework, never null
     */
    public static MockFrameworkEnum getInstanceByValue(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (MockFrameworkEnum framework : values()) {
                if (framework.value.equalsIgnoreCase(trimmed) || framework.name().equalsIgnoreCase(trimmed)) {
                    return framework;
                }
            }
        }
        return MOCKITO;
    }
}
