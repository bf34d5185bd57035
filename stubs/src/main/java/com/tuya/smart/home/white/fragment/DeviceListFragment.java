package com.tuya.smart.home.white.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuya.smart.home.lamp.bean.LampDeviceItemData;
import com.tuya.smart.home.lamp.bean.LampGroupItemData;
import com.tuya.smart.home.lamp.view.IHbTipView;
import com.tuya.smart.home.white.view.IWhiteDeviceListFragmentView;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.adapter.FlowAdapter;
import com.tuyasmart.stencil.base.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseHomeUiItem;
import unnamed.DeviceGroupItem;
import unnamed.DeviceListAdapter;
import unnamed.DeviceListFragmentPresenter;
import unnamed.DeviceListPresenter;
import unnamed.HomeBackgroundManager;
import unnamed.HomeItemUiBean;
import unnamed.LampItemFactory;

/**
 * Stand-in for the SDK's device list fragment: network tip, HomeBrite tip, the rows of the lights
 * (LampItemFactory) with their data-point cells (DeviceListAdapter), and the empty-list background
 * (HomeBackgroundManager), driven by the project's DeviceListPresenter. Tapping a row opens it,
 * tapping its Power cell switches it, holding it asks to remove it.
 */
public class DeviceListFragment extends BaseFragment implements IWhiteDeviceListFragmentView, IHbTipView {
    protected DeviceListFragmentPresenter presenter;
    protected final LampItemFactory factory = new LampItemFactory();
    private final List<BaseHomeUiItem> items = new ArrayList<>();
    private TextView netTip;
    private TextView hbTip;
    private TextView loading;
    private View background;
    private RecyclerView list;

    protected DeviceListFragmentPresenter createPresenter() {
        return new DeviceListPresenter(this, this, this);
    }

    protected List<BaseHomeUiItem> filter(List<HomeItemUiBean> beans) {
        return factory.filterDeviceItems(beans);
    }

    /** Holding a row: remove the light. */
    protected void onItemLongClick(final HomeItemUiBean bean) {
        DialogUtil.b(getActivity(), getString(R.string.cloud_remove_device_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((DeviceListPresenter) presenter).removeDevice(TuyaUser.getDeviceInstance().getDev(bean.getDeviceId()));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        netTip = tip(root, 0);
        hbTip = tip(root, R.string.cloud_hb_tip);
        hbTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.updateHbTip();
            }
        });
        loading = tip(root, R.string.loading);
        background = new HomeBackgroundManager(getActivity()).createView(inflater, root, false);
        background.setVisibility(View.GONE);
        root.addView(background);
        list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new RowAdapter());
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private TextView tip(LinearLayout root, int text) {
        TextView tip = new TextView(getActivity());
        if (text != 0) {
            tip.setText(text);
        }
        tip.setBackgroundResource(R.color.cloud_tip_background);
        tip.setPadding(16, 16, 16, 16);
        tip.setVisibility(View.GONE);
        root.addView(tip);
        return tip;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = createPresenter();
        presenter.checkIntentAndReconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.reloadDevices();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    public List<BaseHomeUiItem> getItems() {
        return items;
    }

    // ---- IWhiteDeviceListFragmentView ----

    @Override
    public void showNetWorkTipView(int status) {
        netTip.setText(status);
        netTip.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNetWorkTipView() {
        netTip.setVisibility(View.GONE);
    }

    @Override
    public void updateDeviceData(List<DeviceGroupItem> dataList) {
        items.clear();
        items.addAll(filter(beans(dataList)));
        list.getAdapter().notifyDataSetChanged();
    }

    private static List<HomeItemUiBean> beans(List<DeviceGroupItem> dataList) {
        List<HomeItemUiBean> beans = new ArrayList<>();
        for (DeviceGroupItem item : dataList) {
            beans.add((HomeItemUiBean) item);
        }
        return beans;
    }

    @Override
    public boolean isShowBackGroupTip(List<DeviceGroupItem> dataList) {
        return filter(beans(dataList)).isEmpty();
    }

    @Override
    public void loadFinish() {
        loading.setVisibility(View.GONE);
    }

    @Override
    public void loadStart() {
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBackGroundTip() {
        background.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBackGroundTip() {
        background.setVisibility(View.GONE);
    }

    @Override
    public void a(boolean show) {
        if (show) {
            presenter.reloadDevices();
        }
    }

    // ---- IHbTipView ----

    @Override
    public void setVisible(boolean visible) {
        hbTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private Object target(HomeItemUiBean bean) {
        return bean.isGroup() ? TuyaUser.getDeviceInstance().getGroupBean(bean.getGroupId())
                : TuyaUser.getDeviceInstance().getDev(bean.getDeviceId());
    }

    private void toggle(HomeItemUiBean bean) {
        String dps = "{\"1\":" + (bean.getSwitchStatus() != 1) + "}";
        if (bean.isGroup()) {
            presenter.onGroupDps(bean.getGroupId(), dps);
        } else {
            presenter.onDeviceDps(bean.getDeviceId(), dps);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof LampGroupItemData ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return LampItemFactory.createViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseHomeUiItem item = items.get(position);
            item.bindViewHolder(holder, position);
            final HomeItemUiBean bean = item.getHomeUiBean();
            DeviceListAdapter cells = new DeviceListAdapter(getActivity(), null);
            cells.setData(bean.getDeviceUiBeanList());
            cells.setOnItemClickListener(new FlowAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object cell) {
                    toggle(bean);
                }
            });
            cells.bindTo(((LampDeviceItemData.Holder) holder).cells);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onItemClick(target(bean));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(bean);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
