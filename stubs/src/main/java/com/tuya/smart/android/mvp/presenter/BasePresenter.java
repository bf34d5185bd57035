package com.tuya.smart.android.mvp.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * Stand-in for the cloud SDK's MVP presenter base: a handler for its models' messages, and an
 * optional registration on the SDK event bus.
 */
public class BasePresenter implements Handler.Callback {
    protected SafeHandler mHandler = new SafeHandler(this);
    private boolean onBus;

    public BasePresenter() {
    }

    public BasePresenter(Context context) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** A hook for subclasses; the base has nothing to reset. */
    protected void onReset() {
    }

    protected void initEventBus() {
        if (!onBus) {
            TuyaSdk.getEventBus().register(this);
            onBus = true;
        }
    }

    public void onDestroy() {
        if (onBus) {
            TuyaSdk.getEventBus().unregister(this);
            onBus = false;
        }
        mHandler.removeCallbacksAndMessages(null);
    }
}
