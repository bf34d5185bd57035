/*
 * Robolectric tests for the screens and helpers around the home screen: a light's more menu and
 * device info, the device type list and its file cache, the home header, the value shortcut
 * dialog, and push registration and delivery. Each test builds its own activities and drives them
 * with list item clicks, dialog buttons and direct listener calls. Checks then read list adapters,
 * view texts, SDK records, cache files, shared preferences and posted notifications. When one
 * activity starts another, next builds the target from the intent that the first one recorded.
 */
package com.tuya.smart.panel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tuya.gcmpushsdk.GcmPushService;
import com.tuya.gcmpushsdk.RegisterationIntentService;
import com.tuya.smart.home.R;
import com.tuya.smart.home.base.presenter.BaseShortcutPresent;
import com.tuya.smart.home.lamp.activity.DeviceConfigTypeActivity;
import com.tuya.smart.home.white.HomeActivity;
import com.tuya.smart.panel.base.activity.DevInfoActivity;
import com.tuya.smart.panel.base.activity.PanelMoreActivity;
import com.tuya.smart.sdk.CloudHome;
import com.tuya.smart.sdk.TuyaUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import unnamed.FileHelper;
import unnamed.GreetingUtils;
import unnamed.ValueShortcutPresenter;

/** Device info and "more" menu, device types, home header, value shortcut, push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CloudMoreTest {
    /**
     * The test application, used for the cache directory, shared preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        // Reads the adapter rather than the views, so rows off screen count too. Each item's text
        // is trimmed before comparing.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(l.getAdapter().getItem(i).toString().trim());
        return out;
    }

    private static List<String> texts(View v, List<String> out) {
        // Unlike the home list helper, this one keeps texts from hidden views.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        T a = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    /** The home screen's row of a light, by its title. */
    private static View row(HomeActivity home, String title) {
        // The title text's parent is taken as the row.
        return (View) TimersTest.find(home.getWindow().getDecorView(), TextView.class, title).getParent();
    }

    @Test
    public void moreMenuRenamesALightAndShowsItsDeviceInfo() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Clicking the image found in the Kitchen row opens the more menu.
        TimersTest.find(row(home, "Kitchen"), ImageView.class, null).performClick();
        PanelMoreActivity more = next(home, PanelMoreActivity.class);
        ListView menu = more.getList();
        // Eight entries in this order; positions 0 (Rename) and 2 (Device info) are used below.
        assertEquals(Arrays.asList("Rename", "Sharing", "Device info", "Create group", "Use with Amazon Echo",
                "Use with Google Home", "Feedback", "Check for updates"), rows(menu));
        menu.performItemClick(null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Kitchen lamp");
        // The rename dialog's view is a single EditText; confirming it renames the device and the
        // menu title.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kitchen lamp", TuyaUser.getDeviceInstance().getDev("vdev-kitchen").getName());
        assertEquals("Kitchen lamp", more.getTitle().toString());

        menu.performItemClick(null, 2, 2);
        DevInfoActivity info = next(more, DevInfoActivity.class);
        assertEquals(Arrays.asList("Device ID: vdev-kitchen", "Wi-Fi name: HomeNet", "Signal strength: -48 dBm",
                "IP address: 10.0.0.21", "MAC address: 5c:cf:7f:10:00:21"), rows(info.getList()));
    }

    @Test
    public void deviceTypesComeFromTheCloudAndAreCachedPerLanguageFor24Hours() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // "+" on the home screen opens the device type list.
        TimersTest.find(home.getWindow().getDecorView(), TextView.class, "+").performClick();
        DeviceConfigTypeActivity types = next(home, DeviceConfigTypeActivity.class);
        assertEquals(Arrays.asList("Color bulb", "White bulb", "Light strip", "Smart plug"), rows(types.getList()));
        // The first load, from the cloud, leaves this cache file behind.
        File cache = new File(app.getCacheDir(), "gw_detail/device_type_list1en");
        assertTrue(cache.exists());

        // Overwriting the cache with one entry shows that a screen opened within 24 hours reads
        // the file rather than the cloud.
        FileHelper.writeFile("[{\"id\":9,\"name\":\"Cached type\"}]".getBytes(), cache.getPath());
        types = Robolectric.buildActivity(DeviceConfigTypeActivity.class).setup().get();
        idle();
        assertEquals(Arrays.asList("Cached type"), rows(types.getList()));

        // Moving the file's timestamp back 25 hours puts it past the 24-hour limit, so the four
        // cloud types come back.
        cache.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        types = Robolectric.buildActivity(DeviceConfigTypeActivity.class).setup().get();
        idle();
        assertEquals(4, rows(types.getList()).size());
    }

    @Test
    public void homeHeaderShowsTimeGreetingAndWeather() {
        String before = GreetingUtils.getTimeText(); // the clock may turn a minute while the screen starts
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        List<String> shown = texts(home.getWindow().getDecorView(), new ArrayList<String>());
        // The header line is the time, two spaces, then the greeting for now. Either minute is
        // accepted.
        String greeting = "  " + GreetingUtils.getGreetText(app, Calendar.getInstance());
        assertTrue(shown.contains(before + greeting) || shown.contains(GreetingUtils.getTimeText() + greeting));
        // The weather line is the fixed text returned by the cloud side.
        assertTrue(shown.contains("Springfield: Sunny, 21°"));
    }

    @Test
    public void holdingALightsCellOpensItsBrightnessShortcut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((View) TimersTest.find(row(home, "Kitchen"), TextView.class, "50%").getParent()).performLongClick();
        // A long press on the power cell opens the shortcut dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Brightness", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.sb_value_choose);
        // 115 matches the kitchen light's 50% brightness.
        assertEquals(115, bar.getProgress());
        // Calls the listener as a user drag would, with fromUser true, and then as a release.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 205, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals("89%", ((TextView) dialog.findViewById(R.id.ll_large_value_num)).getText().toString());
        // 230 is 205 plus 25. Also, 205 out of 230 is 89%, just as 115 out of 230 was the earlier
        // 50%.
        assertEquals(230, TuyaUser.getDeviceInstance().getDev("vdev-kitchen").getDps().get("3"));
    }

    @Test
    public void valueShortcutArrowsStepWithinTheRange() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> confirmed = new ArrayList<>();
        new ValueShortcutPresenter(host,
                "{\"devId\":\"vdev-bedroom\",\"dpId\":\"2\",\"name\":\"Brightness\",\"min\":0,\"max\":10,\"step\":3,\"curDpValue\":9}",
                new BaseShortcutPresent.OnShortcutConfirmListener() {
                    @Override
                    public void onConfirm(String json, String subTitle, long groupId) {
                        // Records all three confirm arguments in order.
                        confirmed.addAll(Arrays.asList(json, subTitle, groupId));
                    }
                }).show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        root.findViewById(R.id.iv_add_small).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The step from 9 is 3, and 12 is clamped to the maximum 10. The confirmed JSON maps dp
        // "2" to 10, the subtitle is the device id, and the group id is -1.
        assertEquals(Arrays.<Object>asList("{\"2\":10}", "vdev-bedroom", -1L), confirmed);
        assertEquals("10", ((TextView) root.findViewById(R.id.tv_current_value)).getText().toString());
    }

    @Test
    public void pushTokenIsRegisteredWithTheCloudAndAMessageBecomesANotification() {
        // App start queued the registration service.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegisterationIntentService.class.getName(), register.getComponent().getClassName());
        // handleIntent runs the service's work synchronously in the test.
        Robolectric.buildIntentService(RegisterationIntentService.class, register).create().handleIntent();
        idle();
        String token = CloudHome.get().more().getPushToken();
        assertTrue(token.endsWith("GCM-100200300400"));
        // The token is also kept in the GcmPreference file under PREFS_TOKEN.
        assertEquals(token, app.getSharedPreferences("GcmPreference", 0).getString("PREFS_TOKEN", null));

        // push returns true and queues the push service with the message.
        assertTrue(CloudHome.get().more().push("Kitchen", "Turned on by its timer"));
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starting the service with flags 0 and start id 1 turns the message into a notification.
        Robolectric.buildService(GcmPushService.class, delivered).create().startCommand(0, 1);
        // Takes the first notification posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Turned on by its timer", shadowOf(n).getContentText());
    }
}
