package com.huawei.utcore.common.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Constants shared by all languages.
 */
public interface Constant {
    /**
     * Serialises the context beans for the server: camelCase fields become snake_case keys
     * (branchInfos -> "branch_infos"); a field's @SerializedName wins over the policy.
     */
    Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .disableHtmlEscaping()
        .create();
}
