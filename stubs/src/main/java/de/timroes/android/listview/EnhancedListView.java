/*
 * Stand-in for EnhancedListView (de.timroes.android.listview, not served by any registry): a
 * ListView whose rows can be swiped sideways; a row swiped past a third of its width is handed to
 * the OnDismissCallback, then slides back (the callback removes it from the adapter if it wants).
 */
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class EnhancedListView extends ListView {

	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	/** What a dismissal returns to be undone; this stand-in offers no undo bar. */
	public static abstract class Undoable {
		public abstract void undo();

		public void discard() {
		}
	}

	private OnDismissCallback mDismissCallback;
	private boolean mSwipeEnabled;
	private boolean mRequireTouchBeforeDismiss = true;
	private final int mSlop;
	private float mDownX, mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mDownView;
	private boolean mSwiping;

	public EnhancedListView(Context context) {
		this(context, null);
	}

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public EnhancedListView setDismissCallback(OnDismissCallback callback) {
		mDismissCallback = callback;
		return this;
	}

	public EnhancedListView enableSwipeToDismiss() {
		mSwipeEnabled = true;
		return this;
	}

	public EnhancedListView disableSwipeToDismiss() {
		mSwipeEnabled = false;
		return this;
	}

	/**
	 * Stored but never read in this stub, unlike EnhancedListView, where it sets whether the undo
	 * popup needs another touch before it times out.
	 */
	public EnhancedListView setRequireTouchBeforeDismiss(boolean require) {
		mRequireTouchBeforeDismiss = require;
		return this;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwipeEnabled || mDismissCallback == null) return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
				mDownView = mDownPosition == INVALID_POSITION ? null : getChildAt(mDownPosition - getFirstVisiblePosition());
				mSwiping = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownView == null) break;
				float dx = ev.getX() - mDownX;
				if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(dx);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mSwiping) {
					boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP
							&& Math.abs(ev.getX() - mDownX) > mDownView.getWidth() / 3f;
					// The row snaps back even when dismissed and the returned Undoable is dropped,
					// unlike EnhancedListView, which slides the row out, collapses it and offers
					// undo.
					mDownView.setTranslationX(0);
					mSwiping = false;
					mDownView = null;
					if (dismiss) {
						mDismissCallback.onDismiss(this, mDownPosition);
					}
					return true;
				}
				mDownView = null;
				break;
		}
		return super.onTouchEvent(ev);
	}
}
