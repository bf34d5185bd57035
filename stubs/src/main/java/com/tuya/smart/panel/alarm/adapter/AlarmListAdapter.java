package com.tuya.smart.panel.alarm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.AlarmDpBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's timer list rows: time, repeat days, what the timer sets, and a switch
 * that turns the timer on or off through OnModifyTimerListener.
 */
public class AlarmListAdapter extends BaseAdapter {
    private static final int[] DAYS = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday};

    public interface OnModifyTimerListener {
        void onModifyTimer(AlarmTimerBean bean, int status);
    }

    private final Context context;
    private final OnModifyTimerListener listener;
    private final List<AlarmDpBean> dpList;
    private final List<AlarmItemBean> items = new ArrayList<>();

    public AlarmListAdapter(Context context, List<AlarmDpBean> dpList, OnModifyTimerListener listener) {
        this.context = context;
        this.dpList = dpList;
        this.listener = listener;
    }

    public void setItems(List<AlarmItemBean> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void remove(AlarmItemBean item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /** "Mon Tue Wed" for the days whose flag is set, "Once" for none. */
    public static String days(Context c, String loops) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; loops != null && i < loops.length() && i < 7; i++) {
            if (loops.charAt(i) == '1') {
                text.append(text.length() == 0 ? "" : " ").append(c.getString(DAYS[i]), 0, Math.min(3, c.getString(DAYS[i]).length()));
            }
        }
        return text.length() == 0 ? c.getString(R.string.cloudmore_once) : text.toString();
    }

    private String action(String value) {
        JSONObject dps = value == null ? null : JSON.parseObject(value);
        StringBuilder text = new StringBuilder();
        for (AlarmDpBean dp : dpList) {
            int index = dps == null ? -1 : dp.getRangeKeys().indexOf(dps.get(dp.getDpId()));
            if (index >= 0) {
                text.append(dp.getRangeValues().get(index));
            }
        }
        return text.toString();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AlarmItemBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlarmTimerBean on = items.get(position).getTimeOn();
        AlarmTimerBean off = items.get(position).getTimeOff();
        LinearLayout row = new LinearLayout(context);
        row.setPadding(24, 24, 24, 24);
        TextView text = new TextView(context);
        String offText = off != null && off.getValue() != null ? " \u2192 " + off.getTime() + " " + action(off.getValue()) : "";
        text.setText(on.getTime() + " " + action(on.getValue()) + offText + "\n" + days(context, on.getLoops()));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch enabled = new Switch(context);
        enabled.setFocusable(false);
        enabled.setChecked(on.getStatus() == 1);
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onModifyTimer(on, checked ? 1 : 0);
            }
        });
        row.addView(enabled);
        return row;
    }
}
