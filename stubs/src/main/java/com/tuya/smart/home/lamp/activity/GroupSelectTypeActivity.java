package com.tuya.smart.home.lamp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tuya.smart.home.R;
import com.tuya.smart.home.lamp.view.IGroupSelectTypeView;

import unnamed.GroupSelectPresenter;

/**
 * Stand-in for the SDK's "new group" choice screen (the home screen's "+" on the groups tab): the
 * two choices of the project's GroupSelectPresenter; either goes on to the group's lights and
 * closes this screen.
 */
public class GroupSelectTypeActivity extends Activity implements IGroupSelectTypeView {
    private GroupSelectPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.group_create);
        presenter = new GroupSelectPresenter(this, this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        choice(root, R.string.cloud_group_new, false);
        choice(root, R.string.cloud_group_select, true);
        setContentView(root);
    }

    private void choice(LinearLayout root, int text, final boolean select) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (select) {
                    presenter.openSelectGroup();
                } else {
                    presenter.openAddGroup();
                }
                finish();
            }
        });
        root.addView(b);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
