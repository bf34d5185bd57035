/*
 * Shortcut dialog for a numeric data point. It parses a ValueDpOperateBean from JSON and lets the
 * user change its current value with plus/minus arrows or with a seek bar. Ranges wider than 30
 * show the seek bar layout, and narrower ones show the arrows with the plain number. An arrow tap
 * writes the value and confirms at once. The seek bar writes on every move and confirms when the
 * drag ends. The confirm listener receives getSubtitle, built from the bean for the current value,
 * together with the device and group ids.
 */
package unnamed;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.R;
import com.tuya.smart.home.base.presenter.BaseShortcutPresent;
import com.tuyasmart.stencil.bean.DpOperateBean;
import com.tuyasmart.stencil.bean.ValueDpOperateBean;

public class ValueShortcutPresenter extends BaseShortcutPresent {

    private View smallModelView;
    private View largeModelView;
    private TextView largeValueText;
    private TextView currentValueText;
    private SeekBar valueSeekBar;

    @Override
    protected DpOperateBean parseOperateBean(String data) {
        return parseValueBean(data);
    }

    public ValueShortcutPresenter(Activity context, String data, OnShortcutConfirmListener confirmListener) {
        super(context, data, confirmListener);
    }


    /**
     * The range getters cast operateBean to ValueDpOperateBean, which parseOperateBean supplies.
     */
    private int getMax() {
        ValueDpOperateBean bean = (ValueDpOperateBean) operateBean;
        return bean.getMax();
    }

    private int getMin() {
        ValueDpOperateBean bean = (ValueDpOperateBean) operateBean;
        return bean.getMin();
    }

    private int getStep() {
        ValueDpOperateBean bean = (ValueDpOperateBean) operateBean;
        return bean.getStep();
    }

    private int getCurValue() {
        return (int) operateBean.getCurDpValue();
    }

    ValueDpOperateBean parseValueBean(String data) {
        ValueDpOperateBean mData = JSONObject.parseObject(data, ValueDpOperateBean.class);
        return mData;
    }

    @Override
    protected String getTitle() {
        return operateBean != null ? operateBean.getName() : "";
    }

    private void onArrowClick(View view) {
        // Example: step 5, max 100 and current 98 give 103 on add, clamped to 100. Min 0 and
        // current 3 give -2 on subtract, clamped to 0.
        int curValue = getCurValue();
        if (view.getId() == R.id.iv_add_small) {
            curValue += getStep();
            if (curValue > getMax()) {
                curValue = getMax();
            }
        } else if (view.getId() == R.id.iv_sub_small) {
            curValue -= getStep();
            if (curValue < getMin()) {
                curValue = getMin();
            }
        }
        // The value is written, then confirmed, then redrawn. A view id matching neither arrow
        // still confirms with the unchanged value.
        operateBean.setCurDpValue(curValue);

        confirmListener.onConfirm(getSubtitle(), getDevId(), getGroupId());
        refreshView();
    }

    private void bindArrow(View view, int resId) {
        ImageView ivAdd = (ImageView) view.findViewById(resId);
        ivAdd.setClickable(true);
        ivAdd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on finger-up and consumes it. Other touch actions return false and are
                // left to the view.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    onArrowClick(view);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initView(View baseView) {
        bindArrow(baseView, R.id.iv_add_small);
        bindArrow(baseView, R.id.iv_sub_small);

        largeModelView = baseView.findViewById(R.id.ll_large_model);
        smallModelView = baseView.findViewById(R.id.rl_small_model);
        largeValueText = (TextView) baseView.findViewById(R.id.ll_large_value_num);
        currentValueText = (TextView) baseView.findViewById(R.id.tv_current_value);
        valueSeekBar = (SeekBar) baseView.findViewById(R.id.sb_value_choose);
        // Seek bar progress is measured from min: 0 stands for min and max-min stands for max. For
        // example, min 10 and max 110 give a bar maximum of 100.
        valueSeekBar.setMax(getMax() - getMin());

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: min 10, max 110 and progress 25 give a value of 35.
                operateBean.setCurDpValue(getMin() + i);
                if ("percent".equals(operateBean.getShowType())) {
                    // In percent mode, (35 - 10) / 100 * 100 shows "25%". The int cast drops any
                    // fraction.
                    int per = (int) ((getCurValue() - getMin()) * 1.0f / (getMax() - getMin()) * 100);
                    largeValueText.setText(String.valueOf(per) + "%");
                } else {
                    largeValueText.setText(operateBean.getCurDpValue().toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Confirms once when the drag ends, not on every step.
                confirmListener.onConfirm(getSubtitle(), getDevId(), getGroupId());
            }
        });
    }

    @Override
    protected void refreshView() {
        // The layout depends only on the width of the range. For example, 0..100 uses the seek
        // bar, while 0..30 uses the arrows because 30 is not greater than 30.
        if ((getMax() - getMin()) > 30) {
            largeModelView.setVisibility(View.VISIBLE);
            smallModelView.setVisibility(View.GONE);
            // Setting progress can trigger onProgressChanged, which writes the same value back and
            // updates the large text.
            valueSeekBar.setProgress(getCurValue() - getMin());
        } else {
            largeModelView.setVisibility(View.GONE);
            smallModelView.setVisibility(View.VISIBLE);
            currentValueText.setText(String.valueOf(getCurValue()));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_shortcut_value;
    }
    
    @Override
    protected String getSubtitle() {
        // Returns an empty subtitle when no bean has been parsed.
        return operateBean == null ? "" : operateBean.getDps(getCurValue());
    }


}
