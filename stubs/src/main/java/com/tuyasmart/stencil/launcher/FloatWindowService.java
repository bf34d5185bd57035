package com.tuyasmart.stencil.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the SDK's launcher float-window service; the floating panel itself is not part of
 * the stand-in, so it stops at once.
 */
public class FloatWindowService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
