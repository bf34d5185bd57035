package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's callback of a timer request.
 */
public interface ICreateGroupAlarmCallback {
    void onSuccess(int timerId);

    void onError(String code, String error);
}
