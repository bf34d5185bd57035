/*
 * Inflates a labelled number picker into this layout, taking its label text and starting value
 * from XML attributes. The picker's value is exposed as a number from 0 to 59.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class IntegerPicker extends LinearLayout {

	private TextView mLabel;
	public final NumberPicker numberPicker;
	
	public IntegerPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views directly, so findViewById finds
        // them right away.
        View pickerView = inflater.inflate(R.layout.fl_numberpicker, this);
        mLabel = (TextView)findViewById(R.id.tmr_numpicker_label);
        
        // Get Label text, default value from attrs
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.timepicker, 0, 0);
        String labelText = a.getString(R.styleable.timepicker_label_text);
        // A literal label string wins. Otherwise the resource id is used, falling back to the
        // library's timer label.
        int res = a.getResourceId(R.styleable.timepicker_label_text,R.string.feitlib_timer_label);
        if(labelText!=null){
        	setLabel(labelText);	
        } else {
        	setLabel(res);
        }
        // The default value must point to an integer resource, because only its id is read here
        // and it is resolved after the array is recycled.
        res = a.getResourceId(R.styleable.timepicker_default_value,R.integer.timerpicker_numpicker_default);
        a.recycle();
        numberPicker = (NumberPicker) pickerView.findViewById(R.id.tmr_numpicker);
        numberPicker.setMaxValue(59);
        numberPicker.setMinValue(0);
        numberPicker.setValue(getResources().getInteger(res));
        // With wrapping off, scrolling stops at 0 and 59 instead of cycling round.
        numberPicker.setWrapSelectorWheel(false);
	}

	public int getNumber(){
		return numberPicker.getValue();
	}
	
	public void setNumber(int value){
		numberPicker.setValue(value);
	}
	
	public void setLabel(int resid){
		mLabel.setText(resid);
	}
	
	public void setLabel(String labelText){
		mLabel.setText(labelText);
	}
	
	@Override
	public String toString(){
		return String.valueOf(getNumber());
	}
}
