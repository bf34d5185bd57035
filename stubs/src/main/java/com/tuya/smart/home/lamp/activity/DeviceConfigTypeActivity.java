package com.tuya.smart.home.lamp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.home.R;
import com.tuya.smart.home.lamp.view.IDeviceTypeView;
import com.tuyasmart.stencil.bean.DeviceTypeBeanWrapper;
import com.tuyasmart.stencil.event.type.DeviceTypeEventModel;

import java.util.ArrayList;
import java.util.List;

import unnamed.DeviceTypePresenter;
import unnamed.ToastUtil;

/**
 * Stand-in for the SDK's screen for adding a device: the device types the project's
 * DeviceTypePresenter loads; choosing one posts the SDK's DeviceTypeEvent (source "1", the home
 * screen), whose listener goes on to that type's pairing.
 */
public class DeviceConfigTypeActivity extends Activity implements IDeviceTypeView {
    private DeviceTypePresenter presenter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cloudmore_device_types);
        list = new ListView(this);
        setContentView(list);
        presenter = new DeviceTypePresenter(this, this);
        presenter.loadTypes();
    }

    public ListView getList() {
        return list;
    }

    @Override
    public void updateTypeList(final List<DeviceTypeBeanWrapper> types) {
        List<String> names = new ArrayList<>();
        for (DeviceTypeBeanWrapper t : types) {
            names.add(t.getBean().getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseEventSender.send(new DeviceTypeEventModel("1", types.get(position)));
            }
        });
    }

    @Override
    public void showToast(String msg) {
        ToastUtil.show(this, msg);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
