package com.tuya.smart.panel.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the SDK's screen for a React Native device panel: the cloud stand-in has no such panels, so it
 * only names itself.
 */
public class TYRCTSmartPanelActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }
}
