package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * One compile defect of a test file, as collected by CompileUtil.getCompileErrors. No member is read
 * yet: the list is only passed on.
 */
@Data
public class CompileError {
}
