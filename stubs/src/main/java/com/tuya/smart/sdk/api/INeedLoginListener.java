package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's INeedLoginListener.
 */
public interface INeedLoginListener {
    void onNeedLogin(android.content.Context context);
}
