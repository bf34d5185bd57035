/*
 * devIds starts empty; getDevIds returns the live list, not a copy.
 */
package com.tuya.smart.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud SDK's group bean: a named set of lights of one product.
 */
public class GroupBean {
    private long id;
    private String name;
    private String productId;
    private boolean share;
    private List<String> devIds = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long v) { id = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getProductId() { return productId; }
    public void setProductId(String v) { productId = v; }
    public boolean isShare() { return share; }
    public void setShare(boolean v) { share = v; }
    public List<String> getDevIds() { return devIds; }
    public void setDevIds(List<String> v) { devIds = v; }
}
