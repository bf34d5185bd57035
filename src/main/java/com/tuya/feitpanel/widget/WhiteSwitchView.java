/*
 * Vertical slider that draws a grey track, a white fill below a draggable bar drawable and an
 * optional foreground, with progress 0 at the bottom and 1 at the top. Nothing is drawn and no
 * touch listener is attached until the first global layout supplies the size; progress set earlier
 * waits in mCurProcess. Dragging moves the bar's bottom edge through updateBarBottom, and
 * calcProcess turns that edge back into a clamped progress for the listener.
 */
package com.tuya.feitpanel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tuya.feitpanel.R;

/**
 * Description：大白光进度调节View
 **/
public class WhiteSwitchView extends View {

    private boolean mLayoutOver = false;
    /**
     * Zero until the first layout; updateBarLocation uses this to defer positioning.
     */
    private int mHeight = 0;
    private int mWidth = 0;

    private Paint mPaint;

    /**
     * Y of the bar's bottom edge, kept within [bar height, mHeight] by updateBarBottom.
     */
    private int mCurBarBottom = 0;
    private Rect mWhiteRect = new Rect();
    private Rect mBarRect = new Rect();
    private Drawable mBar;
    @Nullable
    private Drawable mForeground;

    public WhiteSwitchView(Context context) {
        super(context);
        init(context);
    }

    public WhiteSwitchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        getAttrs(attrs);
    }

    public WhiteSwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        getAttrs(attrs);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        // Runs once: the listener removes itself on the first layout pass, using the older removal
        // method below API 16.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                onFirstLayout();
            }
        });
    }

    private void onFirstLayout() {
        mLayoutOver = true;
        mWidth = getWidth();
        mHeight = getHeight();
        // Same mapping as updateBarLocation: height 500, bar 100 and progress 0.5 give a bottom of
        // 500 - 400 * 0.5 = 300.
        int bottom = mHeight - (int) ((mHeight - mBar.getIntrinsicHeight()) * mCurProcess);
        updateBarBottom(bottom);
        // Touch handling starts only now, once the size is known.
        loadListeners();
        invalidate();
    }

    /**
     * 直接调用这个设置高度，不要直接直接改{@code mCurBarBottom}的值
     */
    private void updateBarBottom(int newBottom) {
        // Clamps the bottom between the bar height and the view height so the whole bar stays
        // inside; for example, 50 with a 100 px bar becomes 100.
        if (newBottom > mHeight) {
            mCurBarBottom = mHeight;
        } else if (newBottom < mBar.getIntrinsicHeight()) {
            mCurBarBottom = mBar.getIntrinsicHeight();
        } else {
            mCurBarBottom = newBottom;
        }
        mBarRect.set(0, mCurBarBottom - mBar.getIntrinsicHeight(), mWidth, mCurBarBottom);
        invalidate();
    }

    /**
     * Moves the bar without calling the drag listener; the raw progress is kept even when the
     * position clamps.
     */
    public void updateBarLocation(float process) {
        mCurProcess = process;
        if (mHeight == 0) {
            return; // OnGlobalLayout 未调用
        }
        int bottom = mHeight - (int) ((mHeight - mBar.getIntrinsicHeight()) * process);
        updateBarBottom(bottom);
    }

    /**
     * 按下时滑块底部与手指的距离
     */
    private int mDy = 0;

    private void loadListeners() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean deal = true;
                int x = (int) event.getX();
                int curY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset between the bar bottom and the finger, so the bar keeps its grip
                        // point: a bottom of 300 pressed at 260 gives 40, and a move to 200 puts
                        // the bottom at 240.
                        mDy = mCurBarBottom - curY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int curBottom = curY + mDy;
                        updateBarBottom(curBottom);
                        if (mOnDragUpListener != null) {
                            mOnDragUpListener.onDragMoved(calcProcess());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mOnDragUpListener != null) {
                            mOnDragUpListener.onDragReleased(calcProcess());
                        }
                        break;
                    default:
                        deal = false;
                }
                return deal;
            }

        });
    }

    private float mCurProcess = 0f;

    public float getCurProcess() {
        return mCurProcess;
    }

    /**
     * 更新当前的百分比
     */
    private float calcProcess() {
        // Inverse of the layout mapping: bottom 240 with height 500 and bar 100 gives (500 - 240)
        // / 400 = 0.65, clamped to 0..1 and stored.
        float process = (mHeight - mCurBarBottom) * 1f / (mHeight - mBarRect.height());
        if (process < 0) {
            process = 0;
        } else if (process > 1) {
            process = 1;
        }
        mCurProcess = process;
        return process;
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.whiteswitch);
        try {
            // Each drawable is read only when its attribute is present; the TypedArray is recycled
            // even if reading throws.
            if (typedArray.hasValue(R.styleable.whiteswitch_foreground)) {
                mForeground = typedArray.getDrawable(R.styleable.whiteswitch_foreground);
            }
            if (typedArray.hasValue(R.styleable.whiteswitch_selector)) {
                mBar = typedArray.getDrawable(R.styleable.whiteswitch_selector);
            }
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mLayoutOver) {
            return;
        }
        // Grey fills the track, white fills from the bar's bottom to the view's bottom, then the
        // bar and foreground go on top.
        canvas.drawColor(0xff9b9b9b);
        mWhiteRect.set(0, mCurBarBottom, mWidth, mHeight);
        canvas.drawRect(mWhiteRect, mPaint);
        mBar.setBounds(mBarRect);
        mBar.draw(canvas);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, mWidth, mHeight);
            mForeground.draw(canvas);
        }
    }

    private OnDragUpListener mOnDragUpListener;

    /**
     * Set an OnDragUpListener
     */
    public void setOnDragUpListener(OnDragUpListener listener) {
        mOnDragUpListener = listener;
    }

    /**
     * onDragMoved fires on every move with the clamped progress, and onDragReleased fires once on
     * ACTION_UP.
     */
    public interface OnDragUpListener {
        void onDragReleased(float process);

        void onDragMoved(float process);
    }
}
