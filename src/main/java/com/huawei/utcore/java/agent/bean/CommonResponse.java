package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The envelope of a parameter-server answer: HTTP-like code (200 = ok), success flag, message and the
 * payload.
 *
 * @param <T> payload type
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonResponse<T> {
    private int code;

    private Boolean success;

    private String message;

    private T data;
}
