package com.google.android.gms.gcm;

import android.content.Context;

/**
 * Stand-in for Google Play services' cloud messaging client: the app's handle on its GCM
 * connection. Tokens come from InstanceID; messages arrive through GcmListenerService.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    /** The action a delivered message is started with. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
