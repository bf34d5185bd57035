/*
 * Robolectric tests for the home screen's two tabbed lists of lights and groups, built from app
 * start on the seeded SDK data. Each test reaches a list through its tab label, finds rows by
 * exact title, and then acts with clicks, long clicks confirmed in a dialog, connectivity
 * broadcasts, or changes made straight through the SDK. Assertions read visible texts, toasts,
 * dialog messages, or the SDK's own device and group records. The activity controller is kept so
 * that a test can pause and resume the screen.
 */
package com.tuya.smart.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinix.homebrite.dal.models.Config;
import com.tuya.smart.home.white.HomeActivity;
import com.tuya.smart.home.white.fragment.DeviceListFragment;
import com.tuya.smart.router.ActionBusiness;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.api.ICreateGroupCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActionParams;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home device and group lists, from the app's start, over the cloud SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class HomeListsTest {
    /**
     * Kept so that a test can drive lifecycle steps after setup.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab's list, shown through the tab bar. */
    private View page(int tab) {
        // The tab is selected through its label, like a user would, before the fragment's view is
        // read from getPage.
        find(home.getWindow().getDecorView(), tab == HomeActivity.TAB_GROUPS ? "Groups" : "Devices").performClick();
        idle();
        return ((DeviceListFragment) home.getPage(tab)).getView();
    }

    /** Visible texts under v, in order. */
    private static List<String> texts(View v, List<String> out) {
        // Skips hidden subtrees along with their children, so tips that are GONE do not show up in
        // the list.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Texts are collected depth first. List.toString joins them with ", ", which the contains
        // checks below depend on.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static TextView find(View v, String text) {
        // Needs an exact match, unlike a prefix search, so "Kitchen" does not also match "Kitchen
        // lamp".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** The row view of a list item, by its title. */
    private View row(int tab, String title) {
        TextView t = find(page(tab), title);
        // Returns null when the title is absent, which lets tests assert that a row is gone.
        return t == null ? null : (View) t.getParent();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action and its list refresh run.
        idle();
    }

    @Test
    public void listsSeededLightsAndGroupsWithTheirState() {
        String devices = texts(page(HomeActivity.TAB_DEVICES), new ArrayList<String>()).toString();
        // Each light row reads title, a ● mark, "Power", then its state: a percentage when on,
        // "Off" when off.
        assertTrue(devices, devices.contains("Kitchen, ●, Power, 50%, Dining, ●, Power, Off, Living room"));
        assertTrue(devices.contains("Porch"));
        String groups = texts(page(HomeActivity.TAB_GROUPS), new ArrayList<String>()).toString();
        assertTrue(groups, groups.contains("▣ Downstairs, ●, Power, On, ▣ Garden"));
    }

    @Test
    public void switchingFromTheCellChangesTheLightAndTheCell() {
        // The "50%" text sits inside the power cell, so its parent takes the click.
        View cell = (View) find(row(HomeActivity.TAB_DEVICES, "Kitchen"), "50%").getParent();
        cell.performClick();
        idle();
        assertEquals(false, TuyaUser.getDeviceInstance().getDev("vdev-kitchen").getDps().get("1"));
        // The row is looked up again after the refresh and now shows "Off".
        assertNotNull(find(row(HomeActivity.TAB_DEVICES, "Kitchen"), "Off"));
    }

    @Test
    public void switchingAnOfflineLightOrGroupTellsWhy() {
        ((View) find(row(HomeActivity.TAB_DEVICES, "Porch"), "Power").getParent()).performClick();
        idle();
        // An offline light answers with a toast.
        assertEquals("The device is offline", ShadowToast.getTextOfLatestToast());
        ((View) find(row(HomeActivity.TAB_GROUPS, "▣ Garden"), "Power").getParent()).performClick();
        idle();
        // An offline group answers with a dialog instead of a toast.
        assertEquals("No device in this group is online",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void removingALightAndDismissingAGroupUpdateTheLists() {
        // A long press on the row asks for confirmation before removing the light.
        row(HomeActivity.TAB_DEVICES, "Living room").performLongClick();
        confirm();
        assertNull(TuyaUser.getDeviceInstance().getDev("vdev-living"));
        assertNull(row(HomeActivity.TAB_DEVICES, "Living room"));

        row(HomeActivity.TAB_GROUPS, "▣ Garden").performLongClick();
        confirm();
        // Garden is group 2 in the seeded data; after dismissal, both the record and the row are
        // gone.
        assertNull(TuyaUser.getDeviceInstance().getGroupBean(2));
        assertNull(row(HomeActivity.TAB_GROUPS, "▣ Garden"));
    }

    @Test
    public void networkTipShowsWhileThereIsNoConnection() {
        assertFalse(texts(page(HomeActivity.TAB_DEVICES), new ArrayList<String>()).contains("Network unavailable"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // Clearing the active network alone is not enough: the screen reacts only to the
        // connectivity broadcast sent next.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(texts(page(HomeActivity.TAB_DEVICES), new ArrayList<String>()).contains("Network unavailable"));
        // Restores the network info saved before the test changed it.
        shadowOf(cm).setActiveNetworkInfo(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(texts(page(HomeActivity.TAB_DEVICES), new ArrayList<String>()).contains("Network unavailable"));
    }

    @Test
    public void hbTipShowsWithAMeshConfigurationAndOpensTheMeshHalf() {
        // Found by the resource string's exact text. The tip starts hidden.
        TextView tip = find(page(HomeActivity.TAB_DEVICES), home.getString(R.string.cloud_hb_tip));
        assertEquals(View.GONE, tip.getVisibility());
        // Once a configuration is stored, the tip changes only when the list next checks it, which
        // is why two seconds of looper time are run.
        Config.updateConfig("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the list checks the tip again
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        // Clicking the visible tip starts the mesh app's main activity.
        assertEquals("com.dalvinix.homebrite.uil.activities.HbMainActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The anonymous subclass's instance initializer makes the call while the object is built;
        // the object itself is not kept.
        new ActionBusiness() {{ a(new ActionParams("HomeBritePrivider", "action_clear_config")); }};
        // Pausing and resuming makes the screen look at the tip again; it is expected to be
        // hidden.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void aDeviceListChangeFromElsewhereRefreshesTheLists() {
        // The group is created through the SDK alone, with a callback that does nothing, and no
        // screen action follows.
        TuyaGroup.getGroupInstance().createNewGroup("h79aLAGigvS4elAY", "Hall", Arrays.asList("vdev-kitchen"),
                new ICreateGroupCallback() {
                    public void onSuccess(long groupId) { }
                    public void onError(String code, String error) { }
                });
        idle();
        // The home list picked up the change without being refreshed by the test.
        assertNotNull(row(HomeActivity.TAB_GROUPS, "▣ Hall"));
    }
}
