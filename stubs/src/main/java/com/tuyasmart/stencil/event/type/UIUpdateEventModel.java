package com.tuyasmart.stencil.event.type;

/**
 * Stand-in for the SDK's UI update request; type 909 asks the device list to refresh.
 */
public class UIUpdateEventModel {
    public static final int TYPE_UPDATE_REQUEST = 909;
    private final int type;

    public UIUpdateEventModel(int type) {
        this.type = type;
    }

    public int getTpye() { return type; }
}
