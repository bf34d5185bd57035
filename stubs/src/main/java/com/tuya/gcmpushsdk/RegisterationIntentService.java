package com.tuya.gcmpushsdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import unnamed.GcmManager;

/**
 * Stand-in for the SDK's push registration service (name sic): gets a GCM token for the sender
 * (extra "senderId") and hands it to GcmManager.
 */
public class RegisterationIntentService extends IntentService {

    public RegisterationIntentService() {
        super("RegisterationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(intent.getStringExtra("senderId"),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            GcmManager.getInstance().onTokenReceived(token);
        } catch (IOException e) {
            Log.w("RegisterationService", "no push token: " + e.getMessage());
        }
    }
}
