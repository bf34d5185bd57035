package com.tuya.smart.panel.base.bean;

/**
 * Stand-in for the SDK's owner of a device: name and e-mail.
 */
public class ShareInfoBean {
    private String name;
    private String email;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
}
