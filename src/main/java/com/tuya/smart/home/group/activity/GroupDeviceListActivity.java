/*
 * Screen for building or editing a light group. A static start method sends the group id, or the
 * product and device ids, as intent extras. onCreate sets up an empty list, hands taps to toggle
 * each row's checked flag, and then creates the presenter. The presenter drives the screen through
 * the view methods: it fills the list, sets the title and name, and shows or hides loading. It
 * reads the ticked devices and the typed name back when a menu item is chosen. The presenter is
 * also told when the screen is destroyed.
 */
package com.tuya.smart.home.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.tuya.smart.home.R;
import com.tuya.smart.home.group.adapter.GroupDeviceAdapter;
import com.tuya.smart.home.group.view.IGroupDeviceListView;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.GroupDeviceListPresenter;

/**
 * Creating a group of one product's lights, or editing a group's members and name: the lights
 * are ticked by a tap, the name typed, and the menu's done item saves.
 */
public class GroupDeviceListActivity extends AppCompatActivity implements IGroupDeviceListView {
    /**
     * Created at the end of onCreate; menu choices and the destroy call are forwarded to it.
     */
    private GroupDeviceListPresenter presenter;
    private GroupDeviceAdapter adapter;
    private EditText name;

    /**
     * Opens the screen for an existing group; only "extra_group_id" is put in the intent.
     */
    public static void startEdit(Context context, long groupId) {
        Intent intent = new Intent(context, GroupDeviceListActivity.class);
        intent.putExtra("extra_group_id", groupId);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a new group. It puts "extra_product_id" and "devId" but no group id, so
     * the two start paths can be told apart by their extras.
     */
    public static void startAdd(Context context, String productId, String devId) {
        Intent intent = new Intent(context, GroupDeviceListActivity.class);
        intent.putExtra("extra_product_id", productId);
        intent.putExtra("devId", devId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_group_device_list);
        name = (EditText) findViewById(R.id.panel_group_name);
        RecyclerView list = (RecyclerView) findViewById(R.id.panel_group_devices);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; rows appear only once updateDeviceList supplies them.
        adapter = new GroupDeviceAdapter(this, R.layout.panel_group_device_item, new ArrayList<GroupDeviceBean>());
        adapter.setOnItemClickListener(new GroupDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, GroupDeviceBean deviceBean, int position) {
                // The flag is flipped on the bean itself, so getDeviceList later returns the same
                // beans with the user's choices. notifyItemChanged redraws only that row.
                deviceBean.setChecked(!deviceBean.isChecked());
                adapter.notifyItemChanged(position);
            }
        });
        list.setAdapter(adapter);
        // Created after name and adapter are assigned, because view callbacks such as
        // updateDeviceList and setGroupName use them. The activity is passed both as context and
        // as view.
        presenter = new GroupDeviceListPresenter(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.panel_group_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The presenter decides whether the item was handled; its answer becomes the menu result.
        return presenter.onMenuItem(item.getItemId());
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void updateDeviceList(List<GroupDeviceBean> lightList) {
        // Replaces the whole data set and redraws every row.
        adapter.setData(lightList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showCreateGroupView() {
        setTitle(R.string.panel_group_new);
    }

    @Override
    public void showEditGroupView() {
        setTitle(R.string.panel_group_edit);
    }

    @Override
    public List<GroupDeviceBean> getDeviceList() {
        // The adapter's current list, with the checked flags set by taps.
        return adapter.getData();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public String getGroupName() {
        return name.getText().toString();
    }

    @Override
    public void setGroupName(String groupName) {
        name.setText(groupName);
    }

    @Override
    public void loadStart() {
        // The loading view is looked up on each call rather than kept in a field.
        findViewById(R.id.panel_group_loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void loadFinish() {
        findViewById(R.id.panel_group_loading).setVisibility(View.GONE);
    }
}
