// Stand-in for the maker's GTS settings store: settings are read from a properties file, the one named by
// the system property "gts.settings.file", else ~/.gts/settings.properties. The remote parameter address
// of a project is the key "ut_param_ip_key" followed by the project's base path.
package com.huawei.gts.common;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class GcodeSettingUtils {
    public static Path getSettingsFile() {
        String configured = System.getProperty("gts.settings.file");
        return configured != null ? Paths.get(configured)
            : Paths.get(System.getProperty("user.home"), ".gts", "settings.properties");
    }

    /** The value of the setting, or "" when the file or the key is absent. */
    public static String getSettingProperty(String key) throws IOException {
        Path file = getSettingsFile();
        if (key == null || !Files.isRegularFile(file)) {
            return "";
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties.getProperty(key, "");
    }
}
