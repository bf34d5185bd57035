package com.tuya.smart.home.base.view;

/**
 * Home screen with bottom tabs: offItem leaves a tab, onItem shows one.
 */
public interface IHomeView {
    void offItem(int tabId);

    void onItem(int tabId, boolean animate);
}
