package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's menu row as its list screens show it: title, subtitle, whether it can
 * be tapped, the action id it fires and whether it opens a new section.
 */
public class MenuBean {
    private String title;
    private String subTitle;
    private boolean clickable;
    private int target;
    private boolean sectionStart;

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String v) { subTitle = v; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean v) { clickable = v; }
    public int getTarget() { return target; }
    public void setTarget(int v) { target = v; }
    public boolean isSectionStart() { return sectionStart; }
    public void setSectionStart(boolean v) { sectionStart = v; }
}
