package com.tuya.smart.panel.alarm.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's option list rows: a label and a check mark per option, checked where
 * the flags string has '1'. Each row's tag is its check mark, which the presenters toggle.
 */
public class AlarmOptionAdapter extends BaseAdapter {
    private final List<Integer> options = new ArrayList<>();
    private String flags = "";

    public void setOptionList(List<Integer> labelRes, String flags) {
        options.clear();
        options.addAll(labelRes);
        this.flags = flags == null ? "" : flags;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setPadding(24, 24, 24, 24);
        TextView label = new TextView(parent.getContext());
        label.setText(options.get(position));
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView check = new TextView(parent.getContext());
        check.setText("\u2713");
        check.setVisibility(position < flags.length() && flags.charAt(position) == '1' ? View.VISIBLE : View.GONE);
        row.addView(check);
        row.setTag(check);
        return row;
    }
}
