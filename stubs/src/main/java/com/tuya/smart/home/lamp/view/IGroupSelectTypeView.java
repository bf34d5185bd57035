package com.tuya.smart.home.lamp.view;

/**
 * Stand-in for the SDK's "new group" choice screen view (GroupSelectPresenter calls none of it).
 */
public interface IGroupSelectTypeView {
}
