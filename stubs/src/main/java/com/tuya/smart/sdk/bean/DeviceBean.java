/*
 * Fields the seed lacks keep their defaults: runtimeEnv "prod", isShare false, isOnline true, dps
 * an empty insertion-ordered map.
 */
package com.tuya.smart.sdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's device bean: a light of the user's home with its data points
 * (Boolean switch, Integer values, String colour/mode). Filled by fastjson from the seed file.
 */
public class DeviceBean {
    private String devId;
    private String name;
    private String uiName;
    private String uiType;
    private String ui;
    private String productId;
    private String verSw;
    private String pv;
    private String gwType = "";
    private String runtimeEnv = "prod";
    private long i18nTime;
    private boolean rnFind;
    private boolean supportGroup;
    private Boolean isShare = false;
    private Boolean isOnline = true;
    private Map<String, Object> dps = new LinkedHashMap<>();

    public String getDevId() { return devId; }
    public void setDevId(String v) { devId = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getUiName() { return uiName; }
    public void setUiName(String v) { uiName = v; }
    public String getUiType() { return uiType; }
    public void setUiType(String v) { uiType = v; }
    public String getUi() { return ui; }
    public void setUi(String v) { ui = v; }
    public String getProductId() { return productId; }
    public void setProductId(String v) { productId = v; }
    public String getVerSw() { return verSw; }
    public void setVerSw(String v) { verSw = v; }
    public String getPv() { return pv; }
    public void setPv(String v) { pv = v; }
    public String getGwType() { return gwType; }
    public void setGwType(String v) { gwType = v; }
    public String getRuntimeEnv() { return runtimeEnv; }
    public void setRuntimeEnv(String v) { runtimeEnv = v; }
    public long getI18nTime() { return i18nTime; }
    public void setI18nTime(long v) { i18nTime = v; }
    public boolean isRnFind() { return rnFind; }
    public void setRnFind(boolean v) { rnFind = v; }
    public boolean isSupportGroup() { return supportGroup; }
    public void setSupportGroup(boolean v) { supportGroup = v; }
    public Boolean getIsShare() { return isShare; }
    public void setIsShare(Boolean v) { isShare = v; }
    public Boolean getIsOnline() { return isOnline; }
    public void setIsOnline(Boolean v) { isOnline = v; }
    /**
     * Hands out the live map, so changes to it change the bean.
     */
    public Map<String, Object> getDps() { return dps; }
    public void setDps(Map<String, Object> v) { dps = v; }
}
