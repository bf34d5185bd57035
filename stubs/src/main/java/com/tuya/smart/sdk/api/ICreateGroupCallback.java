package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's ICreateGroupCallback.
 */
public interface ICreateGroupCallback {
    void onSuccess(long groupId);

    void onError(String code, String error);
}
