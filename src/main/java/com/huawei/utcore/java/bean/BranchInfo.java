package com.huawei.utcore.java.bean;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 源方法的一个分支：分支所在行（从1开始）和到达该分支的条件链（每行一个条件，走否定/else路径的条件写作 "! (cond)"）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BranchInfo {
    /**
     * 分支条件所在行，从1开始
     */
    @JSONField(name = "line_number")
    private int lineNumber;

    /**
     * 条件链，"\n"分隔，最后一行是本分支自己的条件
     */
    @JSONField(name = "source_method_branch_instruct")
    private String sourceMethodBranchInstruct;
}
