package com.tuya.smart.router;

/**
 * Stand-in for the SDK router's opaque proxy type.
 */
public class TuyaProxy {
}
