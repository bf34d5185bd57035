package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Round dimmer control. Dragging round the ring sets the progress in degrees, 0 to 360 clockwise
 * from twelve o'clock, which is 0 to 100 percent. A tap on the centre power button switches
 * between 0 and the last non-zero rotation, and holding a finger still reports a long press.
 */
public class TouchWheel extends View {

	public enum TouchWheelClass { BulbClass, TagClass, SceneClass, ClockClass }

	public interface OnProgressChangedListener {
		void onProgressChanged(int percentage, boolean powerEvent);
	}

	public interface OnProgressSetListener {
		void onProgressSet(int percentage);
	}

	public interface OnLongPressListener {
		void onLongPress(TouchWheel wheel);
	}

	protected static final int MAX_DEGREES = 360;

	// Created here rather than in the constructor body: ClockWheel's field initializers measure
	// text with textPaint before its own constructor body runs.
	protected Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Centre line of the ring, where the bar is drawn */
	protected RectF circleBounds = new RectF();
	/** Outer edge of the ring */
	protected RectF circleOuterContour = new RectF();
	protected RectF circleInnerContour = new RectF();

	protected TouchWheelClass mWheelClass = TouchWheelClass.BulbClass;
	protected int mProgress = 0;
	protected float mShownProgress = 0;
	protected int mPreviousRotation = 0;
	protected String mText = "";
	protected boolean mShowProgressInLabel = false;
	protected int mBarWidth;
	protected int mRimWidth;
	protected int mBarLength;
	protected float mRadius;
	protected float mButtonRadius;
	protected float mContourSize;
	protected int mRotationSpeed;
	protected int mDelayMillis;
	protected Drawable mPowerOn, mPowerOff, mRimImage, mBarImage;
	protected boolean mCustomRimImage, mCustomBarImage;

	protected OnProgressChangedListener mChangedListener;
	protected OnProgressSetListener mSetListener;
	protected OnLongPressListener mLongPressListener;

	private static final int TOUCH_NONE = 0, TOUCH_BUTTON = 1, TOUCH_RING = 2;
	private int mTouchMode = TOUCH_NONE;
	private float mDownX, mDownY;
	private boolean mLongPressed;

	private final Runnable mLongPressCheck = new Runnable() {
		@Override
		public void run() {
			mLongPressed = true;
			if (mLongPressListener != null) {
				mLongPressListener.onLongPress(TouchWheel.this);
			}
		}
	};

	/**
	 * Moves the drawn bar rotationSpeed degrees every delayMillis until it reaches mProgress.
	 */
	private final Runnable mAnimateStep = new Runnable() {
		@Override
		public void run() {
			float diff = mProgress - mShownProgress;
			if (Math.abs(diff) <= mRotationSpeed) {
				mShownProgress = mProgress;
			} else {
				mShownProgress += Math.signum(diff) * mRotationSpeed;
				postDelayed(this, mDelayMillis);
			}
			invalidate();
		}
	};

	public TouchWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.touchwheel);
		mWheelClass = TouchWheelClass.values()[a.getInt(R.styleable.touchwheel_wheelClass, 0)];
		mBarLength = a.getDimensionPixelSize(R.styleable.touchwheel_barLength, 0);
		String text = a.getString(R.styleable.touchwheel_text);
		mText = text == null ? "" : text;
		textPaint.setColor(a.getColor(R.styleable.touchwheel_textColor, Color.DKGRAY));
		textPaint.setTextSize(a.getDimension(R.styleable.touchwheel_textSize, dp(16)));
		textPaint.setTextAlign(Paint.Align.CENTER);
		String font = a.getString(R.styleable.touchwheel_fontFamily);
		if (font != null) {
			textPaint.setTypeface(Typeface.create(font, Typeface.NORMAL));
		}
		mBarWidth = a.getDimensionPixelSize(R.styleable.touchwheel_barWidth, (int) dp(20));
		mRimWidth = a.getDimensionPixelSize(R.styleable.touchwheel_rimWidth, mBarWidth);
		barPaint.setColor(a.getColor(R.styleable.touchwheel_barColor, 0xFFFFB300));
		rimPaint.setColor(a.getColor(R.styleable.touchwheel_rimColor, 0xFFE0E0E0));
		circlePaint.setColor(a.getColor(R.styleable.touchwheel_circleColor, Color.WHITE));
		contourPaint.setColor(a.getColor(R.styleable.touchwheel_contourColor, Color.GRAY));
		mContourSize = a.getFloat(R.styleable.touchwheel_contourSize, 1f);
		mRadius = a.getDimension(R.styleable.touchwheel_radius, 0);
		mRotationSpeed = Math.max(1, a.getInt(R.styleable.touchwheel_rotationSpeed, 10));
		mDelayMillis = Math.max(1, a.getInt(R.styleable.touchwheel_delayMillis, 15));
		mPowerOn = a.getDrawable(R.styleable.touchwheel_powerButtonOn);
		mPowerOff = a.getDrawable(R.styleable.touchwheel_powerButtonOff);
		mRimImage = a.getDrawable(R.styleable.touchwheel_rimImage);
		mBarImage = a.getDrawable(R.styleable.touchwheel_barImage);
		a.recycle();

		mCustomRimImage = mRimImage != null;
		mCustomBarImage = mBarImage != null;
		if (mPowerOn == null) {
			mPowerOn = context.getResources().getDrawable(R.drawable.hb_touch_wheel_power_on);
		}
		if (mPowerOff == null) {
			mPowerOff = context.getResources().getDrawable(R.drawable.hb_touch_wheel_power_off);
		}
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(mBarWidth);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(mRimWidth);
		contourPaint.setStyle(Paint.Style.STROKE);
		contourPaint.setStrokeWidth(mContourSize);
		loadWheelImages();
	}

	/**
	 * Artwork by wheel class, unless the layout named its own rimImage/barImage.
	 */
	protected void loadWheelImages() {
		TouchWheelClass wheelClass = getWheelClass();
		if (!mCustomRimImage) {
			mRimImage = getResources().getDrawable(TouchWheelClass.ClockClass == wheelClass ? R.drawable.hb_clock_wheel_bg : R.drawable.hb_touch_wheel_bg);
		}
		if (!mCustomBarImage) {
			int bar;
			switch (wheelClass) {
				case TagClass: bar = R.drawable.hb_touch_wheel_tags; break;
				case SceneClass: bar = R.drawable.hb_touch_wheel_scenes; break;
				case ClockClass: bar = R.drawable.hb_clock_wheel; break;
				default: bar = R.drawable.hb_touch_wheel; break;
			}
			mBarImage = getResources().getDrawable(bar);
		}
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/** 0..360 degrees to 0..100 percent, rounded */
	public static int degreeToPercentage(int degrees) {
		return Math.round(Math.max(0, Math.min(MAX_DEGREES, degrees)) * 100f / MAX_DEGREES);
	}

	/** 0..100 percent to 0..360 degrees, rounded */
	public static int percentageToDegree(int percentage) {
		return Math.round(Math.max(0, Math.min(100, percentage)) * MAX_DEGREES / 100f);
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Sets the rotation and tells the OnProgressChangedListener, as a change that is no power event.
	 */
	public void setProgress(int degrees) {
		setProgress(degrees, false, true);
	}

	/**
	 * @param animate turn the bar to the new rotation in steps instead of at once
	 * @param notify  tell the OnProgressChangedListener
	 */
	public void setProgress(int degrees, boolean animate, boolean notify) {
		mProgress = Math.max(0, Math.min(MAX_DEGREES, degrees));
		removeCallbacks(mAnimateStep);
		if (animate) {
			post(mAnimateStep);
		} else {
			mShownProgress = mProgress;
		}
		invalidate();
		if (notify && mChangedListener != null) {
			mChangedListener.onProgressChanged(degreeToPercentage(mProgress), false);
		}
	}

	public void setPercent(int percentage) {
		setProgress(percentageToDegree(percentage));
	}

	public void setPercent(int percentage, boolean animate, boolean notify) {
		setProgress(percentageToDegree(percentage), animate, notify);
	}

	/**
	 * The rotation that the power button restores when it switches the wheel on.
	 */
	public void setPreviousRotation(int degrees) {
		mPreviousRotation = degrees;
	}

	public int getPreviousRotation() {
		return mPreviousRotation;
	}

	public void setPowerOnFull() {
		mPreviousRotation = MAX_DEGREES;
		setPower(true);
	}

	/**
	 * Switches off keeping the rotation for later, or on at that rotation (full when there is none),
	 * and tells the OnProgressChangedListener as a power event.
	 */
	protected void setPower(boolean on) {
		if (!on && mProgress > 0) {
			mPreviousRotation = mProgress;
		} else if (on && mPreviousRotation <= 0) {
			mPreviousRotation = MAX_DEGREES;
		}
		setProgress(on ? mPreviousRotation : 0, false, false);
		if (mChangedListener != null) {
			mChangedListener.onProgressChanged(degreeToPercentage(mProgress), true);
		}
	}

	protected boolean isPowerOn() {
		return mProgress > 0;
	}

	/**
	 * Shows the share of a countdown still to run: started at startMillis, lasting totalMillis.
	 */
	public void setByPercentageOfTimeLeft(long startMillis, long totalMillis) {
		long left = Math.max(0, totalMillis - (System.currentTimeMillis() - startMillis));
		setPercent(totalMillis > 0 ? (int) (left * 100 / totalMillis) : 0);
	}

	public void setWheelClass(TouchWheelClass wheelClass) {
		mWheelClass = wheelClass;
		loadWheelImages();
		invalidate();
	}

	public TouchWheelClass getWheelClass() {
		return mWheelClass;
	}

	/** The centre label */
	public void setText(String text) {
		mText = text == null ? "" : text;
		invalidate();
	}

	/** Adds the percentage under the centre label */
	public void setShowProgressInLabel(boolean show) {
		mShowProgressInLabel = show;
		invalidate();
	}

	public void setPaddingAll(int padding) {
		setPadding(padding, padding, padding, padding);
		if (getWidth() > 0) {
			setupBounds();
		}
	}

	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		mChangedListener = listener;
	}

	public void setOnProgressSetListener(OnProgressSetListener listener) {
		mSetListener = listener;
	}

	public void setOnLongPressListener(OnLongPressListener listener) {
		mLongPressListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupBounds();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mAnimateStep);
		removeCallbacks(mLongPressCheck);
		super.onDetachedFromWindow();
	}

	/**
	 * The largest square inside the padding, centred: the ring's outer edge, its centre line and
	 * the power button's radius (the radius attribute, else half the space inside the ring).
	 */
	public void setupBounds() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.max(0, Math.min(width, height));
		float left = getPaddingLeft() + (width - size) / 2;
		float top = getPaddingTop() + (height - size) / 2;
		circleOuterContour = new RectF(left, top, left + size, top + size);
		int ring = Math.max(mBarWidth, mRimWidth);
		circleBounds = new RectF(circleOuterContour);
		circleBounds.inset(ring / 2f, ring / 2f);
		circleInnerContour = new RectF(circleOuterContour);
		circleInnerContour.inset(ring, ring);
		float inner = Math.max(0, circleInnerContour.width() / 2);
		mButtonRadius = mRadius > 0 ? Math.min(mRadius, inner) : inner / 2;
	}

	/**
	 * The rim: rimImage over the whole wheel, else a ring in rimColor, with its contour.
	 */
	protected void drawBackground(Canvas canvas) {
		if (mRimImage != null) {
			mRimImage.setBounds(Math.round(circleOuterContour.left), Math.round(circleOuterContour.top),
					Math.round(circleOuterContour.right), Math.round(circleOuterContour.bottom));
			mRimImage.draw(canvas);
		} else {
			canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
		}
		if (mContourSize > 0) {
			canvas.drawOval(circleOuterContour, contourPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);

		// The bar: the part of barImage inside a sector from twelve o'clock, else an arc.
		if (mShownProgress > 0) {
			if (mBarImage != null) {
				Path sector = new Path();
				sector.moveTo(circleOuterContour.centerX(), circleOuterContour.centerY());
				sector.arcTo(circleOuterContour, -90, mShownProgress);
				sector.close();
				canvas.save();
				// A full turn needs no clip; a 360 degree arc would be an empty path.
				if (mShownProgress < MAX_DEGREES) {
					canvas.clipPath(sector);
				}
				mBarImage.setBounds(Math.round(circleOuterContour.left), Math.round(circleOuterContour.top),
						Math.round(circleOuterContour.right), Math.round(circleOuterContour.bottom));
				mBarImage.draw(canvas);
				canvas.restore();
			} else {
				canvas.drawArc(circleBounds, -90, mShownProgress, false, barPaint);
			}
		}

		float cx = circleOuterContour.centerX(), cy = circleOuterContour.centerY();
		canvas.drawOval(circleInnerContour, circlePaint);
		if (mContourSize > 0) {
			canvas.drawOval(circleInnerContour, contourPaint);
		}

		Drawable button = isPowerOn() ? mPowerOn : mPowerOff;
		if (button != null && mButtonRadius > 0) {
			int r = Math.round(mButtonRadius);
			button.setBounds(Math.round(cx) - r, Math.round(cy) - r, Math.round(cx) + r, Math.round(cy) + r);
			button.draw(canvas);
		}

		// The label under the button, the percentage above it
		if (mText.length() > 0) {
			canvas.drawText(mText, cx, cy + mButtonRadius - textPaint.ascent(), textPaint);
		}
		if (mShowProgressInLabel) {
			canvas.drawText(degreeToPercentage(mProgress) + "%", cx, cy - mButtonRadius - textPaint.descent(), textPaint);
		}
	}

	/** Clockwise from twelve o'clock, 0 to 360 */
	protected int angleOf(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(x - circleOuterContour.centerX(), circleOuterContour.centerY() - y));
		return (int) Math.round(angle < 0 ? angle + 360 : angle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mDownY = y;
				mLongPressed = false;
				postDelayed(mLongPressCheck, ViewConfiguration.getLongPressTimeout());
				if (Math.hypot(x - circleOuterContour.centerX(), y - circleOuterContour.centerY()) <= mButtonRadius) {
					mTouchMode = TOUCH_BUTTON;
				} else {
					mTouchMode = TOUCH_RING;
					dragTo(angleOf(x, y));
				}
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					removeCallbacks(mLongPressCheck);
				}
				if (TOUCH_RING == mTouchMode && !mLongPressed) {
					int angle = angleOf(x, y);
					// No jump across twelve o'clock: a drag past it stops at empty or full.
					if (mProgress > 270 && angle < 90) {
						angle = MAX_DEGREES;
					} else if (mProgress < 90 && angle > 270) {
						angle = 0;
					}
					dragTo(angle);
				}
				return true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(mLongPressCheck);
				if (!mLongPressed) {
					if (TOUCH_BUTTON == mTouchMode) {
						if (Math.hypot(x - circleOuterContour.centerX(), y - circleOuterContour.centerY()) <= mButtonRadius) {
							setPower(!isPowerOn());
						}
					} else if (TOUCH_RING == mTouchMode && mSetListener != null) {
						mSetListener.onProgressSet(degreeToPercentage(mProgress));
					}
				}
				mTouchMode = TOUCH_NONE;
				return true;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mLongPressCheck);
				mTouchMode = TOUCH_NONE;
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A drag keeps a non-zero rotation as the one the power button restores.
	 */
	protected void dragTo(int degrees) {
		if (degrees == mProgress) {
			return;
		}
		if (degrees > 0) {
			mPreviousRotation = degrees;
		}
		setProgress(degrees, false, true);
	}
}
