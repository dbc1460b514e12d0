// Stand-in for the maker's GTS local store of collected runtime data, in its plainest form: a JSON array
// of records (className, methodSignature, mockTrace, status) in the file named by the system property
// "gts.collect.data.file", else ~/.gts/collect_data.json. It is read on every query.
package com.huawei.gts.common.dboperate.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.gts.common.dto.CollectDataDTO;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CollectDataImpl {
    private static final CollectDataImpl INSTANCE = new CollectDataImpl();

    public static CollectDataImpl getInstance() {
        return INSTANCE;
    }

    private static Path getStoreFile() {
        String configured = System.getProperty("gts.collect.data.file");
        return configured != null ? Paths.get(configured)
            : Paths.get(System.getProperty("user.home"), ".gts", "collect_data.json");
    }

    /**
     * The records whose columns equal every given value (compared as text). Never null: an absent or
     * unreadable store gives an empty list.
     */
    public List<CollectDataDTO> findByColumn(Map<String, Object> columns) {
        List<CollectDataDTO> found = new ArrayList<>();
        Path file = getStoreFile();
        if (!Files.isRegularFile(file)) {
            return found;
        }
        JSONArray records;
        try {
            records = JSON.parseArray(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("cannot read collected data from " + file + ": " + e);
            return found;
        }
        if (records == null) {
            return found;
        }
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record != null && matches(record, columns)) {
                found.add(record.toJavaObject(CollectDataDTO.class));
            }
        }
        return found;
    }

    private static boolean matches(JSONObject record, Map<String, Object> columns) {
        if (columns == null) {
            return true;
        }
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            Object value = record.get(column.getKey());
            if (!Objects.equals(value == null ? null : String.valueOf(value),
                    column.getValue() == null ? null : String.valueOf(column.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
