package com.tuya.smart.android.device.bean;

/**
 * Stand-in for the cloud SDK's gateway-side device bean (panel and firmware facts).
 */
public class DevBean {
    private String devId;
    private String name;
    private String ui;
    private String uiType;
    private String uiName;
    private boolean rnFind;
    private long i18nTime;
    private String productId;
    private String verSw;
    private boolean supportGroup;

    public DevBean(String devId, String name, String ui, String uiType, String uiName, boolean rnFind,
                   long i18nTime, String productId, String verSw, boolean supportGroup) {
        this.devId = devId;
        this.name = name;
        this.ui = ui;
        this.uiType = uiType;
        this.uiName = uiName;
        this.rnFind = rnFind;
        this.i18nTime = i18nTime;
        this.productId = productId;
        this.verSw = verSw;
        this.supportGroup = supportGroup;
    }

    public String getDevId() { return devId; }
    public String getName() { return name; }
    public void setName(String n) { name = n; }
    public String getUi() { return ui; }
    public String getUiType() { return uiType; }
    public String getUiName() { return uiName; }
    public boolean getRnFind() { return rnFind; }
    public long getI18nTime() { return i18nTime; }
    public String getProductId() { return productId; }
    public String getVerSw() { return verSw; }
    public boolean isSupportGroup() { return supportGroup; }
}
