/*
 * Plain getter/setter bean; every field starts null.
 */
package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's device network facts.
 */
public class DevInfoBean {
    private String devNetName;
    private String devStrength;
    private String devIp;
    private String mac;

    public String getDevNetName() { return devNetName; }
    public void setDevNetName(String v) { devNetName = v; }
    public String getDevStrength() { return devStrength; }
    public void setDevStrength(String v) { devStrength = v; }
    public String getDevIp() { return devIp; }
    public void setDevIp(String v) { devIp = v; }
    public String getMac() { return mac; }
    public void setMac(String v) { mac = v; }
}
