package com.tuyasmart.stencil.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's data point a timer sets: its range (keys are the values sent, values
 * their labels), the default choice and the user's choice (indexes into the range).
 */
public class AlarmDpBean implements Serializable {
    private String dpId;
    private String name;
    private int selected;
    private int realSelected;
    private ArrayList<Object> rangeKeys = new ArrayList<>();
    private ArrayList<String> rangeValues = new ArrayList<>();

    public AlarmDpBean(String dpId, String name, List<Object> keys, List<String> labels, int selected) {
        this.dpId = dpId;
        this.name = name;
        rangeKeys.addAll(keys);
        rangeValues.addAll(labels);
        this.selected = selected;
    }

    public String getDpId() { return dpId; }
    public String getName() { return name; }
    public int getSelected() { return selected; }
    public int getRealSelected() { return realSelected; }
    public void setRealSelected(int i) { realSelected = i; }
    public List<Object> getRangeKeys() { return rangeKeys; }
    public List<String> getRangeValues() { return rangeValues; }
}
