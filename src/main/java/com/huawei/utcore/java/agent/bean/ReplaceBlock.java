package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One search/replace edit of a diff block: the text to find and the text to put in its place.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplaceBlock {
    private String search;

    private String replace;
}
