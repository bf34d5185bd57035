/*
 * Robolectric tests that drive the light control screen and the group editor from a fresh home
 * screen, then check results both on screen and in the SDK's stored data points and groups. A
 * panel is opened the way a user would: the test clicks a list row, takes the intent that click
 * recorded, and builds the target activity from that intent. Input arrives as clicks, synthetic
 * touch drags and direct seek bar callbacks. The main looper is drained after each step so that
 * posted UI work and SDK callbacks have run before anything is asserted.
 */
package com.tuya.feitpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tuya.feitpanel.activity.FeitPanelActivity;
import com.tuya.smart.home.group.activity.GroupDeviceListActivity;
import com.tuya.smart.home.lamp.activity.DeviceConfigTypeActivity;
import com.tuya.smart.home.lamp.activity.DevicePairActivity;
import com.tuya.smart.home.lamp.activity.GroupSelectTypeActivity;
import com.tuya.smart.home.white.HomeActivity;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.GroupBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import unnamed.PanelActionBusiness;

/** The light panels opened from the home lists, over the cloud SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PanelsTest {
    /**
     * A new home screen is built before each test; every panel is opened from its lists.
     */
    private HomeActivity home;

    @Before
    public void start() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Settles whatever the home screen posted while it was starting.
        idle();
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so nothing posted to it runs until this
        // call; without it, UI updates and SDK callbacks would not have happened yet when the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View v, String text) {
        // Matches on a prefix, so "Brightness" finds "Brightness 50%". The search is depth first,
        // returns the first hit in child order, and returns null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private static void click(Activity a, String text) {
        ((View) find(a.getWindow().getDecorView(), text)).performClick();
        idle();
    }

    /** Opens the panel of a home list row (tab "Devices" or "Groups"). */
    private FeitPanelActivity open(String tab, String row) {
        click(home, tab);
        ((View) find(home.getWindow().getDecorView(), row).getParent()).performClick();
        idle();
        // The click only records the intent. The panel is built from that intent so that it
        // receives the same extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        FeitPanelActivity panel = Robolectric.buildActivity(FeitPanelActivity.class, intent).setup().get();
        idle();
        return panel;
    }

    private static Map<String, Object> dps(String devId) {
        return TuyaUser.getDeviceInstance().getDev(devId).getDps();
    }

    private static String shown(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix).getText().toString();
    }

    /** A drag on a view from (x0,y0) to (x1,y1), in the view's pixels. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // All four events share one timestamp. The middle move gives the view an in-between point
        // before it receives the end point.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the registered listener's callback is
        // invoked here to imitate letting go of the thumb.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private GroupDeviceListActivity groupScreen() {
        // Reads from the application's shadow rather than from one activity, so it finds the
        // screen whichever context started it, including the editGroup call below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GroupDeviceListActivity screen = Robolectric.buildActivity(GroupDeviceListActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static void done(GroupDeviceListActivity screen) {
        // Fires the screen's Done menu item, as the toolbar action would.
        shadowOf(screen).clickMenuItem(com.tuyasmart.stencil.R.id.action_done);
        idle();
    }

    @Test
    public void powerAndBrightness() {
        FeitPanelActivity panel = open("Devices", "Kitchen");
        assertEquals("Kitchen", panel.getTitle().toString());
        assertEquals("Brightness 50%", shown(panel, "Brightness"));
        click(panel, "On / Off");
        assertEquals(false, dps("vdev-kitchen").get("1"));
        // Turning the light off shows 0% on the label; the stored brightness value is not checked
        // here.
        assertEquals("Brightness 0%", shown(panel, "Brightness"));
        View bar = panel.findViewById(R.id.panel_brightness_bar);
        // Starts one pixel above the bottom edge and ends 100 px above the top, so the drag
        // overshoots the bar. The expected result is full brightness, 255, with the power back on.
        drag(bar, 40, bar.getHeight() - 1, 40, -100);
        assertEquals(true, dps("vdev-kitchen").get("1"));
        assertEquals(255, dps("vdev-kitchen").get("3"));
        assertEquals("Brightness 100%", shown(panel, "Brightness"));
        // The reverse overshoot, from the top to twice the bar's height, is expected to switch the
        // light off.
        drag(bar, 40, 1, 40, bar.getHeight() * 2);
        assertEquals(false, dps("vdev-kitchen").get("1"));
    }

    @Test
    public void presetsColourSaturationAndTemperature() {
        FeitPanelActivity panel = open("Devices", "Kitchen");
        View picker = panel.findViewById(R.id.panel_temperature_picker);
        // c is used for both x and y, so the drag starts at the picker's centre only if the picker
        // is as tall as it is wide.
        float c = picker.getWidth() / 2f;
        // The offset of 43.3 and -25 px has a length of 50 px, since 43.3² + 25² ≈ 2500.
        drag(picker, c, c, c + 43.3f, c - 25f); // 30 degrees right of the top: 70%
        // 178 is 70% of 255, which is 178.5, rounded down.
        assertEquals(178, dps("vdev-kitchen").get("4"));
        ViewGroup swatches = (ViewGroup) panel.findViewById(R.id.panel_swatches);
        // Picks the seventh swatch.
        swatches.getChildAt(6).performClick();
        idle();
        assertEquals("0000FF00F0FFFF", dps("vdev-kitchen").get("5"));
        assertEquals("colour", dps("vdev-kitchen").get("2"));
        // The chosen swatch marks itself with a check mark.
        assertEquals("✓", ((TextView) swatches.getChildAt(6)).getText().toString());
        click(panel, "Soft White");
        assertEquals("white", dps("vdev-kitchen").get("2"));
        // Soft White switches the mode to white and sets the temperature value to 255.
        assertEquals(255, dps("vdev-kitchen").get("4"));
        // Recent Color is expected to bring back the colour string chosen above and the colour
        // mode.
        click(panel, "Recent Color");
        assertEquals("0000FF00F0FFFF", dps("vdev-kitchen").get("5"));
        assertEquals("colour", dps("vdev-kitchen").get("2"));
        SeekBar saturation = (SeekBar) panel.findViewById(R.id.panel_saturation);
        release(saturation, 50);
        // substring(10, 12) takes the 11th and 12th characters. Here they must read 7F, which is
        // 127, after the bar is released at 50.
        assertEquals("7F", ((String) dps("vdev-kitchen").get("5")).substring(10, 12));
        release((SeekBar) panel.findViewById(R.id.panel_hue), 120);
        // 120 is 78 in hex, which are the last two characters of the expected prefix.
        assertTrue(((String) dps("vdev-kitchen").get("5")).startsWith("00FF000078"));
    }

    @Test
    public void groupPanelSwitchesEveryMember() {
        // Group rows carry the ▣ mark, but the panel title is the bare name.
        FeitPanelActivity panel = open("Groups", "▣ Downstairs");
        assertEquals("Downstairs", panel.getTitle().toString());
        click(panel, "On / Off");
        // The starting state is not fixed, so the test compares the two members with each other
        // rather than with a constant.
        Object on = dps("vdev-kitchen").get("1");
        assertEquals(on, dps("vdev-dining").get("1"));
        click(panel, "On / Off");
        // A second press must flip both members to the opposite state.
        assertEquals(!(Boolean) on, dps("vdev-kitchen").get("1"));
        assertEquals(dps("vdev-kitchen").get("1"), dps("vdev-dining").get("1"));
    }

    @Test
    public void createAndEditAGroup() {
        click(home, "Groups");
        click(home, "+");
        Intent choice = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupSelectTypeActivity.class.getName(), choice.getComponent().getClassName());
        // "New group" on the type chooser opens the group editor.
        click(Robolectric.buildActivity(GroupSelectTypeActivity.class, choice).setup().get(), "New group");
        GroupDeviceListActivity screen = groupScreen();
        assertNotNull(find(screen.getWindow().getDecorView(), "Kitchen"));
        done(screen);
        // Done with an empty name shows a toast and leaves the screen open.
        assertEquals("Please enter a group name", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.panel_group_name)).setText("Hall");
        done(screen);
        assertTrue(screen.isFinishing());
        // The new group is expected to get id 3.
        GroupBean hall = TuyaUser.getDeviceInstance().getGroupBean(3);
        assertEquals("Hall", hall.getName());
        // Nothing was ticked, yet the group holds the kitchen and dining lights in this order, so
        // those two start out selected.
        assertEquals(Arrays.asList("vdev-kitchen", "vdev-dining"), hall.getDevIds());

        // Editing starts directly through the business class rather than from the list, and
        // groupScreen then picks up the started intent.
        new PanelActionBusiness().editGroup(home, 3);
        screen = groupScreen();
        ((View) find(screen.getWindow().getDecorView(), "Kitchen").getParent()).performClick();
        ((View) find(screen.getWindow().getDecorView(), "Dining").getParent()).performClick();
        // Each row click toggles its light, so after both clicks no device is selected.
        idle();
        done(screen);
        // With no member selected, Done is refused with this toast.
        assertEquals("Select at least one device", ShadowToast.getTextOfLatestToast());
        ((View) find(screen.getWindow().getDecorView(), "Dining").getParent()).performClick();
        ((EditText) screen.findViewById(R.id.panel_group_name)).setText("Dining nook");
        done(screen);
        assertTrue(screen.isFinishing());
        // hall was fetched before the edit, so this passes only if the stored group bean is
        // updated in place.
        assertEquals("Dining nook", hall.getName());
        assertEquals(Arrays.asList("vdev-dining"), hall.getDevIds());
    }

    @Test
    public void aPairedDeviceOpensItsPanelAndIsListed() {
        // AsyncTask work then runs at once on the calling thread, so pairing completes without
        // waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(home, "+");
        DeviceConfigTypeActivity types = Robolectric.buildActivity(DeviceConfigTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        // Chooses the first device type, the one the pairing screen shows as "Color bulb".
        types.getList().performItemClick(null, 0, 0);
        Activity pair = Robolectric.buildActivity(DevicePairActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Color bulb", pair.getTitle().toString());
        click(pair, "Done");
        // Finishing pairing also closes the type list and opens the new light's panel.
        assertTrue(types.isFinishing());
        FeitPanelActivity panel = Robolectric.buildActivity(FeitPanelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Color bulb", panel.getTitle().toString());
        // The new device's UI name is checked through the devId extra carried by the panel's
        // intent.
        assertEquals("feitColorLight", TuyaUser.getDeviceInstance().getDev(panel.getIntent().getStringExtra("devId")).getUiName());
        assertNotNull(find(home.getWindow().getDecorView(), "Color bulb"));
    }

    @Test
    public void removingTheLightClosesItsPanel() {
        FeitPanelActivity panel = open("Devices", "Kitchen");
        // The light is removed straight through the SDK with a null callback; the open panel is
        // expected to close by itself.
        new TuyaDevice("vdev-kitchen").removeDevice(null);
        idle();
        assertTrue(panel.isFinishing());
    }
}
