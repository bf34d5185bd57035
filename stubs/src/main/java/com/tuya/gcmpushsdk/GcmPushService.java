package com.tuya.gcmpushsdk;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import unnamed.GcmManager;
import unnamed.PushMessage;

/**
 * Stand-in for the SDK's push receiver: each GCM message goes to GcmManager's push listener.
 */
public class GcmPushService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        GcmManager.getInstance().dispatchPush(new PushMessage(from, data));
    }
}
