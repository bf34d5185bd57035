package com.tuya.smart.panel.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tuya.smart.panel.base.view.IDevInfoView;
import com.tuyasmart.stencil.bean.MenuBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.DevInfoPresenter;

/**
 * Stand-in for the SDK's device info screen (extra "intent_devid"): the rows the project's
 * DevInfoPresenter loads (device id, Wi-Fi name, signal, IP, MAC).
 */
public class DevInfoActivity extends Activity implements IDevInfoView {
    private DevInfoPresenter presenter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        presenter = new DevInfoPresenter(this, this);
        presenter.loadDevInfo();
    }

    @Override
    public void updateData(ArrayList rows) {
        List<String> lines = new ArrayList<>();
        for (Object row : rows) {
            lines.add(((MenuBean) row).getTitle() + ": " + ((MenuBean) row).getSubTitle());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    public ListView getList() {
        return list;
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
