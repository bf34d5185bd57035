package com.tuya.smart.sdk.api;

/**
 * Stand-in for the cloud SDK's ITuyaSdkListener.
 */
public interface ITuyaSdkListener {

}
