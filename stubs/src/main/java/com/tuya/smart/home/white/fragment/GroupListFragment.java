package com.tuya.smart.home.white.fragment;

import android.content.DialogInterface;

import com.tuya.smart.home.R;
import com.tuya.smart.utils.DialogUtil;

import java.util.Collections;
import java.util.List;

import unnamed.BaseHomeUiItem;
import unnamed.DeviceListFragmentPresenter;
import unnamed.GroupListPresenter;
import unnamed.HomeItemUiBean;

/**
 * Stand-in for the SDK's group list fragment: the device list's screen with the group rows, driven
 * by the project's GroupListPresenter. Holding a row asks to dismiss the group.
 */
public class GroupListFragment extends DeviceListFragment {

    @Override
    protected DeviceListFragmentPresenter createPresenter() {
        return new GroupListPresenter(this, this, this);
    }

    @Override
    protected List<BaseHomeUiItem> filter(List<HomeItemUiBean> beans) {
        return factory.filterGroupItems(beans);
    }

    @Override
    protected void onItemLongClick(final HomeItemUiBean bean) {
        DialogUtil.b(getActivity(), getString(R.string.group_dismiss_dialog_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ((GroupListPresenter) presenter).dismissGroup(Collections.singletonList(bean));
                }
            }
        });
    }
}
