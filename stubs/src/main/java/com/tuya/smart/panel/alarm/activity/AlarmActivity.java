package com.tuya.smart.panel.alarm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.panel.alarm.adapter.AlarmListAdapter;
import com.tuya.smart.panel.alarm.view.IAlarmListView;
import com.tuya.smart.panel.base.bean.AlarmItemBean;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.AlarmDpBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlarmBasePresenter;
import unnamed.GroupAlarmPresenter;

/**
 * Stand-in for the SDK's timer list of a device (extras gwId, devId; "extro_task_name" for the
 * timers of a task) or of a group ("extra_group_id" >= 0), driven by the project's
 * AlarmBasePresenter or GroupAlarmPresenter. The timers can set the switch data points.
 */
public class AlarmActivity extends Activity implements IAlarmListView {
    private AlarmBasePresenter presenter;
    private AlarmListAdapter adapter;
    private TextView empty;

    public static void start(Context context, String gwId, String devId, long groupId, String taskName) {
        Intent intent = new Intent(context, AlarmActivity.class);
        intent.putExtra("gwId", gwId);
        intent.putExtra("devId", devId);
        intent.putExtra("extra_group_id", groupId);
        intent.putExtra("extro_task_name", taskName);
        context.startActivity(intent);
    }

    /** The timer can set each switch (bool) data point of the light, or of a group's first light. */
    static List<AlarmDpBean> switchDps(Context c, String gwId, String devId, long groupId) {
        if (groupId >= 0) {
            GroupBean group = TuyaUser.getDeviceInstance().getGroupBean(groupId);
            gwId = devId = group == null || group.getDevIds().isEmpty() ? null : group.getDevIds().get(0);
        }
        List<AlarmDpBean> dps = new ArrayList<>();
        Map<String, SchemaBean> schema = devId == null ? null : TuyaSmartDevice.getInstance().getSchema(gwId, devId);
        if (schema != null) {
            for (SchemaBean s : schema.values()) {
                if ("bool".equals(s.getSchemaType())) {
                    dps.add(new AlarmDpBean(s.getId(), c.getString(R.string.device_on_off), Arrays.<Object>asList(true, false),
                            Arrays.asList(c.getString(R.string.open_device), c.getString(R.string.close_device)), 0));
                }
            }
        }
        return dps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gwId = getIntent().getStringExtra("gwId");
        String devId = getIntent().getStringExtra("devId");
        long groupId = getIntent().getLongExtra("extra_group_id", -1);
        List<AlarmDpBean> dpList = switchDps(this, gwId, devId, groupId);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.cloudmore_timers);
        title.setBackgroundColor(getTitleColorSegment());
        title.setPadding(24, 24, 24, 24);
        root.addView(title);
        Button add = new Button(this);
        add.setText(R.string.cloudmore_add_timer);
        root.addView(add);
        empty = new TextView(this);
        empty.setText(R.string.cloudmore_no_timers);
        root.addView(empty);
        ListView list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        String taskName = getIntent().getStringExtra("extro_task_name");
        presenter = groupId >= 0 ? new GroupAlarmPresenter(this, this, gwId, devId, groupId, dpList)
                : new AlarmBasePresenter(this, this, gwId, devId, TextUtils.isEmpty(taskName) ? "" : taskName, dpList);
        adapter = new AlarmListAdapter(this, dpList, presenter);
        list.setAdapter(adapter);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.addAlarm();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.openAlarmSetting(adapter.getItem(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.showDeleteDialog(adapter.getItem(position));
                return true;
            }
        });
    }

    public AlarmListAdapter getAdapter() {
        return adapter;
    }

    /** Instructions of one timer (same id) make one row: the first is "on", the second "off". */
    @Override
    public void update(List<AlarmTimerBean> list) {
        Map<String, List<AlarmTimerBean>> timers = new LinkedHashMap<>();
        for (AlarmTimerBean bean : list) {
            String key = bean.getGroupId() != null ? bean.getGroupId() : bean.getId();
            if (!timers.containsKey(key)) {
                timers.put(key, new ArrayList<AlarmTimerBean>());
            }
            timers.get(key).add(bean);
        }
        List<AlarmItemBean> items = new ArrayList<>();
        for (List<AlarmTimerBean> steps : timers.values()) {
            AlarmTimerBean off = steps.size() > 1 ? steps.get(1) : new AlarmTimerBean();
            if (off.getTime() == null) {
                off.setTime(steps.get(0).getTime());
            }
            items.add(new AlarmItemBean(steps.get(0), off));
        }
        adapter.setItems(items);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void delete(AlarmItemBean item) {
        adapter.remove(item);
    }

    @Override
    public void updateListSwitchButton(AlarmTimerBean bean) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getTitleColorSegment() {
        return 0xFF90CAF9;
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
