package com.tuyasmart.stencil.bean.home;

/**
 * Stand-in for the SDK's home header: time, greeting and day/night image.
 */
public class HomeTipBean {
    private String timeText;
    private String greetText;
    private int imageId;

    public String getTimeText() { return timeText; }
    public void setTimeText(String v) { timeText = v; }
    public String getGreetText() { return greetText; }
    public void setGreetText(String v) { greetText = v; }
    public int getImageId() { return imageId; }
    public void setImageId(int v) { imageId = v; }
}
