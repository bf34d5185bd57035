package com.tuyasmart.stencil.provider;

/**
 * Stand-in for the SDK's gateway detail provider: only the name of its cache folder is used.
 */
public class TuyaGWDetailContentProvider {
    public static final String CACHE_DIR_NAME = "gw_detail";
}
