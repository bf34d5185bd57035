package com.dalvinix.homebrite.feitlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The demo's first page: dragging its wheel sets the percentage, the centre button toggles power. */
@RunWith(RobolectricTestRunner.class)
public class TouchWheelTest {
    @Test
    public void dragSetsPercentageAndCentreTogglesPower() {
        Activity activity = Robolectric.buildActivity(main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TouchWheel wheel = (TouchWheel) activity.findViewById(R.id.touchwheel);
        TextView label = (TextView) activity.findViewById(R.id.textView);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = wheel.getWidth() / 2f - 5;

        // From three o'clock round to six o'clock: a quarter, then half of the wheel
        touch(wheel, MotionEvent.ACTION_DOWN, cx + r, cy);
        assertEquals("25%", label.getText().toString());
        touch(wheel, MotionEvent.ACTION_MOVE, cx, cy + r);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy + r);
        assertEquals(180, wheel.getProgress());
        assertEquals("50%", label.getText().toString());

        // The centre switches off, and on again at the same level
        touch(wheel, MotionEvent.ACTION_DOWN, cx, cy);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy);
        assertEquals("0%", label.getText().toString());
        touch(wheel, MotionEvent.ACTION_DOWN, cx, cy);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy);
        assertEquals("50%", label.getText().toString());
    }

    private static void touch(TouchWheel wheel, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }
}
