/*
 * A button that keeps its own on/off flag and flips it on each click. Each constructor installs a
 * click listener that calls toggle. Both toggle and setChecked refresh the drawable state and then
 * tell the optional checked-change listener.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

public class CheckableButton extends Button implements Checkable {
	private boolean isChecked = false;
	/**
	 * While the button is checked, this state set is merged into the drawable state, so a selector
	 * matching the pressed state supplies the checked look.
	 */
	private static final int[] STATE_CHECKED  = new int[] {android.R.attr.state_pressed};
	private OnCheckedChangeListener mCheckedListener;
	
	  private OnClickListener mListener = new OnClickListener() {

	        public void onClick(View view) {

	            toggle();

	        }

	    };
	
	public CheckableButton(Context context) {

        super(context);

        // A later setOnClickListener call replaces this internal listener, and clicks then stop
        // toggling.
        this.setOnClickListener(mListener);

    }

	public CheckableButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.setOnClickListener(mListener);

    }

    public CheckableButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        this.setOnClickListener(mListener);

    }

    public int[] onCreateDrawableState(int extraSpace) {

        // One extra slot is requested so that mergeDrawableStates has room for the single added
        // state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {

            mergeDrawableStates(drawableState, STATE_CHECKED);

        }

        return drawableState;

    }

    public void setChecked(boolean checked) {

        this.isChecked = checked;

        this.refreshDrawableState();
        
        // The listener fires on every call, even when the new value equals the old one.
        if (mCheckedListener != null) {
            mCheckedListener.onCheckedChanged(this, isChecked);
        }

    }

    public boolean isChecked() {

        return this.isChecked;

    }

    public void toggle() {

        this.isChecked = !this.isChecked;

        this.refreshDrawableState();

        if (mCheckedListener != null) {
            mCheckedListener.onCheckedChanged(this, isChecked);
        }

    }
    
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the button has changed.
         *
         * @param buttonView The button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
        */
         void onCheckedChanged(CheckableButton buttonView, boolean isChecked);
    }

    public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
    	mCheckedListener = listener;
    }
}
