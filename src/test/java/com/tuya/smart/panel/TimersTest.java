/*
 * Robolectric tests that drive the timer screens through their views as a user would: open the
 * timer list, add a timer in the editor, pick options, save, then check what the list's adapter
 * holds. Robolectric only records the activities a screen starts. So next and choose build each
 * started screen from the recorded intent, and choose hands the option screen's result back to the
 * editor itself. find searches a view tree for a widget by type and text. idle runs the main
 * looper so that work posted by a click lands before the next assertion.
 */
package com.tuya.smart.panel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tuya.feitpanel.activity.FeitPanelActivity;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.home.white.HomeActivity;
import com.tuya.smart.panel.alarm.activity.AlarmActivity;
import com.tuya.smart.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.smart.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.smart.panel.alarm.activity.GroupAddAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Timers of a light and of a group, through the timer list, editor and option screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TimersTest {

    /**
     * Runs every task queued on the main looper; without it, list updates posted after a save or a
     * switch change would not yet show in the adapter.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started, created. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the last recorded start off the queue, so a second call sees the one before it; if
        // nothing was started this is null and the next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Built from the very intent that was recorded, so the new screen sees the extras its
        // caller put in.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    /**
     * Depth-first, parent before children, returning the first match. A null text matches any view
     * of the class, so find(decor, ListView.class, null) gives the first ListView. With a text,
     * the view is cast to TextView, so cls must then be TextView or a subclass.
     */
    static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        return null;
    }

    /** Picks options (by position) in the option screen the view opens, then Done. */
    private static void choose(AlarmSettingActivity editor, View opener, int... positions) {
        opener.performClick();
        // The editor only records this start; the option screen is built here and its result is
        // sent back with receiveResult, as if it had returned.
        Intent asked = shadowOf(editor).getNextStartedActivity();
        AlarmOptionActivity option = Robolectric.buildActivity(AlarmOptionActivity.class, asked).setup().get();
        ListView l = option.getList();
        // Clicks the positions in the order given; for the repeat list, positions 1 to 5 come out
        // as "Mon Tue Wed Thu Fri" and loops "0111110", with position 0 first in that string.
        for (int p : positions) l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        find(option.getWindow().getDecorView(), TextView.class, "Done").performClick();
        // The result code and intent are read after Done, so they are whatever Done set.
        shadowOf(editor).receiveResult(asked, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());
    }

    private static void save(AlarmSettingActivity editor, int hour) {
        // The minute is forced to 0, so an hour of 7 is stored as "07:00".
        editor.getPicker(true).setCurrentHour(hour);
        editor.getPicker(true).setCurrentMinute(0);
        find(editor.getWindow().getDecorView(), TextView.class, "Save").performClick();
        idle();
        // A finishing editor shows the save was accepted.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void weekdayOnTimerOfALightIsAddedDisabledAndDeleted() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((View) find(home.getWindow().getDecorView(), TextView.class, "Kitchen").getParent()).performClick();
        FeitPanelActivity panel = next(home, FeitPanelActivity.class);
        shadowOf(panel).clickMenuItem(com.tuya.feitpanel.R.id.cloudmore_timers);
        AlarmActivity timers = next(panel, AlarmActivity.class);
        find(timers.getWindow().getDecorView(), TextView.class, "Add timer").performClick();
        AlarmSettingActivity editor = next(timers, AlarmSettingActivity.class);
        choose(editor, editor.getRepeatButton(), 1, 2, 3, 4, 5);
        // Option 0 of the first data-point row is what the saved timer holds as value {"1":true}.
        choose(editor, editor.getDpRows().getChildAt(0), 0);
        assertEquals("Repeat: Mon Tue Wed Thu Fri", editor.getRepeatButton().getText().toString());
        save(editor, 7);

        assertEquals(1, timers.getAdapter().getCount());
        AlarmTimerBean t = timers.getAdapter().getItem(0).getTimeOn();
        // Time, loops, value and status are joined so that one assertion checks all four; status 1
        // here and 0 after the switch is turned off.
        assertEquals("07:00 0111110 {\"1\":true} 1", t.getTime() + " " + t.getLoops() + " " + t.getValue() + " " + t.getStatus());

        ListView l = find(timers.getWindow().getDecorView(), ListView.class, null);
        View row = l.getAdapter().getView(0, null, l);
        ((Switch) ((LinearLayout) row).getChildAt(1)).setChecked(false);
        idle();
        assertEquals(0, timers.getAdapter().getItem(0).getTimeOn().getStatus());

        l.getOnItemLongClickListener().onItemLongClick(l, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, timers.getAdapter().getCount());
    }

    /**
     * Opens the timer list directly, bypassing home and panel; a group id of -1 with a device id
     * gives a device list, while a null device with a group id gives a group list.
     */
    private static AlarmActivity list(String devId, long groupId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra("gwId", devId).putExtra("devId", devId).putExtra("extra_group_id", groupId);
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
        idle();
        return a;
    }

    @Test
    public void groupTimerIsEditedInPlaceAndAFailedLoadIsReported() {
        AlarmActivity timers = list(null, 2);
        find(timers.getWindow().getDecorView(), TextView.class, "Add timer").performClick();
        // For a group, Add timer opens GroupAddAlarmActivity rather than AlarmSettingActivity.
        save(next(timers, GroupAddAlarmActivity.class), 7);
        ListView l = find(timers.getWindow().getDecorView(), ListView.class, null);
        // Clicking row 0 opens the editor on the existing timer; saving it at 8 replaces that
        // timer, so the count stays 1 and the time becomes "08:00".
        l.performItemClick(null, 0, 0);
        save(next(timers, GroupAddAlarmActivity.class), 8);
        assertEquals(1, timers.getAdapter().getCount());
        assertEquals("08:00", timers.getAdapter().getItem(0).getTimeOn().getTime());

        // The list is not kept; only the toast that its failed load leaves behind is checked.
        list("vdev-gone", -1);
        assertEquals("The device was removed", ShadowToast.getTextOfLatestToast());
    }
}
