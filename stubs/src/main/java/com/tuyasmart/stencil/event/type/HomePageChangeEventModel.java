package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's "switch home tab" event.
 */
public class HomePageChangeEventModel {
    public static final int TAB_DEV_LIST = 0;
    public static final int TAB_PERSONAL = 2;
    private final int tab;

    public HomePageChangeEventModel(int tab) {
        this.tab = tab;
    }

    public int getTab() { return tab; }
}
