package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mutation test result of a file: killed (detected) mutants and all mutants.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MutationCoverage {
    private int killed;

    private int total;
}
