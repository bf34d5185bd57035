package com.tuya.smart.android.base.event;

/**
 * Stand-in for the cloud SDK's log event.
 */
public class LogEventModel {
}
