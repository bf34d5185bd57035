package com.dalvinix.homebrite.uil;

import static com.dalvinix.homebrite.uil.ScreensTest.find;
import static com.dalvinix.homebrite.uil.ScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.view.View;
import android.widget.SeekBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.feitlib.TagCloud;
import com.dalvinix.homebrite.feitlib.TouchWheel;
import com.dalvinix.homebrite.uil.fragments.main.LocationFragment;
import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.activities.TestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import unnamed.MeshBulb;

/** Tags, scenes and schedules sent to three simulated bulbs: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    private SimulatedMesh mesh;
    /** The bulbs as the pager shows them: named, and so ordered, by device id (they answer the scan in no fixed order). */
    private final List<SimulatedBulb> bulbs = new ArrayList<>();
    private HbMainActivity main;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ScreensTest.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        mesh = SimulatedMesh.install(RuntimeEnvironment.getApplication(), 3);
        // From the first start to the bulbs pager: PIN, three bulbs associated, first bulb's wheel.
        main = start(HbMainActivity.class, null);
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ScanActivity> sc = Robolectric.buildActivity(ScanActivity.class, scanIntent);
        ScanActivity scan = sc.setup().get();
        int[] pins = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.confirm1, R.id.confirm2, R.id.confirm3, R.id.confirm4};
        for (int i = 7; i >= 0; i--) ((EditText) scan.findViewById(pins[i])).setText("" + (i % 4 + 1));
        shadowOf(scan).clickMenuItem(R.id.next);
        until(() -> mesh.bulbs.stream().allMatch(b -> b.deviceId != 0));
        bulbs.addAll(mesh.bulbs);
        bulbs.sort(java.util.Comparator.comparingInt(b -> b.deviceId));
        until(() -> { shadowOf(scan).clickMenuItem(R.id.done); return scan.isFinishing(); });
        sc.pause().stop().destroy();
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        until(() -> main.findViewById(R.id.gridBulbsDiscovered) != null);
        ((GridView) main.findViewById(R.id.gridBulbsDiscovered)).performItemClick(null, 0, 0);
        until(() -> main.findViewById(R.id.pager) != null);
    }

    private <T extends android.app.Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(c, intent);
        started.add(ac);
        return ac.setup().get();
    }

    /** Runs the main looper along with real time (the radio thread) until cond holds. */
    static void until(java.util.function.BooleanSupplier cond) {
        for (long end = System.nanoTime() + 60_000_000_000L; !cond.getAsBoolean(); ) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Draws the screen as the display does (the members panel slides as it is drawn) until cond holds. */
    private void drawn(java.util.function.BooleanSupplier cond) {
        View screen = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        until(() -> { screen.draw(canvas); return cond.getAsBoolean(); });
    }

    @After
    public void tearDown() throws Exception {
        mesh.uninstall();
        for (ActivityController<?> c : started) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        ScreensTest.newProcess();
    }

    /** Clicks the shown list row whose text is this. */
    private void row(String text) {
        java.util.function.Predicate<View> p = v -> text.equals(((TextView) v).getText().toString()) && !(v instanceof EditText);
        until(() -> find(main, TextView.class, p) != null);
        TextView t = find(main, TextView.class, p);
        android.view.View v = t;
        while (!(v.getParent() instanceof ListView)) v = (android.view.View) v.getParent();
        ListView list = (ListView) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** The names of the tags this bulb stores. */
    private static List<String> tags(MeshBulb b) {
        List<String> names = new ArrayList<>();
        synchronized (b) { // the radio thread's writes
            for (byte[] t : b.tags.values()) if (t.length == 38) names.add(new String(t, 0, 32).trim());
        }
        return names;
    }

    /** Opens the tag picker for the shown bulb: a new tag typed or a suggestion picked, ticks or unticks the named tags, Done. */
    private void pickTags(String typed, String suggested, String... names) {
        shadowOf(main).clickMenuItem(R.id.om_tag_add);
        idle();
        if (typed != null || suggested != null) {
            row(main.getString(R.string.create_tag));
            if (typed != null) ((EditText) main.findViewById(R.id.newtag_name)).setText(typed);
            else row(suggested);
            shadowOf(main).clickMenuItem(R.id.done);
            idle();
        }
        for (String n : names) row(n);
        shadowOf(main).clickMenuItem(R.id.done);
        main.selectMenuItem(0, false);
        until(() -> main.findViewById(R.id.pager) != null);
    }

    /** A touch on v from (x0, y0) to (x1, y1). */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, x0, y0}, {MotionEvent.ACTION_MOVE, x1, y1}, {MotionEvent.ACTION_UP, x1, y1}}) {
            MotionEvent m = MotionEvent.obtain(now, now, (int) e[0], e[1], e[2], 0);
            v.dispatchTouchEvent(m);
            m.recycle();
        }
    }

    /** A drag on the wheel from its right edge to its bottom (half way) or a tap on its centre (power). */
    static void wheel(TouchWheel w, boolean half) {
        float c = w.getWidth() / 2f, r = half ? c - 5 : 0;
        drag(w, c + r, c, c, c + r);
    }

    /** Tag "Kitchen" on the first two bulbs, then the tags pager on its wheel. */
    private TouchWheel kitchen() {
        for (int i = 0; i < 2; i++) {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i);
            idle();
            if (i == 0) pickTags("Kitchen", null); else pickTags(null, null, "Kitchen");
            MeshBulb x = bulbs.get(i);
            until(() -> tags(x).contains("Kitchen"));
        }
        main.selectMenuItem(1, false);
        until(() -> find(main, TouchWheel.class, v -> v.getTag() instanceof Tags && "Kitchen".equals(((Tags) v.getTag()).getName())) != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return find(main, TouchWheel.class, v -> v.getTag() instanceof Tags && "Kitchen".equals(((Tags) v.getTag()).getName()));
    }

    /** A typed tag "Kitchen" for three bulbs, unassigned from the third; the tag's wheel dims and switches the two. */
    @Test
    public void createAssignUnassignTag() {
        List<SimulatedBulb> b = bulbs;
        String[][] picks = {{"Kitchen", null}, {null, null, "Kitchen"}, {null, "Office", "Kitchen"}, {null, null, "Kitchen"}};
        for (int i = 0; i < 4; i++) {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Math.min(i, 2));
            idle();
            pickTags(picks[i][0], picks[i][1], java.util.Arrays.copyOfRange(picks[i], 2, picks[i].length));
            SimulatedBulb x = b.get(Math.min(i, 2));
            boolean in = i < 3;
            until(() -> tags(x).contains("Kitchen") == in);
        }
        assertEquals(java.util.Arrays.asList("Office"), tags(b.get(2)));
        main.selectMenuItem(1, false);
        until(() -> find(main, TouchWheel.class, v -> v.getTag() instanceof Tags && "Kitchen".equals(((Tags) v.getTag()).getName())) != null);
        TouchWheel w = find(main, TouchWheel.class, v -> v.getTag() instanceof Tags && "Kitchen".equals(((Tags) v.getTag()).getName()));
        int level3 = b.get(2).level;
        wheel(w, true);
        until(() -> Math.abs(b.get(0).brightness() - 50) < 2 && b.get(1).level == b.get(0).level);
        wheel(w, false);
        until(() -> !b.get(0).isOn() && !b.get(1).isOn());
        assertEquals(level3, b.get(2).level);
    }

    /** The members panel sets each bulb's level; saved as the tag's scene, each bulb stores its own level. */
    @Test
    public void membersSavedAsScene() {
        kitchen();
        shadowOf(main).clickMenuItem(R.id.om_edit_group);
        drawn(() -> !main.getActionBar().isShowing());
        int[] levels = {30, 70};
        for (int i = 0; i < 2; i++) {
            int id = bulbs.get(i).deviceId;
            until(() -> find(main, SeekBar.class, v -> v.getTag() instanceof LightBulbs && ((LightBulbs) v.getTag()).getTargetId() == id) != null);
            find(main, SeekBar.class, v -> v.getTag() instanceof LightBulbs && ((LightBulbs) v.getTag()).getTargetId() == id).setProgress(levels[i]);
        }
        find(main, TextView.class, v -> v.getId() == R.id.done).performClick();
        drawn(() -> main.getActionBar().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 2; i++) {
            MeshBulb x = bulbs.get(i);
            int level = levels[i];
            until(() -> locked(x, () -> x.tags.values().stream().anyMatch(t -> t.length == 38 && Math.abs((t[33] & 0x7F) - level) < 2)));
        }
        until(() -> Tags.getAllAssignedTags().stream().anyMatch(t -> t.isScene()));
    }

    /** "All" refuses deletion; "Kitchen" renamed, then deleted, on the bulbs as in the database. */
    @Test
    public void renameAndDeleteTag() {
        kitchen();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        shadowOf(main).clickMenuItem(R.id.om_delete);
        assertEquals(main.getString(R.string.cannot_delete_all), ShadowToast.getTextOfLatestToast());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        shadowOf(main).clickMenuItem(R.id.om_rename);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Cooking");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> tags(bulbs.get(0)).contains("Cooking") && tags(bulbs.get(1)).contains("Cooking"));
        shadowOf(main).clickMenuItem(R.id.om_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> tags(bulbs.get(0)).isEmpty() && tags(bulbs.get(1)).isEmpty());
        // another page opened before the pager's delayed switch to the bulbs
        main.selectMenuItem(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        until(() -> Tags.getAllAssignedTags().size() == 1);
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The two bulbs' stored schedules once there are n and they differ from before. */
    private List<byte[]> stored(List<byte[]> before, int n) {
        List<byte[]> now = new ArrayList<>();
        until(() -> {
            now.clear();
            for (int i = 0; i < 2; i++) synchronized (bulbs.get(i)) { now.addAll(bulbs.get(i).schedules.values()); }
            return now.size() == n && (before == null || !java.util.Arrays.equals(now.get(0), before.get(0)));
        });
        return now;
    }

    static boolean locked(MeshBulb b, java.util.function.BooleanSupplier c) {
        synchronized (b) { return c.getAsBoolean(); }
    }

    /** Taps these day buttons of the schedule editor's repeat-days row. */
    private void days(int... ids) {
        ExpandableListView keys = main.findViewById(R.id.schedule_keyboard);
        View row = keys.getExpandableListAdapter().getChildView(keys.getExpandableListAdapter().getGroupCount() - 1, 0, true, null, keys);
        for (int id : ids) row.findViewById(id).performClick();
    }

    /** A full bulb refused; a weekday schedule for "Kitchen" (after the no-day alert), edited, disabled, swiped away: the bulbs follow. */
    @Test
    public void scheduleAddEditDisableDelete() {
        kitchen();
        int third = bulbs.get(2).deviceId;
        for (int i = 0; i < 6; i++) { // the third bulb's six schedule slots taken
            DataObjectBase.getDB().execute("INSERT INTO schedules (_id) VALUES (" + (100 + i) + ")");
            DataObjectBase.getDB().execute("INSERT INTO schedule_devices VALUES (" + (100 + i) + ", " + third + ", " + i + ", NULL, 1)");
        }
        main.selectMenuItem(2, false);
        until(() -> main.findViewById(R.id.add_button) != null);
        main.findViewById(R.id.add_button).performClick();
        idle();
        row(LightBulbs.getBulbById(third).getName());
        assertEquals(main.getString(R.string.schedule_full), ShadowToast.getTextOfLatestToast());
        for (String t : new String[]{"schedule_devices", "schedules"}) DataObjectBase.getDB().execute("DELETE FROM " + t);
        row("Kitchen");
        shadowOf(main).clickMenuItem(R.id.next);
        until(() -> main.findViewById(R.id.schedule_keyboard) != null);
        days(R.id.sun, R.id.sat, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri);
        shadowOf(main).clickMenuItem(R.id.done);
        assertEquals(main.getString(R.string.invalid_values), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        days(R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri);
        shadowOf(main).clickMenuItem(R.id.done);
        List<byte[]> saved = stored(null, 2);
        until(() -> main.findViewById(R.id.list_schedules_enabled) != null);
        ListView list = main.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(() -> main.findViewById(R.id.schedule_keyboard) != null);
        days(R.id.sat);
        shadowOf(main).clickMenuItem(R.id.done);
        saved = stored(saved, 2);
        until(() -> main.findViewById(R.id.list_schedules_enabled) != null);
        main.findViewById(R.id.list_schedules_enabled).performClick();
        yes();
        stored(saved, 2);
        list = main.findViewById(R.id.listView);
        View first = list.getChildAt(0);
        drag(list, 10, first.getHeight() / 2f, list.getWidth() - 10, first.getHeight() / 2f);
        yes();
        stored(null, 0);
    }

    /** An unplugged bulb never acknowledges: the tag task retries, then tells the user, and stores nothing. */
    @Test
    public void unackedTagFails() {
        bulbs.get(0).unplugged = true;
        pickTags("Kitchen", null);
        until(() -> main.getString(R.string.tags_saved_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Tags.getAllAssignedTags().size());
    }

    /** The mesh test screen (its "Run" again after the automatic run): each tag test passes against the bulbs. */
    @Test
    public void testActivityPasses() {
        main.startTestActivity();
        start(TestActivity.class, shadowOf(main).getNextStartedActivity());
        until(() -> ShadowLog.getLogsForTag(TestActivity.TAG).stream().filter(l -> l.msg.equals("Tag Test Finished")).count() == 20);
        assertEquals(20, ShadowLog.getLogsForTag(TestActivity.TAG).stream().filter(l -> l.msg.equals("PASS!")).count());
    }

    /** The location editor (nothing in the app opens it): a suggestion tapped in the new-location cloud is added beside a longer name, or saved and listed. */
    @Test
    public void newLocationFromCloud() throws Exception {
        main.getActivityController().showFragment(new LocationFragment());
        idle();
        shadowOf(main).clickMenuItem(R.id.om_new_location);
        idle();
        Object bridge = shadowOf(find(main, TagCloud.class, v -> true)).getJavascriptInterface(TagCloud.JAVASCRIPT_OBJECT_NAME);
        EditText name = main.findViewById(R.id.newtag_name);
        name.setText("Cottage Road"); // holds the suggestion only as part of a longer name
        bridge.getClass().getMethod("tagClicked", String.class).invoke(bridge, "{\"id\": 3, \"tag\": \"Cottage\"}");
        idle();
        assertEquals("Cottage Road, Cottage", name.getText().toString());
        name.setText("");
        bridge.getClass().getMethod("tagClicked", String.class).invoke(bridge, "{\"id\": 3, \"tag\": \"Cottage\"}");
        idle();
        assertEquals("Cottage", name.getText().toString());
        shadowOf(main).clickMenuItem(R.id.done);
        main.getActivityController().showFragment(new LocationFragment());
        row("Cottage");
    }
}
