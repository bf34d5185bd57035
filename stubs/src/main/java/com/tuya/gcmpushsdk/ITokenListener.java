package com.tuya.gcmpushsdk;

/**
 * Stand-in for the SDK's push token listener (obfuscated name kept).
 */
public interface ITokenListener {
    void a(String token);
}
