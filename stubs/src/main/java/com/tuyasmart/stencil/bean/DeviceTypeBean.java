package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's device-type (category) bean: id, name and category code.
 */
public class DeviceTypeBean {
    private int id;
    private String name;
    private String category;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getCategory() { return category; }
    public void setCategory(String v) { category = v; }
}
