package com.tuya.smart.panel.webview.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the SDK's screen for an H5 device panel: the cloud stand-in has no such panels, so it
 * only names itself.
 */
public class SmartDeviceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }
}
