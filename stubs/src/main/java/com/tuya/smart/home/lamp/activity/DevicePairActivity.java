package com.tuya.smart.home.lamp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuya.smart.sdk.CloudHome;
import com.tuyasmart.stencil.event.EventSender;

import unnamed.ToastUtil;

/**
 * Stand-in for the SDK's device pairing screens (pairing a real device is not rebuilt): the chosen
 * device type and a confirm button. Confirming has the cloud stand-in add a device of that type to
 * the home, which asks for its panel as the SDK does after pairing, and closes the add-device pages.
 */
public class DevicePairActivity extends Activity {
    public static final String EXTRA_TYPE_ID = "typeId";
    public static final String EXTRA_TYPE_NAME = "typeName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String name = getIntent().getStringExtra(EXTRA_TYPE_NAME);
        setTitle(name);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setText(R.string.cloud_pair_hint);
        root.addView(hint);
        Button confirm = new Button(this);
        confirm.setText(R.string.cloudmore_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CloudHome.get().addDevice(getIntent().getIntExtra(EXTRA_TYPE_ID, -1), name);
                    EventSender.closeBeforeActivity();
                    finish();
                } catch (CloudHome.ApiException e) {
                    ToastUtil.show(DevicePairActivity.this, e.getMessage());
                }
            }
        });
        root.addView(confirm);
        setContentView(root);
    }
}
