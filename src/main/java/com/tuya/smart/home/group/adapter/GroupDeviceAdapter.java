/*
 * Shows GroupDeviceBean items in a RecyclerView, one inflated layout per item, with the device
 * name and a check mark when the item is checked. The adapter works on the list given to its
 * constructor, which setData refills in place and getData returns. It forwards row taps, with the
 * bound bean and position, to an optional listener.
 */
package com.tuya.smart.home.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public class GroupDeviceAdapter extends RecyclerView.Adapter<GroupDeviceAdapter.InnerViewHolder> {
    private static final String TAG = "GroupDeviceAdapter";
    private final int mLayoutId;
    private OnItemClickListener mListener;
    private final List<GroupDeviceBean> mDatas;
    private LayoutInflater mLayoutInflater;

    public GroupDeviceAdapter(Context context, int layoutId, List<GroupDeviceBean> data) {
        this.mDatas = data;
        this.mLayoutId = layoutId;

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InnerViewHolder(mLayoutInflater.inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(InnerViewHolder holder, final int position) {
        final GroupDeviceBean groupDeviceBean = mDatas.get(position);

        holder.initData(groupDeviceBean);

        // A new listener is set on each bind and keeps the bean and position of that bind. Taps
        // are ignored while no listener is registered.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onItemClick(v, groupDeviceBean, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mDatas.size();
    }

    public List<GroupDeviceBean> getData() {
        return mDatas;
    }

    /**
     * Clears and refills the constructor's list rather than replacing it, so the caller's list
     * changes too. Null leaves it empty.
     */
    public void setData(List<GroupDeviceBean> datas) {
        mDatas.clear();
        if (null != datas) {
            mDatas.addAll(datas);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, GroupDeviceBean deviceBean, int position);
    }

    static public class InnerViewHolder extends RecyclerView.ViewHolder {
        public View selected;
        public ImageView deviceIcon;
        public TextView device;

        public InnerViewHolder(View contentView) {
            super(contentView);

            selected = contentView.findViewById(R.id.iv_select);
            deviceIcon = (ImageView) contentView.findViewById(R.id.iv_light);
            device = (TextView) contentView.findViewById(R.id.tv_device_name);
        }

        public void initData(GroupDeviceBean deviceBean) {
            // Every row gets the same lamp icon; only the name and check mark depend on the bean.
            deviceIcon.setImageResource(R.drawable.ty_lamp_light_on);
            device.setText(deviceBean.getDeviceBean().getName());
            selected.setVisibility(deviceBean.isChecked() ? View.VISIBLE : View.GONE);
        }
    }
}
