/*
 * Shows a dialog holding a TimerPicker with its own button hidden, preset from the hour, minute
 * and second arguments when all three are given. The caller sets these through the standard
 * arguments bundle, because newInstance adds none. OK passes the picked hours, minutes and
 * seconds, the picker's millisecond total and the future date to the listener, if one is set, and
 * closes the dialog. Cancel only closes it. The listener is held in a plain field, so it must be
 * set again if the fragment is recreated.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.feitlib.TimerPicker;

import java.util.Date;

public class TimerPickerDialogFragment extends DialogFragment implements 
    View.OnClickListener
{
    public static final String TAG = TimerPickerDialogFragment.class.getSimpleName();
    
    // argument constants
    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";
    private static final String ARG_SECOND = "second";
    
    private TimerPicker mTimerPicker;
    private OnTimerPickerSetListener mListener;
    
    public interface OnTimerPickerSetListener {
        void onTimerSet(int hour, int minutes, int seconds, long milliseconds, Date futureDate);
    }
    
    public TimerPickerDialogFragment() {
        
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        
        Dialog dlg = new Dialog( getActivity() );
        dlg.setTitle( R.string.set_timer );
        dlg.setContentView( R.layout.dialog_fragment_timerpicker );
        
        mTimerPicker = (TimerPicker)dlg.findViewById( R.id.dlgTimerPicker);
        mTimerPicker.setButtonVisible(false);

        // set the timer time
        if(b != null) {
            // Missing keys read as -1, so a preset needs all three values present and
            // non-negative; for example hour 1 without a minute leaves the picker at its own
            // default.
            int hour = b.getInt(ARG_HOUR, -1);
            int minute = b.getInt(ARG_MINUTE, -1);
            int second = b.getInt(ARG_SECOND, -1);

            if (hour >= 0 && minute >= 0 && second >= 0)
                mTimerPicker.setTime(b.getInt(ARG_HOUR), b.getInt(ARG_MINUTE), b.getInt(ARG_SECOND));
        }
        
        Button btnOk = (Button)dlg.findViewById( R.id.btnOk );
        btnOk.setOnClickListener(this);
        
        Button btnCnl = (Button)dlg.findViewById( R.id.btnCancel);
        btnCnl.setOnClickListener(this);
        
        return dlg;        
    }
    
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOk) {
            if (mListener != null) {
                // The milliseconds come from the picker itself, while the date is built from the
                // hour, minute and second it reports.
                long time = mTimerPicker.getTimerMilliSeconds();
                int[] timeList = mTimerPicker.getTime();
                Date dt = TimerPicker.timeToFutureDate(timeList[0], timeList[1], timeList[2]);
                mListener.onTimerSet(timeList[0], timeList[1], timeList[2], time, dt);
            }
            // The dialog closes after OK even when no listener is set.
            dismiss();
        }
        else if (view.getId() == R.id.btnCancel) {
            dismiss();
        }
    }
    
    public static TimerPickerDialogFragment newInstance() {
        TimerPickerDialogFragment dlg = new TimerPickerDialogFragment();
        return dlg;
    }
    
    public void setOnTimerPickerSetListener(OnTimerPickerSetListener l) {
        mListener = l;
    }

}
