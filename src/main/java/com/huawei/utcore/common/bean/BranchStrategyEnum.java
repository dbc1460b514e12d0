package com.huawei.utcore.common.bean;

/**
 * Which branches of a method get their own generation task: every branch, or only the branches the
 * existing tests do not cover yet.
 */
public enum BranchStrategyEnum {
    ALL,
    INCREMENTAL
}
