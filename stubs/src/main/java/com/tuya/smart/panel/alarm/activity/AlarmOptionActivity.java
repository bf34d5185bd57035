package com.tuya.smart.panel.alarm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tuya.smart.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuyasmart.stencil.R;

import unnamed.AlarmOptionPresenter;
import unnamed.ChooseDayPresenter;
import unnamed.DeviceOnOffPresenter;

/**
 * Stand-in for the SDK's option screen: the repeat days ("mode" = "mode_choose_day", flags in
 * "extra_choose_day_mode") through ChooseDayPresenter, else on/off (flags in "extra_on_off")
 * through DeviceOnOffPresenter; Done returns the choice.
 */
public class AlarmOptionActivity extends Activity {
    private AlarmOptionPresenter presenter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean days = "mode_choose_day".equals(getIntent().getStringExtra("mode"));
        presenter = days ? new ChooseDayPresenter(this) : new DeviceOnOffPresenter(this);
        presenter.setOption(getIntent().getStringExtra(days ? "extra_choose_day_mode" : "extra_on_off"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getIntent().getIntExtra("extra_title_background_color", 0xFF90CAF9));
        presenter.setupToolbar(toolbar);
        root.addView(toolbar);
        list = new ListView(this);
        AlarmOptionAdapter adapter = new AlarmOptionAdapter();
        list.setAdapter(adapter);
        presenter.bindAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.onItemClick(view, position);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(R.string.cloudmore_confirm);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirm();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    public ListView getList() {
        return list;
    }
}
