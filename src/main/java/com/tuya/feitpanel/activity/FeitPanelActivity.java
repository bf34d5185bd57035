package com.tuya.feitpanel.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The Feit light panel, opened from the home lists with the light's (or group's) extras. Its
 * controls come with the light panel work; for now it opens empty.
 */
public class FeitPanelActivity extends FragmentActivity {
}
