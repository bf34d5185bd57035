/*
 * Compound timer input: inflates a layout with an optional label, a set button and three
 * NumberPickers for hours (0-23), minutes and seconds (0-59). The constructor reads the label text
 * and a default-value resource from XML attributes, configures the pickers and resets them to the
 * default. Every picker change goes through onValueChange to an OnTimerChangedListener, and a
 * button click goes to an OnTimerSetListener; both receive the total milliseconds from
 * timeToMillis and the matching future Date. Static helpers convert between h/m/s and milliseconds
 * and slide views in or out with 500 ms animations. In the layout editor no views are inflated and
 * every view field is null.
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimerPicker extends LinearLayout implements View.OnClickListener, NumberPicker.OnValueChangeListener
{

    public interface OnTimerSetListener
    {
        /**
         * Called on a button click with the picker values, their total from timeToMillis and now
         * plus that total.
         */
        public void onTimerSet(int hours, int minutes, int seconds, long time, Date date);
    }

    public interface OnTimerChangedListener
    {
        /**
         * fromVal and toVal are the single picker's old and new values, not totals; changeType
         * names which picker moved.
         */
        public void onTimerChanged(TimerChangeType changeType, int fromVal, int toVal, long time, Date date);
    }

    /**
     * Stored as each picker's tag so onValueChange can tell which wheel fired; codes 0-2 follow
     * the Hours, Minutes, Seconds order.
     */
    public enum TimerChangeType
    {
        Hours(0), Minutes(1), Seconds(2);
        
        private int code = 0;

        private TimerChangeType(int code)
        {
            this.code = code; 
        }
        
        public int getCode() {
            return code;
        }
    }

    /**
     * Upper bounds given to the pickers; all three start at 0.
     */
    public static final int HOUR_MAX = 23;
    public static final int MIN_SEC_MAX = 59;

    private final TextView mLabel;
    private final Button mButton;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;

    /**
     * Tracks the last label choice; getHasLabel reads the label's visibility instead.
     */
    private boolean mHasLabel = false;
    /**
     * Mirrors the focus mode set by setCanEditPickers.
     */
    private boolean mCanEditPickers = false;
    /**
     * Default time in milliseconds from the default_value attribute's integer resource; values of
     * 0 or less make reset use the separate hour, minute and second resources.
     */
    private int mDefaultValue;
    private OnTimerSetListener mOnTimerSetListener;
    private OnTimerChangedListener mOnTimerChangedListener;

    @SuppressWarnings("unused")
    private boolean mInitiallyInvisible = true;

    public TimerPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout editor gets no inflated children, so the else branch nulls the final fields;
        // setButtonVisible and isButtonVisible check for null, but the picker and label methods do
        // not.
        if(!this.isInEditMode())
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fl_timerpicker, this);
            // obtainStyledAttributes must be paired with the recycle call below, made after the
            // last attribute read.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.timepicker, 0, 0);

            mLabel = (TextView) this.findViewById(R.id.tmr_label);
            mButton = (Button) this.findViewById(R.id.tmr_btn_set);
            hourPicker = (NumberPicker) view.findViewById(R.id.tmr_hours);
            minutePicker = (NumberPicker) view.findViewById(R.id.tmr_minutes);
            secondPicker = (NumberPicker) view.findViewById(R.id.tmr_seconds);

            mButton.setOnClickListener(this);

            mHasLabel = typedArray.hasValue(R.styleable.timepicker_label_text);
            if(mHasLabel)
            {
                String labelText = typedArray.getString(R.styleable.timepicker_label_text);
                // getString resolves both literal text and string references; the resource id is
                // used only when it returns null.
                int res = typedArray.getResourceId(R.styleable.timepicker_label_text, R.string.feitlib_timer_label);
                if(labelText != null)
                {
                    mLabel.setText(labelText);
                }
                else
                {
                    mLabel.setText(res);
                }
                mLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                mLabel.setVisibility(View.GONE);
            }

            // The attribute is read as a resource reference, so it must point at an integer
            // resource; a literal number is not a resource and yields the timerpicker_default id
            // instead.
            int res = typedArray.getResourceId(R.styleable.timepicker_default_value, R.integer.timerpicker_default);
            mDefaultValue = this.getResources().getInteger(res);
            typedArray.recycle();

            this.hourPicker.setMaxValue(HOUR_MAX);
            this.hourPicker.setMinValue(0);
            this.hourPicker.setWrapSelectorWheel(false);
            this.hourPicker.setFormatter(numFormatter);
            this.hourPicker.setOnValueChangedListener(this);
            this.hourPicker.setTag(TimerChangeType.Hours);

            this.minutePicker.setMaxValue(MIN_SEC_MAX);
            this.minutePicker.setMinValue(0);
            this.minutePicker.setFormatter(numFormatter);
            this.minutePicker.setOnValueChangedListener(this);
            this.minutePicker.setWrapSelectorWheel(true);
            this.minutePicker.setTag(TimerChangeType.Minutes);

            this.secondPicker.setMaxValue(MIN_SEC_MAX);
            this.secondPicker.setMinValue(0);
            this.secondPicker.setFormatter(numFormatter);
            this.secondPicker.setOnValueChangedListener(this);
            this.secondPicker.setWrapSelectorWheel(true);
            this.secondPicker.setTag(TimerChangeType.Seconds);

            // Applies wrapping to all three wheels, overriding the false set on hourPicker above,
            // so hours also wrap between 23 and 0.
            this.setWrapSelectorWheel(true);
            this.setShowDividers(SHOW_DIVIDER_MIDDLE);
            // Starts with typing blocked, so values change only by scrolling or flinging.
            this.setCanEditPickers(false);

            // Must follow the range setup above, because NumberPicker.setValue keeps values inside
            // the current min and max.
            this.reset();
        }
        else
        {
            mLabel = null;
            mButton = null;
            hourPicker = null;
            minutePicker = null;
            secondPicker = null;
        }
    }

    public void setButtonVisible(boolean visible)
    {
        if(mButton != null)
        {
            mButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    public boolean isButtonVisible()
    {
        return mButton != null && mButton.getVisibility()==View.VISIBLE;
    }

    public void setWrapSelectorWheel(boolean wrap)
    {
        this.hourPicker.setWrapSelectorWheel(wrap);
        this.minutePicker.setWrapSelectorWheel(wrap);
        this.secondPicker.setWrapSelectorWheel(wrap);
    }

    /**
     * Forwards to the three pickers and not to super, so the layout's own dividers are unchanged.
     */
    @Override
    public void setShowDividers(int show)
    {
        this.hourPicker.setShowDividers(show);
        this.minutePicker.setShowDividers(show);
        this.secondPicker.setShowDividers(show);
    }

    /**
     * Answers from the label's current visibility rather than from mHasLabel.
     */
    public boolean getHasLabel()
    {
        return mLabel.getVisibility() == View.VISIBLE;
    }

    public void setHasLabel(boolean hasLabel)
    {
        mHasLabel = hasLabel;
        mLabel.setVisibility(mHasLabel ? View.VISIBLE : View.GONE);
    }

    public void setLabel(String labelText)
    {
        mLabel.setText(labelText);
    }

    /**
     * A positive default is taken as milliseconds, e.g. 90000 sets 0:01:30; otherwise the three
     * separate integer resources are used.
     */
    public void reset()
    {
        if(mDefaultValue > 0)
        {
            this.setTimeInMilliSeconds(mDefaultValue);
        }
        else
        {
            int h = this.getResources().getInteger(R.integer.timerpicker_hours_default);
            int m = this.getResources().getInteger(R.integer.timerpicker_mins_default);
            int s = this.getResources().getInteger(R.integer.timerpicker_secs_default);
            this.setTime(h, m, s);
        }
    }

    public void reveal()
    {
        toggleVisibility(true);
    }

    public void hide()
    {
        toggleVisibility(false);
    }

    /**
     * Showing sets VISIBLE before sliding up from 1280 px below; hiding starts the slide down and
     * sets GONE at once.
     */
    public void toggleVisibility(boolean show)
    {
        if(show)
        {
            TimerPicker.slideFromBottom(this, View.VISIBLE);
        }
        else
        {
            TimerPicker.slideToBottom(this, View.GONE);
        }
    }

    /**
     * FOCUS_BLOCK_DESCENDANTS keeps each picker's text field from taking focus, so there is no
     * keyboard input; FOCUS_BEFORE_DESCENDANTS lets the field be focused for typing.
     */
    public void setCanEditPickers(boolean canEdit)
    {
        this.mCanEditPickers = canEdit;
        int i = canEdit ? NumberPicker.FOCUS_BEFORE_DESCENDANTS : NumberPicker.FOCUS_BLOCK_DESCENDANTS;
        this.hourPicker.setDescendantFocusability(i);
        this.minutePicker.setDescendantFocusability(i);
        this.secondPicker.setDescendantFocusability(i);
    }

    public boolean getCanEditPicker()
    {
        return this.mCanEditPickers;
    }

    public void setOnTimerSetListener(OnTimerSetListener listener)
    {
        mOnTimerSetListener = listener;
    }

    public void setOnTimerChangedListener(OnTimerChangedListener listener)
    {
        mOnTimerChangedListener = listener;
    }

    /**
     * NumberPicker.setValue keeps values within each picker's range, so out-of-range input is not
     * stored as given.
     */
    public void setTime(int hours, int mins, int secs)
    {
        this.hourPicker.setValue(hours);
        this.minutePicker.setValue(mins);
        this.secondPicker.setValue(secs);
    }

    public int[] getTime()
    {
        int[] time = new int[] { this.hourPicker.getValue(), this.minutePicker.getValue(), this.secondPicker.getValue() };
        return time;
    }

    /**
     * Splits the total with getTimerValuesFromMillis; hours above 23 do not fit the hour picker
     * and are adjusted by it, e.g. 90000000 ms is 25 h.
     */
    public void setTimeInMilliSeconds(int time)
    {
        int[] parts = getTimerValuesFromMillis(time);
        this.hourPicker.setValue(parts[0]);
        this.minutePicker.setValue(parts[1]);
        this.secondPicker.setValue(parts[2]);
    }

    /**
     * Includes the extra second that timeToMillis adds.
     */
    public long getTimerMilliSeconds()
    {
        return TimerPicker.timeToMillis(this.hourPicker.getValue(), this.minutePicker.getValue(), this.secondPicker.getValue());
    }

    /**
     * Each unit is the total in that unit minus what the larger units already cover; leftover
     * milliseconds are dropped and hours are not limited to 23. Example: 3723500 ms gives hours 1,
     * minutes 62 - 60 = 2, seconds 3723 - 3720 = 3.
     */
    public static int[] getTimerValuesFromMillis(long millis)
    {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return new int[] { (int) hours, (int) minutes, (int) seconds };
    }

    /**
     * Zero-padded h:m:s, e.g. 3723000 ms gives "01:02:03".
     */
    public static String getTimerStringFromMillis(long millis)
    {
        int[] parts = TimerPicker.getTimerValuesFromMillis(millis);
        return (String.format("%02d:%02d:%02d", parts[0], parts[1], parts[2]));
    }

    /**
     * Adds one second on top of the h/m/s total: 0:01:30 gives 90 * 1000 + 1000 = 91000 ms, which
     * getTimerValuesFromMillis reads back as 0:01:31.
     */
    public static long timeToMillis(int hours, int minutes, int seconds)
    {
        return (((hours * 60 * 60) + (minutes * 60) + seconds) * 1000L) + 1000L;
    }

    public static Date timeToFutureDate(int hours, int minutes, int seconds)
    {
        return timeToFutureDate(timeToMillis(hours, minutes, seconds));
    }

    /**
     * Wall-clock now plus the offset; a negative offset gives a past date.
     */
    public static Date timeToFutureDate(long time)
    {
        return new Date(System.currentTimeMillis() + time);
    }

    /**
     * Slides the view right by its own width over 500 ms and sets it GONE right after starting;
     * setFillAfter keeps the moved position once the animation ends.
     */
    public static void slideToRight(View view)
    {
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Same as slideToRight but toward the left.
     */
    public static void slideToLeft(View view)
    {
        TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Uses a fixed 1280 px drop rather than the view height, and applies newVisibility right after
     * starting.
     */
    public static void slideToBottom(View view, int newVisibility)
    {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, 1280);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(newVisibility);
    }

    public static void slideToBottom(View view)
    {
        slideToBottom(view, View.GONE);
    }

    /**
     * Visibility is applied before starting, so the view is shown while it rises from 1280 px
     * below.
     */
    public static void slideFromBottom(View view, int newVisibility)
    {
        view.setVisibility(newVisibility);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 1280, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public static void slideFromBottom(View view)
    {
        slideFromBottom(view, View.VISIBLE);
    }

    /**
     * Moves up by the view's own height and sets GONE right after starting.
     */
    public static void slideToTop(View view)
    {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Pads single digits with a leading zero and ignores the sign: 5 gives "05", -3 gives "03", 12
     * gives "12".
     */
    private NumberPicker.Formatter numFormatter = new NumberPicker.Formatter()
        {
            @Override
            public String format(int num)
            {
                return Math.abs(num) < 10 ? "0" + (Math.abs(num)) : "" + Math.abs(num);
            }
        };

    /**
     * The total from getTimerMilliSeconds as a decimal string.
     */
    @Override
    public String toString()
    {
        return String.valueOf(this.getTimerMilliSeconds());
    }

    /**
     * Runs only when a change listener is set; the picker's tag must be a TimerChangeType, and any
     * exception, including one thrown by the listener, is caught and printed.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        if(mOnTimerChangedListener != null)
        {
            try
            {
                Log.d("TimerPicker", String.format("Tag is: %s",picker.getTag()));
                TimerChangeType changeType = (TimerChangeType)picker.getTag();
                // Total of all three pickers, including the extra second from timeToMillis; the
                // Date is now plus that total.
                long time = this.getTimerMilliSeconds();
                mOnTimerChangedListener.onTimerChanged(changeType, oldVal, newVal, time, timeToFutureDate(time));
            }
            catch(ClassCastException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only mButton registers this class as its click listener, so this handles the set button.
     */
    @Override
    public void onClick(View view)
    {
        if(this.mOnTimerSetListener != null)
        {
            long milliseconds = this.getTimerMilliSeconds();
            int h = this.hourPicker.getValue();
            int m = this.minutePicker.getValue();
            int s = this.secondPicker.getValue();
            this.mOnTimerSetListener.onTimerSet(h, m, s, milliseconds, timeToFutureDate(milliseconds));
        }
    }
}
