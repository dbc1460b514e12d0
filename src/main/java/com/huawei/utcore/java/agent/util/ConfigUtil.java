/*
 * Reads, writes and seeds a per-project rules file of tagged sections, and reads a
 * semicolon-separated mock rules file, both under the project base path. Rules text is stored with
 * two spaces before each newline, added on write and stripped on read, so it only round-trips when
 * it goes through these methods. getDTAgentRulesConfig is the shared reader: it feeds both the
 * webview message and the task-parameter extraction, and it falls back to a template with empty
 * gen_plan, gen_code and fix_code sections. A separate check parses a JSON array of per-agent
 * settings to decide whether a quick-entry flag is cached for the running plugin version.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.java.agent.bean.UserRules;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public class ConfigUtil {
    /**
     * Creates the DTAgentRulesConfig.md file in the project directory if it does not exist.
     */
    public static void createDTAgentRulesConfig(Project project) {
        try {
            if (project == null) {
                LogUtil.error("createDTAgentRulesConfig::project is null");
                return;
            }
            // A null base path makes Paths.get throw a NullPointerException, which the generic
            // Exception branch logs.
            Path configPath = Paths.get(project.getBasePath(), Constant.RULE_PATH);
            Path parentDir = configPath.getParent();
            FileUtil.createDir(parentDir);
            // CREATE_NEW makes the write throw if the file already exists, so an existing rules
            // file is never overwritten; that case lands in the IOException branch and is only
            // logged.
            Files.writeString(configPath, Constant.RULES_CONTENT, StandardOpenOption.CREATE_NEW);
            LogUtil.info("createDTAgentRulesConfig::createDTAgentRulesConfig success: {}", configPath);
        } catch (IOException e) {
            LogUtil.error("createDTAgentRulesConfig::Failed to create DTAgentRulesConfig.md ", e);
        } catch (Exception e) {
            LogUtil.error("createDTAgentRulesConfig::createDTAgentRulesConfig fail ", e);
        }
    }

    /**
     * Update DTAgent rule configuration
     *
     * @param config content
     */
    public static void updateDTAgentRulesConfig(String config, Project project) {
        if (project == null) {
            LogUtil.error("updateDTAgentRules::project is null");
            return;
        }
        // Each newline gets two leading spaces, a Markdown hard line break; for example "a\nb" is
        // stored as "a  \nb", and getDTAgentRulesConfig turns it back into "a\nb".
        config = config.replace("\n", "  \n");
        try {
            Path configPath = Paths.get(project.getBasePath(), Constant.RULE_PATH);
            Path parent = configPath.getParent();
            if (parent != null) {
                FileUtil.createDir(parent);
            }
            // With no open options, Files.write creates the file or truncates an existing one, so
            // the whole rules text is replaced.
            Files.write(configPath, config.getBytes(StandardCharsets.UTF_8));
            LogUtil.info("updateDTAgentRules::updateDTAgentRules success: {}", configPath);
        } catch (IOException e) {
            LogUtil.error("updateDTAgentRules::Failed to write DTAgentRulesConfig.md ", e);
        } catch (Exception e) {
            LogUtil.error("updateDTAgentRules::updateDTAgentRules fail ", e);
        }
    }

    /**
     * Obtain the configuration of DTAgent rules
     *
     * @return rule content
     */
    public static String getDTAgentRulesConfig(Project project) {
        Path configPath = Paths.get(project.getBasePath(), Constant.RULE_PATH);
        String rulesContent = "";
        if (Files.exists(configPath)) {
            try {
                CommonUtil.saveAllDocuments();
                rulesContent = Files.readString(configPath, StandardCharsets.UTF_8);
                // Removes the padding added by updateDTAgentRulesConfig so callers see the plain
                // text.
                rulesContent = rulesContent.replace("  \n", "\n");
            } catch (Exception e) {
                LogUtil.error("getDTAgentRules error ", e);
            }
            // An empty file or a failed read falls back to the same template as a missing file, so
            // an existing file never yields an empty string here.
            if (StringUtils.isEmpty(rulesContent)) {
                rulesContent = "<gen_plan>  \n" + "\n" + "</gen_plan>  \n" + "\n" +
                    "<gen_code>  \n" + "\n" + "</gen_code>  \n" + "\n" +
                    "<fix_code>  \n" + "\n" + "</fix_code>  ";
            }
        } else {
            rulesContent = "<gen_plan>  \n" + "\n" + "</gen_plan>  \n" + "\n" +
                "<gen_code>  \n" + "\n" + "</gen_code>  \n" + "\n" +
                "<fix_code>  \n" + "\n" + "</fix_code>  ";
            LogUtil.info("getDTAgentRules::DTAgentRulesConfig.md is not exist");
        }
        return rulesContent;
    }

    /**
     * send DTAgentRules to WebView
     *
     * @param sendMessage method used to send the message
     */
    public static void sendDTAgentRulesToWebView(
        Project project, BiConsumer<Project, String> sendMessage) {
        // The returned context is not used; only the call itself happens here.
        WorkFlowContext.getInstance(project);

        // Obtain the configuration of DTAgent rules
        String rulesContent = getDTAgentRulesConfig(project);
        // The webview receives a JSON object whose "type" is the rules-config message type and
        // whose "value" is the raw rules text.
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.RETURN_DTAGENT_RULES_CONFIG.getType());
        message.put("value", rulesContent);
        sendMessage.accept(project, message.toJSONString());
    }

    /**
     * get UserRules by DTAgentRulesConfig.md
     */
    public static void addDTAgentRulesToTaskParameters(Project project, Map<String, Object> taskParameters) {
        LogUtil.info("enter getUserRulesByConfig");
        // Without a base path, a no-argument UserRules is saved instead, so the map is filled
        // either way.
        if (project.getBasePath() == null) {
            UserRules userRules = new UserRules();
            userRules.saveUserRulesToMap(taskParameters);
            return;
        }

        // read rule file DTAgentRulesConfig.md
        String rulesContent = ConfigUtil.getDTAgentRulesConfig(project);
        if (StringUtils.isEmpty(rulesContent)) {
            UserRules userRules = new UserRules();
            userRules.saveUserRulesToMap(taskParameters);
            LogUtil.info("exit getUserRulesByConfig:: UserRulesConfig is empty");

            return;
        }

        // Extract the rule value of each substage through the Extract Tag Content method of the Content Util tool class
        String userGenPlanRules = ContentUtil.extractTagContent(rulesContent, "gen_plan");
        String userGenCodeRules = ContentUtil.extractTagContent(rulesContent, "gen_code");
        String userFixCodeRules = ContentUtil.extractTagContent(rulesContent, "fix_code");

        // Construct rule object
        UserRules userRules = new UserRules(userGenPlanRules, userGenCodeRules, userFixCodeRules);
        userRules.saveUserRulesToMap(taskParameters);
        LogUtil.info("exit getUserRulesByConfig:: UserRulesConfig exist");

    }

    /**
     * 通过DTAgentMockRulesConfig.txt文件获取用户自定义mock规则（以分号分隔）
     */
    public static List<String> getUserMockRulesByConfig(Project project) {
        LogUtil.info("enter getUserMockRulesByConfig");
        if (project.getBasePath() == null) {
            return new ArrayList<>();
        }
        // The path is fixed relative to the base path, unlike the rules file, which uses
        // Constant.RULE_PATH.
        Path configPath = Paths.get(project.getBasePath(), ".codeMate/DTAgent/DTAgentMockRulesConfig.txt");
        String userRulesContent = "";
        if (Files.exists(configPath)) {
            try {
                CommonUtil.saveAllDocuments();
                userRulesContent = Files.readString(configPath, StandardCharsets.UTF_8);
            } catch (Exception e) {
                LogUtil.error("readUserMockRulesByConfig error ", e);
            }
            // String.split drops trailing empty strings, so "a;b;" gives [a, b], while empty
            // content, including after a failed read, gives one empty element. List.of makes this
            // list unmodifiable, unlike the ArrayList returned on the other paths.
            return List.of(userRulesContent.split(";"));
        }
        return new ArrayList<>();
    }

    /**
     * Expects a JSON array string such as
     * [{"agentId":"DT-Agent","DTMethodQuickEntry":"true","DTMethodQuickEntryVersion":"..."}]. It
     * returns true only inside IDEA, when the string parses and the DT-Agent entry has quick entry
     * "true" and a version equal to the plugin's.
     */
    public static boolean checkDTAgentConfigCache(String lastSelectModelId) {
        LogUtil.info("checkDTAgentConfigCache::lastSelectModelId: {}", lastSelectModelId);
        try {
            if (!CommonUtil.isInIdea()) {
                LogUtil.info("checkDTAgentConfigCache is not idea.");
                return false;
            }
            // The literal string "null" is rejected as well as null and empty input.
            if (StringUtils.isEmpty(lastSelectModelId) || "null".equals(lastSelectModelId)) {
                LogUtil.info("checkDTAgentConfigCache is empty or null.");
                return false;
            }
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = JSONArray.parseArray(lastSelectModelId);
            } catch (Exception e) {
                LogUtil.error("parse lastSelectModelId error ", e);
                return false;
            }
            // If no entry matches, this empty object makes the next check read null and return
            // false.
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                // Only the first DT-Agent entry is used. An entry without agentId throws here, and
                // the outer catch returns false.
                if (entry.getString("agentId").equals("DT-Agent")) {
                    jsonObject = entry;
                    break;
                }
            }
            if (jsonObject.getString("DTMethodQuickEntry") == null) {
                return false;
            }
            if (jsonObject.getString("DTMethodQuickEntryVersion") == null) {
                return false;
            }
            // The version must match exactly, so a flag cached by another plugin version is
            // ignored.
            if (!jsonObject.getString("DTMethodQuickEntryVersion").equals(PluginInfoUtils.getPluginVersion())) {
                return false;
            }
            // Only the exact string "true" counts; "TRUE" or "1" return false.
            return jsonObject.getString("DTMethodQuickEntry").equals("true");
        } catch (Exception e) {
            LogUtil.error("checkDTAgentConfigCache error ", e);
            return false;
        }
    }
}
