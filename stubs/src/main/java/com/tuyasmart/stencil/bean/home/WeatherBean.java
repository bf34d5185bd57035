package com.tuyasmart.stencil.bean.home;

/**
 * Stand-in for the SDK's weather of the user's city.
 */
public class WeatherBean {
    private String city;
    private String condition;
    private String temp;

    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getCondition() { return condition; }
    public void setCondition(String v) { condition = v; }
    public String getTemp() { return temp; }
    public void setTemp(String v) { temp = v; }
}
