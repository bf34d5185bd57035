package com.tuya.smart.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's API call description: name, version and posted values.
 */
public class ApiParams {
    private final String apiName;
    private final String apiVersion;
    private boolean sessionRequire = true;
    private final Map<String, Object> postData = new HashMap<>();

    public ApiParams(String apiName, String apiVersion) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
    }

    public void setSessionRequire(boolean require) {
        sessionRequire = require;
    }

    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    public Map<String, Object> getPostData() {
        return postData;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
