package com.huawei.utcore.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's log, over SLF4J: "{}" placeholders take the arguments in order, arguments without a
 * placeholder are ignored, and a Throwable given last is logged with its stack trace.
 */
public class LogUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger("DT-Agent");

    public static void info(String format, Object... args) {
        LOGGER.info(format, args);
    }

    public static void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }
}
