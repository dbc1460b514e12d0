package com.huawei.utcore.java.agent.bean;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The class path built for a javac run of a module: the entries, or a code (0 = ok, 2 = no module or
 * no output directory) and a message saying why there are none.
 */
@Data
public class CreateClasspathResult {
    private int code;

    private String message;

    private List<String> classpath = new ArrayList<>();
}
