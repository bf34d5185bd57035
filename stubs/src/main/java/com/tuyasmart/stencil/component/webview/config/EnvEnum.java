package com.tuyasmart.stencil.component.webview.config;

/**
 * Stand-in for the SDK's web-view environment names.
 */
public enum EnvEnum {
    ONLINE, PREVIEW, DAILY
}
