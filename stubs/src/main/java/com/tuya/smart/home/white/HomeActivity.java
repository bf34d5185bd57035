package com.tuya.smart.home.white;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tuya.smart.home.R;
import com.tuya.smart.home.lamp.activity.GroupSelectTypeActivity;
import com.tuya.smart.home.white.fragment.DeviceListFragment;
import com.tuya.smart.home.white.fragment.GroupListFragment;
import com.tuya.smart.home.white.view.HomeTipView;
import com.tuya.smart.home.white.view.IWhiteHomeView;

import unnamed.HomeCenterTabPresenter;

/**
 * Stand-in for the SDK's home screen: the header (HomeTipView), a tab bar (devices, groups,
 * new-message dot, "+" to add a device, or a group on the groups tab) over the device and group list fragments, driven by the
 * project's HomeCenterTabPresenter.
 */
public class HomeActivity extends FragmentActivity implements IWhiteHomeView {
    public static final int TAB_DEVICES = 0;
    public static final int TAB_GROUPS = 1;

    private HomeCenterTabPresenter presenter;
    private final Fragment[] pages = new Fragment[2];
    private final Button[] tabs = new Button[2];
    private TextView redDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new HomeTipView(this));
        LinearLayout bar = new LinearLayout(this);
        tabs[TAB_DEVICES] = tab(bar, R.string.cloud_tab_devices, TAB_DEVICES);
        tabs[TAB_GROUPS] = tab(bar, R.string.cloud_tab_groups, TAB_GROUPS);
        redDot = new TextView(this);
        redDot.setText("\u25CF");
        redDot.setTextColor(0xFFE53935);
        redDot.setVisibility(View.GONE);
        bar.addView(redDot);
        Button add = new Button(this);
        add.setText("+");
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pages[TAB_GROUPS].isHidden()) {
                    presenter.openAddDevice();
                } else {
                    startActivity(new Intent(HomeActivity.this, GroupSelectTypeActivity.class));
                }
            }
        });
        bar.addView(add);
        root.addView(bar);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        pages[TAB_DEVICES] = new DeviceListFragment();
        pages[TAB_GROUPS] = new GroupListFragment();
        getSupportFragmentManager().beginTransaction()
                .add(content.getId(), pages[TAB_DEVICES], "devices")
                .add(content.getId(), pages[TAB_GROUPS], "groups")
                .hide(pages[TAB_DEVICES]).hide(pages[TAB_GROUPS])
                .commitNow();
        presenter = new HomeCenterTabPresenter(this, this);
        presenter.selectTab(presenter.getTabFromIntent(getIntent()), false);
    }

    private Button tab(LinearLayout bar, int text, final int tabId) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.selectTab(tabId, true);
            }
        });
        bar.addView(b);
        return b;
    }

    public Fragment getPage(int tabId) {
        return pages[tabId];
    }

    @Override
    public void offItem(int tabId) {
        if (tabId >= 0 && tabId < pages.length) {
            tabs[tabId].setSelected(false);
            getSupportFragmentManager().beginTransaction().hide(pages[tabId]).commitNow();
        }
    }

    @Override
    public void onItem(int tabId, boolean animate) {
        if (tabId >= 0 && tabId < pages.length) {
            tabs[tabId].setSelected(true);
            getSupportFragmentManager().beginTransaction().show(pages[tabId]).commitNow();
        }
    }

    @Override
    public void setVisibilityOfRedDot(boolean visible) {
        redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
