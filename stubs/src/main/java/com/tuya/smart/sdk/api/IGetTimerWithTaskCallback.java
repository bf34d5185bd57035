package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's callback of a timer request.
 */
public interface IGetTimerWithTaskCallback {
    void onSuccess(com.tuya.smart.sdk.bean.TimerTask task);

    void onError(String code, String error);
}
