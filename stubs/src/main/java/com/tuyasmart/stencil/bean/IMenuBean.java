package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's menu entry as the app builds it: title, subtitle, clickable ("1"/"0")
 * and target (the action's id as a decimal string).
 */
public class IMenuBean {
    private final String title;
    private final String subTitle;
    private final String click;
    private final String target;

    public IMenuBean(String title, String subTitle) {
        this(title, subTitle, "0", null);
    }

    public IMenuBean(String title, String click, String target) {
        this(title, null, click, target);
    }

    public IMenuBean(String title, String subTitle, String click, String target) {
        this.title = title;
        this.subTitle = subTitle;
        this.click = click;
        this.target = target;
    }

    public String getTitle() { return title; }
    public String getSubTitle() { return subTitle; }
    public String getClick() { return click; }
    public String getTarget() { return target; }
}
