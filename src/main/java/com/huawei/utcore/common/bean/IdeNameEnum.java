package com.huawei.utcore.common.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The IDE the request comes from, sent to the server as the "ide" task parameter.
 */
@Getter
@AllArgsConstructor
public enum IdeNameEnum {
    IDEA("idea");

    private final String name;
}
