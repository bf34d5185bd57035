package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's shortcut target of a number data point: its range and step.
 */
public class ValueDpOperateBean extends DpOperateBean {
    private int max;
    private int min;
    private int step = 1;

    public int getMax() { return max; }
    public void setMax(int v) { max = v; }
    public int getMin() { return min; }
    public void setMin(int v) { min = v; }
    public int getStep() { return step; }
    public void setStep(int v) { step = v; }
}
