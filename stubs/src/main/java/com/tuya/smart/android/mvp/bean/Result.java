package com.tuya.smart.android.mvp.bean;

/**
 * Stand-in for the cloud SDK's model result: a payload or an error code and text.
 */
public class Result {
    public String errorCode;
    public String error;
    public Object obj;

    public String getError() {
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getObj() {
        return obj;
    }
}
