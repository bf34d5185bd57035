package com.dalvinix.homebrite.feitlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The demo's pages: dragging the first wheel sets the percentage, the centre button toggles power; the tag cloud's page. */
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

    /** The tag page adds a tag that is only part of a longer one and takes it off again; a recreated demo shows its pages again. */
    @Test
    public void tagCloudTogglesWholeTagsAndRecreationRebuildsPages() throws Exception {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) controller.get().findViewById(R.id.fl_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = (EditText) controller.get().findViewById(R.id.tagcloud_text);
        text.setText("Kitchen Appliances");
        Object bridge = shadowOf((TagCloud) controller.get().findViewById(R.id.tagcloud)).getJavascriptInterface(TagCloud.JAVASCRIPT_OBJECT_NAME);
        bridge.getClass().getMethod("tagClicked", String.class).invoke(bridge, "{\"id\": 1, \"tag\": \"Kitchen\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kitchen Appliances, Kitchen", text.getText().toString());
        bridge.getClass().getMethod("tagClicked", String.class).invoke(bridge, "{\"id\": 1, \"tag\": \"Kitchen\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kitchen Appliances", text.getText().toString());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.tagcloud_text));
    }

    private static void touch(TouchWheel wheel, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }
}
