package com.huawei.utcore.common.i18n;

import com.huawei.utcore.common.utils.LogUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's user-visible texts, from the resource bundle {@value #BUNDLE} in the default locale.
 */
public class I18nBundle {
    /**
     * Base name of the message bundle.
     */
    public static final String BUNDLE = "messages.UTCoreBundle";

    /**
     * The text of a key, with {0}, {1}... replaced by the arguments.
     *
     * @param key message key
     * @param params arguments
     * @return the text; the key itself when the bundle lacks it
     */
    public static String message(String key, Object... params) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            LogUtil.warn("missing message {}", key);
            return key;
        }
        return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }
}
