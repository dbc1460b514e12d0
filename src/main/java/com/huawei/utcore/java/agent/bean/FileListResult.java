package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The files a directory listing found, and whether the listing stopped at its limit.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileListResult {
    private List<String> files;

    private boolean topLimit;
}
