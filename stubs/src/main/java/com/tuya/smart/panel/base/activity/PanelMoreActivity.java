package com.tuya.smart.panel.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the SDK's device/group "more" screen; its menu comes with a later issue, so it
 * shows the title it was opened for.
 */
public class PanelMoreActivity extends Activity {

    public static void gotPanelMoreActivity(Activity a, int requestCode, String devId, String title, String devFrom, long groupId) {
        Intent intent = new Intent(a, PanelMoreActivity.class);
        intent.putExtra("devId", devId);
        intent.putExtra("title", title);
        intent.putExtra("devFrom", devFrom);
        intent.putExtra("extra_group_id", groupId);
        a.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("title"));
        setContentView(text);
    }
}
