package com.tuya.smart.panel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.LinearLayout;
import android.view.View;

import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.panel.alarm.activity.AlarmActivity;
import com.tuya.smart.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.smart.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.smart.panel.alarm.activity.GroupAddAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Timers of a light and of a group, through the timer list, editor and option screens. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlarmActivity list(String devId, long groupId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra("gwId", devId).putExtra("devId", devId).putExtra("extra_group_id", groupId);
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** The screen the activity started, created. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Picks options (by position) in the option screen the editor opens, then Done. */
    private static void choose(AlarmSettingActivity editor, View opener, int... positions) {
        opener.performClick();
        Intent asked = shadowOf(editor).getNextStartedActivity();
        AlarmOptionActivity option = Robolectric.buildActivity(AlarmOptionActivity.class, asked).setup().get();
        ListView l = option.getList();
        for (int p : positions) {
            l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
        }
        option.findViewById(android.R.id.content).getRootView();
        ((LinearLayout) l.getParent()).getChildAt(2).performClick();
        shadowOf(editor).receiveResult(asked, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());
    }

    @Test
    public void weekdayOnTimerOfALightIsAddedDisabledAndDeleted() {
        AlarmActivity timers = list("vdev-kitchen", -1);
        timers.findViewById(android.R.id.content);
        ((LinearLayout) ((ListView) firstList(timers)).getParent()).getChildAt(1).performClick();
        AlarmSettingActivity editor = next(timers, AlarmSettingActivity.class);
        editor.getPicker(true).setCurrentHour(7);
        editor.getPicker(true).setCurrentMinute(0);
        choose(editor, editor.getRepeatButton(), 1, 2, 3, 4, 5);
        choose(editor, editor.getDpRows().getChildAt(0), 0);
        assertEquals("Repeat: Mon Tue Wed Thu Fri", editor.getRepeatButton().getText().toString());
        ((LinearLayout) editor.getRepeatButton().getParent()).getChildAt(6).performClick();
        idle();
        assertTrue(editor.isFinishing());

        AlarmTimerBean t = (AlarmTimerBean) timers.getAdapter().getItem(0).getTimeOn();
        assertEquals(1, timers.getAdapter().getCount());
        assertEquals("07:00 0111110 {\"1\":true} 1", t.getTime() + " " + t.getLoops() + " " + t.getValue() + " " + t.getStatus());

        ListView l = firstList(timers);
        View row = l.getAdapter().getView(0, null, l);
        ((Switch) ((LinearLayout) row).getChildAt(1)).setChecked(false);
        idle();
        assertEquals(0, timers.getAdapter().getItem(0).getTimeOn().getStatus());

        timers.getAdapter().getItem(0);
        l.getOnItemLongClickListener().onItemLongClick(l, row, 0, 0);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, timers.getAdapter().getCount());
    }

    private static ListView firstList(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }
}
