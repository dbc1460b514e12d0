/*
 * Holds shared constants for the unit-test agent: class names and library coordinates used to
 * detect test and mock frameworks, stage keys, depth limits, XML tag names, rule-file paths, a
 * list of package prefixes, and String.format templates for generated Mockito test scaffolding.
 * Every field is implicitly public static final, as interface members are. CONFIG_PATH and
 * RULE_PATH are computed when the interface is first initialized; all other values are fixed
 * literals.
 */
package com.huawei.utcore.java.agent.constant;

import com.huawei.utcore.common.utils.PluginInfoUtils;

import java.util.List;

/**
 * 常量类
 *
 */
public interface Constant {
    // junit语法检测
    String JUNIT4_JAR_NAME = "org.junit.Test";
    /**
     * These JAR_NAME values are fully qualified annotation or class names, not archive file names.
     */
    String JUNIT5_JAR_NAME = "org.junit.jupiter.api.Test";
    // mock语法检测
    String MOCKITO_JAR_NAME = "org.mockito.Mockito";
    String POWERMOCK_JAR_NAME = "org.powermock.api.mockito.PowerMockito";
    String JMOCKIT_JAR_NAME = "mockit.Mocked";
    // 测试框架库名
    String MOCKITO_LIB_NAME = "org.mockito:mockito-core";
    String JMOCKIT_LIB_NAME = "org.jmockit:jmockit";
    String POWERMOCK_LIB_NAME = "org.powermock:powermock-module-junit";

    String JUNIT5_LIB_NAME = "org.junit.jupiter";
    String JUNIT4_LIB_NAME = "junit:junit";

    // 解析context临时文件常量
    String TEMP_FILE_NAME = "ParseOtherCallClassAndMethodsTempFile.java";
    String PACKAGE_NAME = "prompt";
    String IDEA_NAME = ".codemate";
    String GET_COMPILE_MESSAGE_AFTER_ACCEPT = "GET_COMPILE_MESSAGE_AFTER_ACCEPT";
    String LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT = "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT";
    String CONFIRM_ERROR_TYPE = "CONFIRM_ERROR_TYPE";
    String MODEL_FIX_GET_COMPILE_MESSAGE = "MODEL_FIX_GET_COMPILE_MESSAGE";
    String MODEL_FIX_ENHANCED = "MODEL_FIX_ENHANCED";
    String NEXT_MODEL_FIX_ENHANCED = "NEXT_MODEL_FIX_ENHANCED";
    String ACCEPT_DOTTING = "ACCEPT_DOTTING";
    String FINAL_DOTTING = "FINAL_DOTTING";

    String FINAL_ROLLBACK = "FINAL_ROLLBACK";
    Integer FIX_TIME = 2;

    // call_chain深度
    int MAX_DEPTH = 4;

    int MOCK_DEPTH = 4;

    int MOCK_NUMBER = 4;

    // xml标签
    String DT_AGENT = "DT-Agent";
    String DT_GENERATE = "dt-generate";
    String ADD_FREE_TEXT_QUESTION = "addFreeTextQuestion";
    String WRITE_TO_FILE = "write_to_file";

    //工具读取规则配置文件路径
    String CONFIG_PATH = PluginInfoUtils.getPLUGIN_PROPERTIES()
        .get()
        .getProperty("projectLevelRootName");
    /**
     * CONFIG_PATH is read from the plugin property projectLevelRootName during interface
     * initialization, and RULE_PATH appends the DTAgent rules file to it at the same moment, so a
     * later change to that property alters neither value.
     */
    String RULE_PATH = CONFIG_PATH + "/DTAgent/DTAgentRulesConfig.md";

    /**
     * Every entry ends with a dot, so a startsWith test against a qualified name matches whole
     * packages: "java.util." matches "java.util.List" but not a package named "java.utilx".
     */
    List<String> DT_STATIC_PREFIX_CONFIG = List.of("ch.qos.logback.", "com.fasterxml.jackson.annotation.",
        "com.fasterxml.jackson.module.", "jakarta.validation.", "org.mybatis.spring.",
        "com.alibaba.csp.sentinel.adapter.", "com.fasterxml.jackson.databind.", "org.slf4j.", "org.ehcache.", "feign.",
        "com.alibaba.excel.", "org.apache.hc.core5.", "com.google.errorprone.", "java.util.", "org.springframework.data.",
        "com.google.gson.", "redis.clients.jedis.", "cn.hutool.", "org.jboss.logging.", "com.github.pagehelper.",
        "org.joda.time.", "org.apache.logging.log4j.", "com.google.common.", "org.springframework.kafka.", "java.io.",
        "org.apache.ibatis.", "lombok.", "com.fasterxml.jackson.core.", "java.time.", "java.lang.",
        "com.alibaba.fastjson.", "org.apache.pdfbox.", "org.apache.poi.", "java.math.", "org.springframework.cloud.",
        "okhttp3.", "com.github.benmanes.caffeine.", "javax.servlet.http.", "io.netty.",
        "com.fasterxml.jackson.datatype.", "com.alibaba.fastjson2.", "net.bytebuddy.", "org.apache.hc.client5.",
        "com.fasterxml.jackson.dataformat.", "com.baomidou.mybatisplus.", "java.nio.", "org.apache.commons.",
        "java.net.", "org.springframework.util.", "com.fasterxml.jackson.jaxrs.");

    /**
     * Templates are filled with String.format in argument order; for example FIELD_TEMPLATE with
     * "service", "repo", "repo" gives setPrivateField(service, "repo", repo); preceded by three
     * spaces.
     */
    String IMPORT_TEMPLATE = "import %s;";
    String INJECTMOCKS_TEMPLATE = "@InjectMocks\n" + "private %s %s;\n";
    String MOCK_TEMPLATE = "@Mock\n" + "private %s %s;\n";
    String FIELD_TEMPLATE = "   setPrivateField(%s, \"%s\", %s);";
    String MOCK_PARAM_TEMPLATE = "%s result = %s%s%s%s;";
    String VOID_MOCK_PARAM_TEMPLATE = "(void) %s%s%s%s;";

    /**
     * Takes three arguments: the first two are placed before a reflective setPrivateField helper,
     * and the third becomes the body of a JUnit 5 setUp method after
     * MockitoAnnotations.openMocks(this).
     */
    String INJECTION_TEMPLATE =
        "%s\n" + "\n" + "%s\n" + "private void setPrivateField(Object obj, String fieldName, Object value) throws Exception {\n" +
            "   Field field = obj.getClass().getDeclaredField(fieldName);\n" + "   field.setAccessible(true);\n" +
            "   field.set(obj, value);\n" + "}\n" + "\n" + "@BeforeEach\n" + "public void setUp() throws Exception {\n" +
            "   MockitoAnnotations.openMocks(this);\n" + "%s\n" + "}";

    // 用户可配置的mock补充规则文件路径
    String MOCK_RULE_PATH = ".codeMate/DTAgent/DTAgentMockRulesConfig.txt";

    /**
     * Three empty tag pairs, gen_plan, gen_code and fix_code, each closing tag followed by two
     * spaces.
     */
    String RULES_CONTENT = "<gen_plan>  \n\n</gen_plan>  \n\n" + "<gen_code>  \n\n</gen_code>  \n\n" + "<fix_code>  \n\n</fix_code>  ";

    String DATE_FORMAT = "yyyy-MM-dd";
    String YEAR_FORMAT = "yyyy";

    // 公共注解
    List<String> COMMON_ANNOTATION = List.of("BeforeEach", "AfterEach");

    /**
     * Equals the literal that FixBuildFileHandler compares against the first element of the
     * tag-check result.
     */
    String MISSING = "missing";

    String MATCH = "match";

    String EXTRA = "extra";

    int TOKEN_SIZE = 6000;

    String CLASS = "class";
    String METHOD = "method";
    String VARIABLE = "variable";

    String SHOULD_STOP = "should_stop";
}
