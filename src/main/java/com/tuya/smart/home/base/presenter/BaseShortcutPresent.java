/*
 * Builds a bottom dialog whose content a subclass defines. The constructor parses a JSON string
 * into a DpOperateBean, inflates the subclass layout and lets the subclass wire its views, then
 * sets the title and renders. updateJsonData repeats the parse-and-render steps on the same
 * dialog, and show displays it. Clicks on views using clickListener go to handleClick, where the
 * confirm view dismisses the dialog.
 */
package com.tuya.smart.home.base.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.bean.DpOperateBean;

import unnamed.DialogUtils;

public abstract class BaseShortcutPresent {
    public DpOperateBean operateBean;
    protected TextView titleView;
    View rootView;
    final Dialog dialog;
    public OnShortcutConfirmListener confirmListener;
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v.getId());
        }
    };

    /**
     * initView, getTitle and refreshView are called from here, so they run before any subclass
     * field initializers and may rely only on rootView, titleView and operateBean.
     */
    public BaseShortcutPresent(Activity activity, String json, OnShortcutConfirmListener listener) {
        confirmListener = listener;
        operateBean = parseOperateBean(json);
        rootView = activity.getLayoutInflater().inflate(getLayoutId(), null);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        initView(rootView);
        View okView = rootView.findViewById(R.id.tv_confirm);
        okView.setOnClickListener(clickListener);
        dialog = DialogUtils.createBottomDialog(activity, rootView, R.style.Theme_BottomDialog);
        titleView.setText(getTitle());
        refreshView();
    }

    protected void handleClick(int id) {
        if (id == R.id.tv_confirm) {
            dialog.dismiss();
        }
    }

    protected abstract DpOperateBean parseOperateBean(String json);

    protected abstract void initView(View root);

    protected abstract int getLayoutId();

    protected abstract String getTitle();

    protected abstract String getSubtitle();

    public void updateJsonData(String json) {
        operateBean = parseOperateBean(json);
        titleView.setText(getTitle());
        refreshView();
    }


    protected abstract void refreshView();

    public void show() {
        dialog.show();
    }

    /**
     * Falls back to an empty id, and getGroupId to -1, when parseOperateBean returned null.
     */
    public String getDevId() {
        return operateBean == null ? "" : operateBean.getDevId();
    }

    public long getGroupId() {
        return operateBean == null ? -1 : operateBean.getGroupId();
    }

    public interface OnShortcutConfirmListener {
        void onConfirm(String json, String subTitle, long groupId);
    }
}
