/*
 * Enumerates the tools a model may call, each carrying the snake_case name used in tool-call text.
 * Several entries come in pairs, such as READ_FILE and READ_LOCAL_FILE, that differ only by a
 * local variant.
 */
package com.huawei.utcore.java.agent.constant;

/**
 * 定义模型可调用的工具
 *
 */
public enum ToolNameEnum {
    CONTEXT_RETRIEVE("context_retrieve"),
    CONTEXT_RETRIEVE_IN_CONTEXT("context_retrieve_in_context"),
    CONTEXT_RETRIEVE_IN_CODE_SNIPPETS("context_retrieve_in_code_snippets"),
    CREATE_FIX_PLAN("create_fix_plan"),
    SEARCH_IN_FILES("search_in_files"),
    SEARCH_IN_LOCAL_FILES("search_in_local_files"),
    FIX_TEST_CODE("fix_test_code"),
    FIX_BUILD_FILE("fix_build_file"),
    READ_FILE("read_file"),
    READ_LOCAL_FILE("read_local_file"),
    LIST_FILES("list_files"),
    LIST_LOCAL_FILES("list_local_files"),
    ATTEMPT_COMPLETION("attempt_completion"),
    FINISH_FIX_TRAIL("finish_fix_trail"),
    SEARCH_CODE("search_code"),
    CREATE_PLAN("create_plan"),
    WRITE_TO_FILE("write_to_file"),
    OUTPUT_COVERAGE_IMPROVEMENT_PLAN("output_coverage_improvement_plan"),
    READ_SKILL("read_skill"),
    COVERAGE_ANALYSIS("coverage_analysis"),
    COLLECT_EXISTED_TESTCASE("collect_existed_testcase"),
    COLLECT_CALL_CHAIN("collect_call_chain");

    private final String name;

    ToolNameEnum(String name) {
        this.name = name;
    }

    /**
     * Returns the snake_case string, which differs from the inherited name(): for READ_LOCAL_FILE,
     * name() gives "READ_LOCAL_FILE" while getName() gives "read_local_file".
     */
    public String getName() {
        return name;
    }
}
