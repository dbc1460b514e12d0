package com.huawei.utcore.common.ui.setting;

import lombok.Data;

/**
 * The plug-in's application-wide settings. Switches hold "enabled" or "disabled".
 */
@Data
public class UTBotSettingsState {
    private static final UTBotSettingsState INSTANCE = new UTBotSettingsState();

    /**
     * "enabled": a method gets one generation task per branch, covered or not; otherwise only the
     * branches the existing tests leave uncovered get one.
     */
    private String enableBranchDepthCoverage = "disabled";

    /**
     * "enabled": the server may retrieve related code (RAG) for the prompts.
     */
    private String useRAG = "disabled";

    public static UTBotSettingsState getInstance() {
        return INSTANCE;
    }
}
