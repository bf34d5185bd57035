package com.tuya.smart.android.network;

/**
 * Stand-in for the cloud SDK's server selection: the region and the API host in use.
 */
public final class TuyaSmartNetWork {
    public enum RegionConfig { AY, AZ, EU }

    private static RegionConfig region = RegionConfig.AY;
    private static String server;

    public static RegionConfig getRegion() {
        return region;
    }

    public static void setRegion(RegionConfig r) {
        region = r;
    }

    public static void switchServer(String url) {
        server = url;
    }

    public static String getServer() {
        return server;
    }
}
