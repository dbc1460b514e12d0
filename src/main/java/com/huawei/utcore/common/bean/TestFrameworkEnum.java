package com.huawei.utcore.common.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Unit test framework the generated tests are written for.
 */
@Getter
@AllArgsConstructor
public enum TestFrameworkEnum {
    JUNIT4("JUnit4"),
    JUNIT5("JUnit5");

    private final String value;

    /**
     * Looks a framework up by its value, ignoring case. A null, blank or unknown value (such as the
     * "choose a framework" placeholder) gives the default, JUnit 5.
     *
     * @param value framework value, e.g. "JUnit5"
     * @return the matching framework, never null
     */
    public static TestFrameworkEnum getInstanceByValue(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (TestFrameworkEnum framework : values()) {
                if (framework.value.equalsIgnoreCase(trimmed) || framework.name().equalsIgnoreCase(trimmed)) {
                    return framework;
                }
            }
        }
        return JUNIT5;
    }
}
