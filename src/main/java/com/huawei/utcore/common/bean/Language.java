package com.huawei.utcore.common.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Source language of the code under test. The value equals the file extension of its sources.
 */
@Getter
@AllArgsConstructor
public enum Language {
    JAVA("java");

    private final String value;
}
