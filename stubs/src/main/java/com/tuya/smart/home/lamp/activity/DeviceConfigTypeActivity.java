package com.tuya.smart.home.lamp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the SDK's screen for adding a device (choosing its type): the cloud stand-in has no such panels, so it
 * only names itself.
 */
public class DeviceConfigTypeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }
}
