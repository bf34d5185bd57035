package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's IResultStatusCallback.
 */
public interface IResultStatusCallback {
    void onSuccess();

    void onError(String code, String error);
}
