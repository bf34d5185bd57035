package com.tuya.smart.android.device.bean;

/**
 * Stand-in for the cloud SDK's gateway bean.
 */
public class GwBean {
    private final String gwId;
    private final String name;
    private final Boolean isShare;
    private final String gwType;
    private final String runtimeEnv;
    private final String pv;

    public GwBean(String gwId, String name, Boolean isShare, String gwType, String runtimeEnv, String pv) {
        this.gwId = gwId;
        this.name = name;
        this.isShare = isShare;
        this.gwType = gwType;
        this.runtimeEnv = runtimeEnv;
        this.pv = pv;
    }

    public String getGwId() { return gwId; }
    public String getName() { return name; }
    public Boolean getIsShare() { return isShare; }
    public String getGwType() { return gwType; }
    public String getRuntimeEnv() { return runtimeEnv; }
    public String getPv() { return pv; }
}
