package com.tuya.smart.home.lamp.bean;

import android.support.v7.widget.RecyclerView;

import unnamed.HomeItemUiBean;

/**
 * Stand-in for the SDK's home list row of a group of lights: like a light's row, its name marked
 * as a group.
 */
public class LampGroupItemData extends LampDeviceItemData {

    public LampGroupItemData() {
        super();
    }

    public LampGroupItemData(HomeItemUiBean bean) {
        super(bean);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder vh, int position) {
        super.bindViewHolder(vh, position);
        ((Holder) vh).title.setText("\u25A3 " + homeUiBean.getTitle());
    }
}
