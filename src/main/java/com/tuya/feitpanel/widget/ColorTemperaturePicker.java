/*
 * Circular picker that turns a finger's angle around the view centre into a percent from 0 to 1
 * and slides a tip drawable around a ring to match. onMeasure makes the view square and sizes the
 * ring, tip and centre; calculateAngleChange turns mAngle into tip bounds, which onDraw paints
 * after moving the origin to the centre. onTouchEvent feeds moves to updateColorAndAngleByTouch,
 * which maps angle to percent, keeps the tip out of a 60 degree gap at the bottom and refuses big
 * jumps that reverse direction. The listener hears the percent when a gesture ends; updatePercent
 * sets it from outside without notifying.
 */
package com.tuya.feitpanel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tuya.feitpanel.R;

import static java.lang.Math.PI;

/**
 * Description：色温调节Panel，有图片来作为背景，根据角度和距离找到对应的点
 * 进行滑动对比操作
 **/
public class ColorTemperaturePicker extends View {
    // 角度落在失效区间时的百分比标记值
    private static final float PERCENT_LIMIT_AREA = 9009f;
    //滑动的图片距离整个图片的比例
    private static final float PROPORTION = 0.1969697f;
    // 左右两边距离开中心的角度
    private static final double LIMIT_ANGLE = Math.PI / 3;
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; STATE_PARENT wraps the
     * View's own state.
     */
    private static final String STATE_PARENT = "ColorTemperaturePicker";
    private static final String STATE_ANGLE = "angle";
    private static final String STATE_PERCENT = "percent";
    private static final String TAG = ColorTemperaturePicker.class.getSimpleName();
    /**
     * 色环颜色的宽度
     */
    private int mColorWheelThickness;
    /**
     * 色环的半径
     */
    private int mColorWheelRadius;
    /**
     * 原始色环大小
     */
    private int mPreferredColorWheelRadius;
    /**
     * 颜色中心的半径
     */
    private int mColorCenterRadius;
    /**
     * Preferred radius of the color center.
     */
    private int mPreferredColorCenterRadius;
    /**
     * 中心光晕区域的半径
     */
    private int mColorCenterHaloRadius;
    /**
     * Preferred radius of the color center halo.
     */
    private int mPreferredColorCenterHaloRadius;
    /**
     * 色环指针半径
     */
    private int mColorPointerRadius;
    /**
     * 色环指针的光晕半径
     */
    private int mColorPointerHaloRadius;
    /**
     * 色环区域
     */
    private RectF mColorWheelRectangle = new RectF();
    private Rect mBackGroundRectangle = new Rect();
    private Rect mPickerRectangle = new Rect();
    /**
     * Half the tip's side: PROPORTION of the background width, halved, about 49.2 for a 500 px
     * background.
     */
    private float mPickRadius = 0;
    /**
     * 颜色中心区域
     */
    private RectF mCenterRectangle = new RectF();
    /**
     * 用户是否正在拖动指针
     */
    private boolean mUserIsMovingPointer = false;
    /**
     * Half the measured size; onDraw translates by it and onTouchEvent subtracts it, making the
     * view centre (0, 0) for all geometry.
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;
    /**
     * The atan2 origin, set on ACTION_DOWN: either the finger's offset from the grabbed pointer,
     * or the centre.
     */
    private float mSlopX;
    private float mSlopY;
    //百分比
    private float mPercent = 0;
    // 因为手指按下去的时候，旋转图像会重设角度，为了防止手指乱跳，目标购位置只能在一边半个圆盘上进行计算，首先需要根据手指滑动的方向设置，
    // 然后根据方向一直到触摸结束
    enum DIRECTION {
        LEFT, RIGHT, NONE;
    }

    /**
     * Only accepted moves off the gap assign it, so a gesture inherits the previous gesture's
     * direction.
     */
    private DIRECTION mCurDirection = DIRECTION.NONE;

    //最后一次ACTION点击的位置
    private float mHoloCenterX = -1f;
    /**
     * init replaces the -1 with the 65535 sentinel; once a finger position is stored here,
     * ACTION_DOWN hit-tests around it rather than around the pointer at mAngle.
     */
    private float mHoloCenterY = -1f;
    // 色环半径的放大指数
    // 方便在特殊处理时，将色环放大
    private float mColorWheelRadiusScale = 1f;
    private Drawable mDrawableTip;
    /**
     * 当前选点的角度
     */
    private float mAngle;
    private Drawable mDrawableBackGround;
    /**
     * 百分比选择事件
     */
    private OnPercentChooseListener mOnPercentChooseListener;

    public ColorTemperaturePicker(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Sizes come from the ColorPicker styleable, else from the dimen resources; the preferred
     * copies keep the unscaled radii that onMeasure scales against.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ColorPicker, defStyle, 0);

        final Resources b = getContext().getResources();

        initHoloCenterValue();

        // 颜色环宽度
        mColorWheelThickness = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_wheel_thickness,
                b.getDimensionPixelSize(R.dimen.color_wheel_thickness));
        mColorWheelRadius = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_wheel_radius,
                b.getDimensionPixelSize(R.dimen.color_wheel_radius));
        mPreferredColorWheelRadius = mColorWheelRadius;

        // 中心半径
        mColorCenterRadius = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_center_radius,
                b.getDimensionPixelSize(R.dimen.color_center_radius));
        mPreferredColorCenterRadius = mColorCenterRadius;

        // 中心光晕半径
        mColorCenterHaloRadius = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_center_halo_radius,
                b.getDimensionPixelSize(R.dimen.color_center_halo_radius));
        mPreferredColorCenterHaloRadius = mColorCenterHaloRadius;

        // Pointer属性
        mColorPointerRadius = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_pointer_radius,
                b.getDimensionPixelSize(R.dimen.color_pointer_radius));
        mColorPointerHaloRadius = a.getDimensionPixelSize(
                R.styleable.ColorPicker_color_pointer_halo_radius,
                b.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));

        a.recycle();

        // Starts the tip straight up, as screen y grows downward; calculatePercent reads that
        // angle as 0.5.
        mAngle = (float) (-PI / 2);
        mDrawableTip = getContext().getResources().getDrawable(R.drawable.ty_temperature_picker);
        mDrawableBackGround = getContext().getResources().getDrawable(R.drawable.ty_temperature_background);
    }

    /**
     * Background bounds come from onMeasure and tip bounds from calculateAngleChange, both placed
     * around the translated centre.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
        mDrawableBackGround.draw(canvas);
        mDrawableTip.setBounds(mPickerRectangle);
        mDrawableTip.draw(canvas);
    }

    /**
     * Uses intrinsicSize unless the spec is EXACTLY or a smaller AT_MOST, then keeps the smaller
     * side so the view is square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

        int widthToUse = intrinsicSize;
        if (widthMode == MeasureSpec.EXACTLY) {
            widthToUse = widthAllowed;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            widthToUse = Math.min(intrinsicSize, widthAllowed);
        }

        int heightToUse = intrinsicSize;
        if (heightMode == MeasureSpec.EXACTLY) {
            heightToUse = heightAllowed;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightToUse = Math.min(intrinsicSize, heightAllowed);
        }

        int chosenDimension = Math.min(widthToUse, heightToUse);

        setMeasuredDimension(chosenDimension, chosenDimension);
        // For a 600 px square with thickness 20 and halo 30, the ring radius is 300 - 20 - 30 =
        // 250, and the pointer radius below becomes 45.
        mColorWheelRadius = chosenDimension / 2 - mColorWheelThickness - mColorPointerHaloRadius;
        mTranslationOffsetX = chosenDimension * 0.5f;
        mTranslationOffsetY = chosenDimension * 0.5f;

        // 色环区域，到其中是一个方格，里面放一个圆形的色环
        mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius,
                mColorWheelRadius);
        mColorPointerRadius = (int) (mColorWheelRadius * 2 * 0.09f);

        mBackGroundRectangle.set((int) mColorWheelRectangle.left, (int) mColorWheelRectangle.top,
                (int) mColorWheelRectangle.right, (int) mColorWheelRectangle.bottom);
        mDrawableBackGround.setBounds(mBackGroundRectangle);

        mPickRadius = mBackGroundRectangle.width() * PROPORTION / 2;
        // 计算中心圆
        mColorCenterRadius = (int) (mPreferredColorCenterRadius *
                ((float) mColorWheelRadius / mPreferredColorWheelRadius));
        // Centre and halo radii scale by the measured ring radius over the preferred one,
        // truncated to int.
        mColorCenterHaloRadius = (int) (mPreferredColorCenterHaloRadius *
                ((float) mColorWheelRadius / mPreferredColorWheelRadius));

        mCenterRectangle.set(-mColorCenterRadius, -mColorCenterRadius, mColorCenterRadius,
                mColorCenterRadius);

        // The tip's position depends on the new sizes, so it is recomputed here.
        calculateAngleChange();
    }

    private void initHoloCenterValue() {
        mHoloCenterX = mHoloCenterY = 65535f;
    }

    private boolean isHoloCenterValueInit() {
        return Float.compare(mHoloCenterX, 65535f) == 0 && Float.compare(mHoloCenterY, 65535f) == 0;
    }

    /**
     * 比较两个角度是否相等
     */
    private boolean isEqualAngel(float angle1, float angle2) {
        boolean isEqual = false;
        for (int i = 0; i < 5; i++) {
            if (Math.abs(angle1 - (float) (angle2 + (i - 2) * Math.PI)) < 0.01) {
                isEqual = true;
                break;
            }
        }
        return isEqual;
    }

    //触摸到的位置是否在色环内部
    private boolean isMoveInPanelCircle(float touchX, float touchY) {
        return Math.pow(mColorWheelRadius - mColorPointerRadius, 2) > Math.pow(touchX -
                mColorWheelRectangle.centerX(), 2) + Math.pow(touchY - mColorWheelRectangle.centerY(), 2);
    }

    /**
     * 根据当前位置和坐标计算角度
     */
    private boolean updateColorAndAngleByTouch(float x, float y) {
        // Returns false to drop a move, keeping the old angle and percent; returns true after
        // storing both and re-placing the tip, which tells onTouchEvent to record the finger.
        float newPercent = 0;
        float newAngle;
        // atan2 gives -PI..PI, with positive angles below the centre because y grows downward.
        newAngle = (float) Math.atan2(y - mSlopY, x - mSlopX);

        newPercent = calculatePercent(newAngle);

        // In the 60 to 120 degree gap straight down, the tip sticks to the side it was travelling
        // toward: 120 degrees and 0 when LEFT, otherwise 60 degrees and 1.
        if (newAngle > PI / 3 && newAngle < PI * 2 / 3) {
            if (mCurDirection == DIRECTION.LEFT) {
                newAngle = (float) (PI * 2 / 3);
                newPercent = 0f;
            } else {
                newAngle = (float) (PI / 3);
                newPercent = 1f;
            }
        } else {
            // A sentinel percent from calculatePercent drops the move.
            if (Float.compare(9009f, newPercent) == 0) {
                return false;
            }
            // Off the gap, calculatePercent yields 0 to 1; the clamp holds that range.
            if (newPercent < 0) {
                newPercent = 0f;
            } else if (newPercent > 1) {
                newPercent = 1f;
            }
            DIRECTION direction;
            // An unchanged percent counts as LEFT.
            if (newPercent - mPercent > 0) {
                direction = DIRECTION.RIGHT;
            } else {
                direction = DIRECTION.LEFT;
            }
            // Refuses a reversal over 0.3 so the tip cannot leap the gap: at 0.95 moving RIGHT, a
            // finger on the lower left reading 0.05 is a 0.9 LEFT change and is dropped. Because
            // the direction starts as NONE, the first move ever is refused if it jumps more than
            // 0.3.
            if (direction != mCurDirection && Math.abs(newPercent - mPercent) > 0.3f) {
                return false;
            }
            mCurDirection = direction;
        }
        mAngle = newAngle;
        mPercent = newPercent;
        calculateAngleChange();
        invalidate();
        return true;
    }


    /**
     * 计算滑动的图片位置
     */
    private void calculateAngleChange() {
        // The tip centre lies half the background width (int division) minus mPickRadius from the
        // centre: 250 - 49.2 = 200.8, so an angle of -PI/2 puts it at (0, -200.8).
        double xoff = mBackGroundRectangle.centerX() + ((mBackGroundRectangle.width() / 2) - mPickRadius) * Math.cos(mAngle);
        double yoff = mBackGroundRectangle.centerY() + ((mBackGroundRectangle.width() / 2) - mPickRadius) * Math.sin(mAngle);
        mPickerRectangle.set((int) (xoff - mPickRadius), (int) (yoff - mPickRadius),
                (int) (mPickRadius + xoff), (int) (mPickRadius + yoff));
    }

    /**
     * Consumes every event and stops the parent from intercepting, so a scrolling container cannot
     * steal the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Convert coordinates to our internal coordinate system
        getParent().requestDisallowInterceptTouchEvent(true);

        float x = event.getX() - mTranslationOffsetX;
        float y = event.getY() - mTranslationOffsetY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] pointerPosition;
                // The hit test is a square of half-side mColorPointerHaloRadius, around the stored
                // finger position if one exists, otherwise around the pointer at mAngle.
                if (!isHoloCenterValueInit()) {
                    pointerPosition = new float[]{mHoloCenterX, mHoloCenterY};
                } else {
                    pointerPosition = calculatePointerPosition(mAngle);
                }
                // Check whether the user pressed on (or near) the pointer
                if (x >= (pointerPosition[0] - mColorPointerHaloRadius)
                        && x <= (pointerPosition[0] + mColorPointerHaloRadius)
                        && y >= (pointerPosition[1] - mColorPointerHaloRadius)
                        && y <= (pointerPosition[1] + mColorPointerHaloRadius)) {
                    // Later angles use the finger minus this offset, so the tip does not jump
                    // under the finger; a press elsewhere measures from the centre instead.
                    mUserIsMovingPointer = true;
                    mSlopX = x - pointerPosition[0];
                    mSlopY = y - pointerPosition[1];
                } else {
                    mUserIsMovingPointer = true;
                    mSlopX = mCenterRectangle.centerX();
                    mSlopY = mCenterRectangle.centerY();
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // Only accepted moves store the finger position.
                if (mUserIsMovingPointer && updateColorAndAngleByTouch(x, y)) {
                    mHoloCenterX = x;
                    mHoloCenterY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                mUserIsMovingPointer = false;
                // The finger position is stored only when a listener is set; cancel below also
                // reports but stores nothing.
                if (mOnPercentChooseListener != null) {
                    mHoloCenterX = x;
                    mHoloCenterY = y;
                    mOnPercentChooseListener.onPercentChosen(mPercent);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mUserIsMovingPointer = false;
                if (mOnPercentChooseListener != null) {
                    mOnPercentChooseListener.onPercentChosen(mPercent);
                }
                break;
        }
        return true;
    }

    /**
     * 根据角度计算指针目前的位置
     */
    private float[] calculatePointerPosition(float angle) {
        // The hit point sits at mColorWheelRadius * scale - mColorPointerRadius, 205 for radius
        // 250 and scale 1, unlike the 200.8 circle the tip is drawn on.
        float x = (float) ((((mColorWheelRadius * mColorWheelRadiusScale) - mColorPointerRadius) * Math.cos(angle)));
        float y = (float) ((((mColorWheelRadius * mColorWheelRadiusScale) - mColorPointerRadius) * Math.sin(angle)));

        return new float[]{x, y};
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(STATE_PARENT, superState);
        // The angle and percent are stored; restore rebuilds the picker position from the angle.
        state.putFloat(STATE_ANGLE, mAngle);
        state.putFloat(STATE_PERCENT, mPercent);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the Bundle from onSaveInstanceState; the listener is not called on
        // restore.
        Bundle savedState = (Bundle) state;
        Parcelable superState = savedState.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);
        mAngle = savedState.getFloat(STATE_ANGLE);
        mPercent = savedState.getFloat(STATE_PERCENT);
        calculateAngleChange();
        invalidate();
    }

    /**
     * 根据百分比计算角度
     *
     * @param percent 百分比
     */
    private static float calculateAngle(float percent) {
        //总共300度
        float newAngle;
        // Inverse of calculatePercent over 300 degrees starting at 120 (lower left): 0 gives 120,
        // 0.5 gives -90 at the top, 0.8 gives 0 and 1 gives 60.
        double allArc = 300 * PI / 180;
        double nowArc = allArc * percent;
        if (nowArc < 150 * PI / 180) {
            newAngle = (float) (nowArc + 120 * PI / 180);
        } else if (nowArc < 330 * PI / 180) {
            newAngle = (float) (nowArc - (PI - 120 * PI / 180) - PI);
        } else {
            newAngle = (float) (nowArc - 240 * PI / 180);
        }
        return newAngle;
    }

    /**
     * 部分角度是失效的：
     * 有效区间总共300度，角度落在(PI/3, PI*2/3]之间时为失效角度，返回 PERCENT_LIMIT_AREA
     */
    private static float calculatePercent(float angle) {
        // Worked values: PI (left) gives 0.2, -PI/2 (top) gives (5PI/6) / (5PI/3) = 0.5, 0 (right)
        // gives 0.8 and PI/3 gives 1; the percent rises clockwise on screen.
        double allArc = 300 * PI / 180;
        float newPercent;
        // 特殊角度的处理
        if (angle > PI * 2 / 3 && angle <= PI) {
            newPercent = (float) ((angle - PI * 2 / 3) / allArc);
        } else if (angle < 0) {
            newPercent = (float) ((angle + PI + (PI - PI * 2 / 3)) / allArc);
        } else if ((angle < 0 || angle <= PI / 3) && angle >= 0) {
            // The test reduces to 0 <= angle <= PI/3 and uses the same formula as negative angles.
            newPercent = (float) ((angle + PI + (PI - PI * 2 / 3)) / allArc);
        } else {
            newPercent = PERCENT_LIMIT_AREA;
        }
        return newPercent;
    }

    /**
     * Set an OnPercentChooseListener
     */
    public void setOnPercentChooseListener(OnPercentChooseListener listener) {
        mOnPercentChooseListener = listener;
    }

    /**
     * 百分比改变后的回调
     */
    public interface OnPercentChooseListener {
        /**
         * Receives mPercent on ACTION_UP and ACTION_CANCEL only, not during moves.
         */
        void onPercentChosen(float percent);
    }

    /**
     * Sets the tip from outside through calculateAngle, with no clamp and no listener call.
     */
    public void updatePercent(float percent) {
        mPercent = percent;
        mAngle = calculateAngle(percent);
        calculateAngleChange();
        invalidate();
    }

}
