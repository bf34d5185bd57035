package com.tuya.smart.panel.alarm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tuya.smart.panel.alarm.adapter.AlarmListAdapter;
import com.tuya.smart.panel.alarm.view.IAddAlarmView;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.AlarmDpBean;
import com.tuyasmart.stencil.bean.AlarmTimerWrapperBean;

import java.util.List;

import unnamed.AddAlarmPresenter;

/**
 * Stand-in for the SDK's timer editor (extras "GWTIMER", "extro_task_name"), driven by the
 * project's AddAlarmPresenter: the time, what each data point is set to (through the on/off
 * option screen), the repeat days (through the day picker) and Save. Task and group timers also
 * have an "off" time.
 */
public class AlarmSettingActivity extends Activity implements IAddAlarmView {
    private static final int REQUEST_ON_OFF = 1002;
    protected AddAlarmPresenter presenter;
    protected AlarmTimerWrapperBean wrapper;
    private TimePicker on;
    private TimePicker off;
    private Button repeat;
    private LinearLayout dps;
    private List<AlarmDpBean> dpList;
    private AlarmDpBean choosing;

    protected AddAlarmPresenter createPresenter(String taskName) {
        return new AddAlarmPresenter(this, this, wrapper, taskName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrapper = (AlarmTimerWrapperBean) getIntent().getSerializableExtra("GWTIMER");
        String taskName = getIntent().getStringExtra("extro_task_name");
        if (wrapper.getAlarmTimerBeanOn().getLoops() == null) {
            wrapper.getAlarmTimerBeanOn().setLoops("0000000");
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getTitleSegmentColor());
        on = picker(root, R.string.cloudmore_time_on, wrapper.getAlarmTimerBeanOn().getTime());
        off = picker(root, R.string.cloudmore_time_off, wrapper.getAlarmTimerBeanOff().getTime());
        boolean twoSteps = taskName != null && !taskName.isEmpty() || wrapper.getGroupId() >= 0;
        ((View) off.getTag()).setVisibility(twoSteps ? View.VISIBLE : View.GONE);
        off.setVisibility(twoSteps ? View.VISIBLE : View.GONE);
        dps = new LinearLayout(this);
        dps.setOrientation(LinearLayout.VERTICAL);
        root.addView(dps);
        repeat = new Button(this);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openRepeatOption(wrapper.getAlarmTimerBeanOn().getLoops());
            }
        });
        root.addView(repeat);
        Button save = new Button(this);
        save.setText(R.string.cloudmore_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.save();
            }
        });
        root.addView(save);
        setContentView(root);
        setRepeatShowTime(wrapper.getAlarmTimerBeanOn().getLoops());
        presenter = createPresenter(taskName);
    }

    private TimePicker picker(LinearLayout root, int label, String time) {
        TextView text = new TextView(this);
        text.setText(label);
        root.addView(text);
        TimePicker picker = new TimePicker(this);
        String[] hm = (time == null ? "00:00" : time).split(":");
        picker.setCurrentHour(Integer.parseInt(hm[0]));
        picker.setCurrentMinute(Integer.parseInt(hm[1]));
        picker.setTag(text);
        root.addView(picker);
        return picker;
    }

    public TimePicker getPicker(boolean isOn) {
        return isOn ? on : off;
    }

    public Button getRepeatButton() {
        return repeat;
    }

    public LinearLayout getDpRows() {
        return dps;
    }

    @Override
    public void update(List<AlarmDpBean> list) {
        dpList = list;
        dps.removeAllViews();
        for (final AlarmDpBean dp : list) {
            Button row = new Button(this);
            row.setText(dp.getName() + ": " + dp.getRangeValues().get(dp.getRealSelected()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choosing = dp;
                    Intent intent = new Intent(AlarmSettingActivity.this, AlarmOptionActivity.class);
                    intent.putExtra("mode", "mode_on_off");
                    intent.putExtra("extra_on_off", dp.getRealSelected() == 0 ? "10" : "01");
                    startActivityForResult(intent, REQUEST_ON_OFF);
                }
            });
            dps.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ON_OFF && resultCode == RESULT_OK && choosing != null) {
            choosing.setRealSelected(data.getStringExtra("extra_on_off").indexOf('1'));
            update(dpList);
        } else {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void updateTimeMode(TIME_MODE mode) {
        on.setIs24HourView(mode == TIME_MODE.MODE_24);
        off.setIs24HourView(mode == TIME_MODE.MODE_24);
    }

    @Override
    public int getTitleSegmentColor() {
        return getIntent().getIntExtra("extra_title_background_color", 0xFFFFFFFF);
    }

    @Override
    public int getHourOn() {
        return on.getCurrentHour();
    }

    @Override
    public int getMinuteOn() {
        return on.getCurrentMinute();
    }

    @Override
    public int getHourOff() {
        return off.getCurrentHour();
    }

    @Override
    public int getMinuteOff() {
        return off.getCurrentMinute();
    }

    @Override
    public void setRepeatShowTime(String loops) {
        repeat.setText(getString(R.string.repeat) + ": " + AlarmListAdapter.days(this, loops));
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
