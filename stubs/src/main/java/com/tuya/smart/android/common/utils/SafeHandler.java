package com.tuya.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the cloud SDK's main-thread handler that holds its callback weakly.
 */
public class SafeHandler extends Handler {
    private final WeakReference<Handler.Callback> callback;

    public SafeHandler(Handler.Callback cb) {
        super(Looper.getMainLooper());
        callback = new WeakReference<>(cb);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback cb = callback.get();
        if (cb != null) {
            cb.handleMessage(msg);
        }
    }
}
