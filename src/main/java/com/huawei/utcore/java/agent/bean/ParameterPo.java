package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * One recorded call of a method from the parameter server: class, method signature and the mock trace
 * (JSON text {"args":[...],"returnInfo":{...}}).
 */
@Data
public class ParameterPo {
    private String className;

    private String methodSignature;

    private String mockTrace;
}
