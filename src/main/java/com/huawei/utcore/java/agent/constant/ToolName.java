/*
 * Exposes the wire names of ToolNameEnum entries as String constants of the same names, so each
 * value follows the enum: CREATE_PLAN here is "create_plan". Because each is initialized by a
 * method call, they are not compile-time constants and cannot serve as switch case labels or
 * annotation values. They are set when ToolName is first initialized, which also initializes
 * ToolNameEnum.
 */
package com.huawei.utcore.java.agent.constant;

/**
 * 定义模型可调用工具名称
 *
 */
public interface ToolName {
    String CONTEXT_RETRIEVE = ToolNameEnum.CONTEXT_RETRIEVE.getName();
    String CONTEXT_RETRIEVE_IN_CONTEXT = ToolNameEnum.CONTEXT_RETRIEVE_IN_CONTEXT.getName();
    String CONTEXT_RETRIEVE_IN_CODE_SNIPPETS = ToolNameEnum.CONTEXT_RETRIEVE_IN_CODE_SNIPPETS.getName();
    String CREATE_FIX_PLAN = ToolNameEnum.CREATE_FIX_PLAN.getName();
    String SEARCH_IN_FILES = ToolNameEnum.SEARCH_IN_FILES.getName();
    String SEARCH_IN_LOCAL_FILES = ToolNameEnum.SEARCH_IN_LOCAL_FILES.getName();
    String FIX_TEST_CODE = ToolNameEnum.FIX_TEST_CODE.getName();
    String FIX_BUILD_FILE = ToolNameEnum.FIX_BUILD_FILE.getName();
    String READ_FILE = ToolNameEnum.READ_FILE.getName();
    String READ_LOCAL_FILE = ToolNameEnum.READ_LOCAL_FILE.getName();
    String LIST_FILES = ToolNameEnum.LIST_FILES.getName();
    String LIST_LOCAL_FILES = ToolNameEnum.LIST_LOCAL_FILES.getName();
    String ATTEMPT_COMPLETION = ToolNameEnum.ATTEMPT_COMPLETION.getName();
    String FINISH_FIX_TRAIL = ToolNameEnum.FINISH_FIX_TRAIL.getName();
    String SEARCH_CODE = ToolNameEnum.SEARCH_CODE.getName();

    String CREATE_PLAN = ToolNameEnum.CREATE_PLAN.getName();

    /**
     * Same string as Constant.WRITE_TO_FILE, though the two are defined separately.
     */
    String WRITE_TO_FILE = ToolNameEnum.WRITE_TO_FILE.getName();

    String OUTPUT_COVERAGE_IMPROVEMENT_PLAN = ToolNameEnum.OUTPUT_COVERAGE_IMPROVEMENT_PLAN.getName();

    String READ_SKILL = ToolNameEnum.READ_SKILL.getName();

    String COVERAGE_ANALYSIS = ToolNameEnum.COVERAGE_ANALYSIS.getName();

    String COLLECT_EXISTED_TESTCASE = ToolNameEnum.COLLECT_EXISTED_TESTCASE.getName();

    String COLLECT_CALL_CHAIN = ToolNameEnum.COLLECT_CALL_CHAIN.getName();
}
