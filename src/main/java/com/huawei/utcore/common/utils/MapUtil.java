package com.huawei.utcore.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers for the task parameters sent to the server.
 */
public class MapUtil {
    /**
     * Turns a bean into a mutable map keyed by its serialised field names: the same Gson round trip
     * the pre-processing uses, so both paths give the same keys (e.g. "branch_infos"). Numbers come
     * back as Double. A null bean gives an empty map.
     *
     * @param bean the bean
     * @return a new mutable map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convert2Map(Object bean) {
        Map<String, Object> map = new HashMap<>();
        if (bean == null) {
            return map;
        }
        Map<String, Object> converted = Constant.GSON.fromJson(Constant.GSON.toJson(bean), HashMap.class);
        if (converted != null) {
            map.putAll(converted);
        }
        return map;
    }

    /**
     * The value of a key as a string.
     *
     * @param map the map, may be null
     * @param key the key
     * @return String.valueOf the value, or "" when the map, key or value is missing; never null
     */
    public static String getString(Map<String, Object> map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
