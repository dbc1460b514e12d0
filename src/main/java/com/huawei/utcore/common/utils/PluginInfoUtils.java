package com.huawei.utcore.common.utils;

import lombok.Getter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Information about this plug-in, read once from the plug-in properties file shipped in the jar
 * ({@value #PROPERTIES_PATH}): "version" and "projectLevelRootName" (the folder under a project's
 * root that holds the plug-in's project-level configuration).
 */
public class PluginInfoUtils {
    /**
     * Class-path location of the plug-in properties.
     */
    public static final String PROPERTIES_PATH = "/utcore-plugin.properties";

    private static final Properties PROPERTIES = load();

    /**
     * The plug-in properties; an empty Properties when the file cannot be read.
     */
    @Getter
    private static final Supplier<Properties> PLUGIN_PROPERTIES = () -> PROPERTIES;

    /**
     * The running plug-in's version.
     *
     * @return the version, "" when unknown
     */
    public static String getPluginVersion() {
        return PROPERTIES.getProperty("version", "");
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = PluginInfoUtils.class.getResourceAsStream(PROPERTIES_PATH)) {
            if (in == null) {
                LogUtil.error("plugin properties {} not found", PROPERTIES_PATH);
                return properties;
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.error("read plugin properties fail", e);
        }
        return properties;
    }
}
