package com.tuyasmart.stencil.global.model;

/**
 * Stand-in for the SDK's list view with an empty-list background.
 */
public interface IListBackGroundView {
    void showBackGroundTip();

    void hideBackGroundTip();
}
