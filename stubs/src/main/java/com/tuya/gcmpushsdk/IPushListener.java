package com.tuya.gcmpushsdk;

import unnamed.PushMessage;

/**
 * Stand-in for the SDK's push listener (obfuscated name kept).
 */
public interface IPushListener {
    void a(PushMessage message);
}
