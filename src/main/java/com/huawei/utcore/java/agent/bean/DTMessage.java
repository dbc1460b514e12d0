package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * The "dtMessage" the chat webview sends about one method: source file, method name, parameter types
 * ("int, Map<A, B>"), inner class, test file and the content written to the test file. The JSON keys
 * are the field names; other keys of the message are kept.
 */
@Data
public class DTMessage {
    private String filePath;

    private String methodName;

    private String paramTypes;

    private String innerClassName;

    private String testFilePath;

    private String testFileContent;

    private String writeToFileContent;

    private final JSONObject source;

    public DTMessage(JSONObject message) {
        this.source = message == null ? new JSONObject() : (JSONObject) message.clone();
        this.filePath = source.getString("filePath");
        this.methodName = source.getString("methodName");
        this.paramTypes = source.getString("paramTypes");
        this.innerClassName = source.getString("innerClassName");
        this.testFilePath = source.getString("testFilePath");
        this.testFileContent = source.getString("testFileContent");
        this.writeToFileContent = source.getString("writeToFileContent");
    }

    /**
     * The message with its current values: the keys it came with, updated by the setters.
     *
     * @return a new JSONObject
     */
    public JSONObject getJSONDtMessage() {
        JSONObject json = (JSONObject) source.clone();
        json.put("filePath", filePath);
        json.put("methodName", methodName);
        json.put("paramTypes", paramTypes);
        json.put("innerClassName", innerClassName);
        json.put("testFilePath", testFilePath);
        json.put("testFileContent", testFileContent);
        json.put("writeToFileContent", writeToFileContent);
        return json;
    }
}
