package com.dalvinix.homebrite.uil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.GridView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.feitlib.TimerPicker;
import com.dalvinix.homebrite.feitlib.ZoomableWebView;
import com.dalvinix.homebrite.feitlib.TouchWheel;
import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.fragments.base.DeviceWheelPagerFragment;
import com.dalvinix.homebrite.uil.fragments.main.ScheduleListFragment;
import com.dalvinix.homebrite.uil.fragments.main.SettingsFragment;
import com.android.camera.CropImage;

import unnamed.AppManager;
import unnamed.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The mesh-half screens against three simulated bulbs: one test a job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SimulatedMesh mesh;
    private HbMainActivity main;
    private ActivityController<ScanActivity> scanController;

    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /** The app's singletons outlive a Robolectric test: each test (and the test classes after these) starts as a new process would. */
    @Before
    public void setUp() throws Exception {
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        mesh = SimulatedMesh.install(RuntimeEnvironment.getApplication(), 3);
    }

    @After
    public void tearDown() throws Exception {
        mesh.uninstall();
        for (ActivityController<?> c : started) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        newProcess();
    }

    @SuppressWarnings("unchecked")
    public static void newProcess() throws Exception {
        // a new process has an empty bus and no queue threads: a test's services and controllers stay
        // subscribed, so its queue services are stopped and the bus emptied
        Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
        Field target = Class.forName("com.squareup.otto.EventHandler").getDeclaredField("target");
        handlers.setAccessible(true);
        target.setAccessible(true);
        java.util.Map<?, java.util.Set<?>> byType = (java.util.Map<?, java.util.Set<?>>) handlers.get(EventBus.getBus());
        java.util.Set<Object> subscribers = new java.util.HashSet<>();
        for (java.util.Set<?> set : byType.values()) for (Object h : set) subscribers.add(target.get(h));
        for (Object o : subscribers) if (o instanceof CommandQueueService) ((CommandQueueService) o).onDestroy();
        byType.clear();
        set(CommandQueueService.class, "mMeshLock", new java.util.concurrent.Semaphore(2, true));
        ((java.util.Queue<?>) get(CommandQueueService.class, "mCommandQueue")).clear();
        ((java.util.concurrent.atomic.AtomicLong) get(CommandQueueService.class, "mLastPacketTransmitTime")).set(0);
        set(AppManager.class, "instance", null);
        freshDatabase();
        set(DeviceController.class, "instance", null);
        set(DeviceController.class, "bridgeDevice", null);
        set(ScanActivity.class, "mFoundBulbs", new java.util.ArrayList<LightBulbs>());
        // the last sequence number seen from each device id: a new process has seen none,
        Field seen = unnamed.BbCodec.class.getDeclaredField("lastSeenCounters");
        seen.setAccessible(true);
        ((android.util.SparseArray<?>) seen.get(get(unnamed.BbCodec.class, "instance"))).clear();
        // nor the MACs of the packets it saw (new bulbs send the same packets as the last test's)
        Field macs = unnamed.PacketRouter.class.getDeclaredField("seenIds");
        macs.setAccessible(true);
        ((java.util.Set<?>) macs.get(get(unnamed.PacketRouter.class, "instance"))).clear();
    }

    /** As after a restart: the database singletons start afresh. */
    static void freshDatabase() throws Exception {
        set(AppManager.class, "database", null);
        for (String f : new String[]{"instance", "contextRef", "databaseName"}) set(DB.class, f, null);
        set(DB.class, "connectionCount", new java.util.concurrent.atomic.AtomicInteger());
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private HbMainActivity startMain(Intent intent) {
        ActivityController<HbMainActivity> c = Robolectric.buildActivity(HbMainActivity.class, intent);
        started.add(c);
        return main = c.setup().get();
    }

    /** Runs the main looper along with real time (the radio thread) until cond holds. */
    static void until(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The simulated bulb that holds this device id (the app numbers bulbs in the order they answer). */
    private SimulatedBulb bulb(int id) {
        for (SimulatedBulb b : mesh.bulbs) if (b.deviceId == id) return b;
        throw new AssertionError("no bulb " + id);
    }

    private int associated() {
        int n = 0;
        for (SimulatedBulb b : mesh.bulbs) n += b.deviceId != 0 ? 1 : 0;
        return n;
    }

    /** The scan screen the main screen started (or starts while the looper runs) for its result. */
    private ScanActivity nextScan() {
        Intent[] intent = {null};
        until(() -> (intent[0] = startedScan()) != null);
        scanController = Robolectric.buildActivity(ScanActivity.class, intent[0]);
        started.add(scanController);
        scanController.setup();
        idle();
        return scanController.get();
    }

    /** The next scan screen the app started (other started activities, such as permission requests, are skipped). */
    private Intent startedScan() {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(ScanActivity.class.getName())) return r.intent;
        }
        return null;
    }

    static void pin(Activity a, String pin, String confirm) {
        int[] p = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}, c = {R.id.confirm1, R.id.confirm2, R.id.confirm3, R.id.confirm4};
        for (int i = 3; i >= 0; i--) {
            ((EditText) a.findViewById(p[i])).setText(i < pin.length() ? pin.substring(i, i + 1) : "");
            ((EditText) a.findViewById(c[i])).setText(i < confirm.length() ? confirm.substring(i, i + 1) : "");
        }
        shadowOf(a).clickMenuItem(R.id.next);
        idle();
    }

    /** Waits for n associated bulbs, taps Done and hands the scan result to the main screen. */
    private void finishScan(ScanActivity scan, int n) {
        until(() -> associated() == n);
        until(() -> { shadowOf(scan).clickMenuItem(R.id.done); return scan.isFinishing(); });
        scanController.pause().stop().destroy();
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
    }

    /** From the first start to the bulbs pager: PIN (after two mistakes), scan, association, success screen. */
    private ViewPager firstStart() {
        startMain(null);
        ScanActivity scan = nextScan();
        pin(scan, "12", "12");
        assertEquals(scan.getString(R.string.error_network_key), ShadowToast.getTextOfLatestToast());
        pin(scan, "1234", "1243");
        assertEquals(scan.getString(R.string.error_network_key_match), ShadowToast.getTextOfLatestToast());
        pin(scan, "1234", "1234");
        finishScan(scan, 3);
        until(() -> main.findViewById(R.id.gridBulbsDiscovered) != null);
        GridView grid = main.findViewById(R.id.gridBulbsDiscovered);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        until(() -> main.findViewById(R.id.pager) != null);
        return main.findViewById(R.id.pager);
    }

    /** PIN mistakes are told; then three bulbs are associated and saved, one wheel each. */
    @Test
    public void firstStartAssociatesBulbs() {
        ViewPager pager = firstStart();
        assertEquals(3, pager.getAdapter().getCount());
        for (SimulatedBulb b : mesh.bulbs) assertNotNull(LightBulbs.getBulbById(b.deviceId));
    }

    /** The view of class type in the main screen whose tag is the target with this id. */
    private <T extends View> T viewOf(Class<T> type, int targetId) {
        return find(main, type, v -> v.getTag() instanceof LightBulbs && ((TargetBase) v.getTag()).getTargetId() == targetId);
    }

    static <T extends View> T find(Activity a, Class<T> type, Predicate<View> p) {
        return find(a.getWindow().getDecorView(), type, p);
    }

    private static <T extends View> T find(View v, Class<T> type, Predicate<View> tag) {
        if (type.isInstance(v) && v.isShown() && tag.test(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, tag);
            if (t != null) return t;
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Dragging the wheel dims the bulb, the centre switches it off; bulb and database follow. */
    @Test
    public void wheelDimsAndSwitchesBulb() {
        firstStart();
        SimulatedBulb bulb = bulb(0x8001);
        TouchWheel wheel = viewOf(TouchWheel.class, bulb.deviceId);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = cx - 5;
        touch(wheel, MotionEvent.ACTION_DOWN, cx + r, cy);
        touch(wheel, MotionEvent.ACTION_MOVE, cx, cy + r);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy + r);
        until(() -> bulb.isOn() && bulb.brightness() == LightBulbs.getBulbById(bulb.deviceId).getLevelPercent());
        assertEquals(50, bulb.brightness(), 1);
        touch(wheel, MotionEvent.ACTION_DOWN, cx, cy);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy);
        until(() -> !bulb.isOn());
        assertFalse(LightBulbs.getBulbById(bulb.deviceId).isPowerOn());
    }

    /** The list view's power box and level bar switch and dim each bulb and each tag. */
    @Test
    public void listViewSwitchesAndDims() {
        firstStart();
        shadowOf(main).clickMenuItem(R.id.om_list);
        SimulatedBulb b2 = bulb(0x8002), b3 = bulb(0x8003);
        until(() -> viewOf(CheckBox.class, b2.deviceId) != null);
        CheckBox power = viewOf(CheckBox.class, b2.deviceId);
        power.setPressed(true);
        power.performClick();
        until(() -> !b2.isOn());
        viewOf(SeekBar.class, b3.deviceId).setProgress(30);
        until(() -> Math.abs(b3.brightness() - 30) <= 1);
        main.selectMenuItem(1, false);
        until(() -> find(main, CheckBox.class, v -> v.getTag() instanceof Tags) != null);
        power = find(main, CheckBox.class, v -> v.getTag() instanceof Tags);
        power.setPressed(true);
        power.performClick();
        until(() -> mesh.bulbs.stream().allMatch(SimulatedBulb::isOn));
        find(main, SeekBar.class, v -> v.getTag() instanceof Tags).setProgress(20);
        until(() -> mesh.bulbs.stream().allMatch(b -> Math.abs(b.brightness() - 20) <= 1));
    }

    /** Rename from the menu, set the icon from the gallery through the crop screen, delete. */
    @Test
    public void renameIconAndDeleteBulb() throws Exception {
        firstStart();
        SimulatedBulb bulb = bulb(0x8001);
        shadowOf(main).clickMenuItem(R.id.om_rename);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Desk");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "Desk".equals(bulb.name()));
        assertEquals("Desk", LightBulbs.getBulbById(bulb.deviceId).getName());

        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a cancelled crop keeps the icon
        String before = LightBulbs.getBulbById(bulb.deviceId).getIcon();
        viewOf(ImageView.class, bulb.deviceId).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, LightBulbs.getBulbById(bulb.deviceId).getIcon());

        viewOf(ImageView.class, bulb.deviceId).performClick();
        gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        find(crop, Button.class, v -> "Save".equals(((Button) v).getText().toString())).performClick();
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String icon = LightBulbs.getBulbById(bulb.deviceId).getIcon();
        assertTrue(icon, new File(icon).length() > 0);

        shadowOf(main).clickMenuItem(R.id.om_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, LightBulbs.getBulbById(bulb.deviceId));
        until(() -> bulb.deviceId == 0);
    }

    /** Opens the timer picker from the wheel page's timer label; a time sets the timer, 0 closes it. */
    private static void timer(View label, int seconds) {
        label.performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TimerPicker) picker.findViewById(R.id.dlgTimerPicker)).setTime(0, 0, seconds);
        picker.findViewById(seconds > 0 ? R.id.btnOk : R.id.btnCancel).performClick();
        idle();
    }

    /** On-to-off and off-to-on timers from the timer picker, and cancelling one. */
    @Test
    public void timersFromPicker() {
        firstStart();
        SimulatedBulb bulb = bulb(0x8001);
        TouchWheel wheel = viewOf(TouchWheel.class, bulb.deviceId);
        View label = ((View) wheel.getParent().getParent()).findViewById(R.id.schedule_button);
        timer(label, 30);
        until(() -> bulb.timerMode == 1);
        assertEquals(0, bulb.timerLevel & 0x80);
        timer(label, 0);
        until(() -> bulb.timerMode == 0);
        float c = wheel.getWidth() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, c, c);
        touch(wheel, MotionEvent.ACTION_UP, c, c);
        until(() -> !bulb.isOn());
        timer(label, 2);
        until(() -> bulb.timerMode == 2);
        until(bulb::isOn);
    }

    /** A new scan from the menu associates a fourth bulb; the bulbs' info sync then reaches it. */
    @Test
    public void rescanAddsFourthBulb() {
        firstStart();
        mesh.addBulb();
        shadowOf(main).clickMenuItem(R.id.om_discover);
        finishScan(nextScan(), 4);
        until(() -> LightBulbs.getBulbById(0x8004) != null && main.findViewById(R.id.pager) != null);
        assertEquals(0x8004, mesh.bulbs.get(3).deviceId);
        until(() -> LightBulbs.getBulbById(0x8004).isStateKnown());
    }

    /** Done shows on the scanning screen even when a bulb is associated before that screen's menu is built. */
    @Test
    public void doneShownWhenAssociatedBeforeTheMenuIsBuilt() {
        startMain(null);
        ScanActivity scan = nextScan();
        scan.showScanningFragment(scan.getString(R.string.scanning_bulbs));
        scan.getFragmentManager().executePendingTransactions();
        scan.showDone();
        idle();
        assertTrue(shadowOf(scan).getOptionsMenu().findItem(R.id.done).isVisible());
    }

    private android.app.Fragment content() {
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    private static final Class<?>[] PAGES = {DeviceWheelPagerFragment.BulbsPager.class, DeviceWheelPagerFragment.TagsPager.class,
            ScheduleListFragment.class, SettingsFragment.class};

    /** Opens the side menu with Home and picks a row; an open row's page is then shown. */
    private void menuRow(int row) {
        if (!main.isSlidingMenuVisible()) shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(main.isSlidingMenuVisible());
        ListView menu = main.findViewById(android.R.id.list);
        boolean open = menu.getChildAt(row).isEnabled();
        menu.performItemClick(menu.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (open) until(() -> content() != null && content().getClass() == PAGES[row]);
    }

    /** The side menu opens Bulbs, Tags, Schedules and Settings; locked rows refuse. */
    @Test
    public void sideMenuOpensEachPage() {
        firstStart();
        for (int row : new int[]{3, 0, 2, 1}) {
            menuRow(row);
            assertEquals(PAGES[row], content().getClass());
            assertFalse(main.isSlidingMenuVisible());
        }
        main.setIsMenuLocked(true);
        menuRow(0);
        menuRow(2);
        assertEquals(PAGES[1], content().getClass());
        assertTrue(main.isSlidingMenuVisible());
    }

    /** Picks a Settings row; a help or about row gives its web view with the page loaded. */
    private ZoomableWebView settingsRow(int row) {
        ListView rows = main.findViewById(R.id.settingsMenu);
        rows.performItemClick(rows.getChildAt(row), row, row);
        idle();
        ZoomableWebView web = main.findViewById(R.id.webview_zoomwebview);
        if (web != null) shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /** Help and about pages with their values replaced; copy DB; reset forgets the bulbs; Back on the scan screen then closes the app. */
    @Test
    public void settingsPagesCopyAndReset() throws Exception {
        firstStart();
        menuRow(3);
        ZoomableWebView help = settingsRow(4);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(new String(main.getAssets().open("help.html").readAllBytes()).contains("[[PHONE_NUMBER]]"));
        String js = shadowOf(help).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("replaceAllInBody(") && js.contains(main.getString(R.string.app_phone_number)));
        menuRow(0); // FragmentBase.equalsFragment compares TAG by reference: under the JVM,
        menuRow(3); // getSimpleName() is one cached string, so web view and settings would be "equal"
        ZoomableWebView about = settingsRow(5);
        assertTrue(new String(main.getAssets().open("about.html").readAllBytes()).contains("<span id=\"appversion\">1.0.0</span>"));
        assertTrue(shadowOf(about).getLastEvaluatedJavascript().contains(main.getVersionName()));
        menuRow(0);
        menuRow(3);
        settingsRow(6);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, new File(saved.substring(saved.indexOf(": ") + 2)).length() > 0);
        settingsRow(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanActivity scan = nextScan();
        assertFalse(LightBulbs.hasBulbs());
        for (SimulatedBulb b : mesh.bulbs) assertEquals(0, b.deviceId);
        scan.onBackPressed();
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    /** Back on the scan screen closes the app; on the main screen Back opens the menu, then leaves; EXIT closes. */
    @Test
    public void backAndExitCloseTheApp() {
        startMain(null);
        ScanActivity scan = nextScan();
        scan.onBackPressed();
        assertEquals(ScanActivity.SCAN_ACTIVITY_EXIST, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);
        assertTrue(main.isFinishing());

        startMain(null);
        main.onBackPressed();
        idle();
        assertTrue(main.isSlidingMenuVisible() && !main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        assertNotNull(startedScan());
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), HbMainActivity.class).putExtra("EXIT", true);
        assertTrue(startMain(exit).isFinishing());
        idle();
        assertNull(startedScan());
    }
}
