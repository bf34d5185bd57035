package com.tuya.smart.home.lamp.bean;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.R;

import unnamed.BaseHomeUiItem;
import unnamed.HomeItemUiBean;

/**
 * Stand-in for the SDK's home list row of one light (a(): the row's view holder): its name, then a
 * strip where the host lays the light's data-point cells, then its "more" button.
 */
public class LampDeviceItemData extends BaseHomeUiItem {

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final LinearLayout cells;
        public final ImageView more;

        Holder(View row, TextView title, LinearLayout cells, ImageView more) {
            super(row);
            this.title = title;
            this.cells = cells;
            this.more = more;
        }
    }

    public LampDeviceItemData() {
        super(null);
    }

    public LampDeviceItemData(HomeItemUiBean bean) {
        super(bean);
    }

    public RecyclerView.ViewHolder a(LayoutInflater inflater, ViewGroup parent) {
        Context c = parent.getContext();
        int pad = (int) (12 * c.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, 0, pad, 0);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(c);
        title.setTextSize(18);
        LinearLayout cells = new LinearLayout(c);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(cells);
        ImageView more = new ImageView(c);
        more.setImageResource(R.drawable.cloudmore_more);
        more.setPadding(pad, pad, 0, pad);
        row.addView(more);
        return new Holder(row, title, cells, more);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder vh, int position) {
        Holder h = (Holder) vh;
        h.title.setText(homeUiBean.getTitle());
        h.itemView.setAlpha(homeUiBean.isOnline() ? 1f : 0.5f);
    }
}
