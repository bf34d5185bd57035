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

import com.alibaba.fastjson.JSONObject;
import com.tuya.feitpanel.utils.IDeviceProperty;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.home.R;
import com.tuya.smart.home.base.presenter.BaseShortcutPresent;
import com.tuya.smart.home.lamp.bean.LampDeviceItemData;
import com.tuya.smart.home.lamp.bean.LampGroupItemData;
import com.tuya.smart.home.lamp.view.IHbTipView;
import com.tuya.smart.home.white.view.IWhiteDeviceListFragmentView;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.adapter.FlowAdapter;
import com.tuyasmart.stencil.base.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseHomeUiItem;
import unnamed.DeviceGroupItem;
import unnamed.DeviceListAdapter;
import unnamed.DevicePropertyFactory;
import unnamed.DeviceListFragmentPresenter;
import unnamed.DeviceListPresenter;
import unnamed.HomeBackgroundManager;
import unnamed.HomeItemUiBean;
import unnamed.LampItemFactory;
import unnamed.PanelUiChecker;
import unnamed.ValueShortcutPresenter;

/**
 * Stand-in for the SDK's device list fragment: network tip, HomeBrite tip, the rows of the lights
 * (LampItemFactory) with their data-point cells (DeviceListAdapter), and the empty-list background
 * (HomeBackgroundManager), driven by the project's DeviceListPresenter. Tapping a row opens it,
 * tapping its Power cell switches it, holding the cell opens its brightness shortcut, its "more"
 * button the more screen, holding the row asks to remove it.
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

    /**
     * Holding a light's cell: the value shortcut of its brightness (a number data point), sent
     * to the light or to the group.
     */
    private boolean openShortcut(HomeItemUiBean bean) {
        GroupBean group = bean.isGroup() ? TuyaUser.getDeviceInstance().getGroupBean(bean.getGroupId()) : null;
        String devId = group == null ? bean.getDeviceId() : group.getDevIds().isEmpty() ? null : group.getDevIds().get(0);
        DeviceBean d = devId == null ? null : TuyaUser.getDeviceInstance().getDev(devId);
        if (d == null || !PanelUiChecker.isFeitLightUi(d.getUiType(), d.getUiName())) {
            return false;
        }
        IDeviceProperty property = DevicePropertyFactory.createProperty(d.getUiName(), devId);
        String dp = String.valueOf(property.getBrightnessDpId());
        int[] range = TuyaSmartDevice.getInstance().getSchema(devId, devId).get(dp).getRange();
        JSONObject shortcut = new JSONObject();
        shortcut.put("devId", devId);
        shortcut.put("groupId", group == null ? -1 : group.getId());
        shortcut.put("dpId", dp);
        shortcut.put("name", getString(R.string.cloudmore_brightness));
        shortcut.put("showType", "percent");
        shortcut.put("min", range[0]);
        shortcut.put("max", range[1]);
        shortcut.put("step", range[2]);
        shortcut.put("curDpValue", d.getDps().get(dp));
        new ValueShortcutPresenter(getActivity(), shortcut.toJSONString(), new BaseShortcutPresent.OnShortcutConfirmListener() {
            @Override
            public void onConfirm(String dps, String devId, long groupId) {
                if (groupId >= 0) {
                    presenter.onGroupDps(groupId, dps);
                } else {
                    presenter.onDeviceDps(devId, dps);
                }
            }
        }).show();
        return true;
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
            for (int i = 0; i < ((LampDeviceItemData.Holder) holder).cells.getChildCount(); i++) {
                ((LampDeviceItemData.Holder) holder).cells.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return openShortcut(bean);
                    }
                });
            }
            ((LampDeviceItemData.Holder) holder).more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onMoreClick(bean.isGroup() ? 3 : bean.isShared() ? 4 : 2, target(bean));
                }
            });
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
