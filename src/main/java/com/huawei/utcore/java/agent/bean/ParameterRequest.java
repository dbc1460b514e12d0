package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Query to the parameter server for the recorded calls of one method on one recording host.
 */
@Data
public class ParameterRequest {
    private String ip;

    private String className;

    private String methodSignature;
}
