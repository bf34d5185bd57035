package com.tuya.smart.home.white.view;

/**
 * Stand-in for the SDK's empty-list background view marker.
 */
public interface IHomeBackgroundView {
}
