package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's LogEvent subscriber interface.
 */
public interface LogEvent {
    void onEventMainThread(LogEventModel model);
}
