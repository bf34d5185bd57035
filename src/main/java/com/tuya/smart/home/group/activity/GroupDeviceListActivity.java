package com.tuya.smart.home.group.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Creating a group of one product's lights, or editing a group's members. Its list comes with the
 * group editing work; for now it is started with its extras and opens empty.
 */
public class GroupDeviceListActivity extends AppCompatActivity {

    public static void startEdit(Context context, long groupId) {
        Intent intent = new Intent(context, GroupDeviceListActivity.class);
        intent.putExtra("extra_group_id", groupId);
        context.startActivity(intent);
    }

    public static void startAdd(Context context, String productId, String devId) {
        Intent intent = new Intent(context, GroupDeviceListActivity.class);
        intent.putExtra("extra_product_id", productId);
        intent.putExtra("devId", devId);
        context.startActivity(intent);
    }
}
