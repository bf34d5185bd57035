package com.tuya.smart.android.device.bean;

import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud SDK's gateway with its devices (and local hub, if any).
 */
public class GwWrapperBean {
    private final GwBean gwBean;
    private final HgwBean hgwBean;
    private final Map<String, DevWrapperBean> devMap = new LinkedHashMap<>();

    public GwWrapperBean(GwBean gwBean, HgwBean hgwBean) {
        this.gwBean = gwBean;
        this.hgwBean = hgwBean;
    }

    public GwBean getGwBean() { return gwBean; }
    public HgwBean getHgwBean() { return hgwBean; }
    public Map<String, DevWrapperBean> getDevMap() { return devMap; }
}
