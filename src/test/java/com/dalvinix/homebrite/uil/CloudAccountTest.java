package com.dalvinix.homebrite.uil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.sim.MTOneServer;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.activities.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import unnamed.AppManager;
import unnamed.ScanController;

/** The cloud account jobs through the screens, against the MTOne server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the restore test last: its scan's timer thread outlives it
public class CloudAccountTest {
    Application app;
    MTOneServer server;
    HbMainActivity main;
    SimulatedMesh mesh;
    String email = "ann" + System.nanoTime() + "@example.com";

    final ArrayList<ActivityController<?>> started = new ArrayList<>();

    /** The app's singletons outlive a Robolectric test: each test starts as a new process would. */
    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScreensTest.newProcess();
        app.onCreate();
        server = MTOneServer.start(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        if (mesh != null) mesh.uninstall();
    }

    <T extends android.app.Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        return c.setup().get();
    }

    /** The main screen on its settings page (the scan it starts is left aside). */
    void openSettings() {
        main = build(HbMainActivity.class, null);
        main.selectMenuItem(3, false);
        idle();
    }

    /** Register (an empty email is caught by the form), log out, a wrong password is refused, log in. */
    @Test
    public void registerLogOutAndLogInAgain() {
        openSettings();
        settingsRow(7);
        click(R.id.login_register_button);
        type(R.id.register_email, "", R.id.register_password, "pw1", R.id.register_password_confirm, "pw1");
        click(R.id.register_button);
        assertEquals(main.getString(R.string.register_invalid_msg), dialogMessage());
        type(R.id.register_email, email);
        click(R.id.register_button);
        until(MTOneApiController::isOnline);

        settingsRow(7);
        click(R.id.myaccount_logout_button);
        ok();
        assertFalse(MTOneApiController.isOnline());

        settingsRow(7);
        type(R.id.login_email, email, R.id.login_password, "pw2");
        click(R.id.login_button);
        until(() -> main.getString(R.string.login_failed).equals(dialogMessage()));
        assertFalse(MTOneApiController.isOnline());
        type(R.id.login_password, "pw1");
        click(R.id.login_button);
        until(MTOneApiController::isOnline);
    }

    /** Reset the password (mailed by the server), log in with it, change email and password, log in with them. */
    @Test
    public void resetPasswordThenUpdateEmailAndPassword() {
        openSettings();
        MTOneApiController.createAccount(email, "pw1", "pw1", t -> { });
        until(MTOneApiController::isOnline);
        MTOneApiController.logout();
        settingsRow(7);
        click(R.id.forgotpwd_link);
        type(R.id.forgotpwd_email, email);
        click(R.id.forgotpwd_send_button);
        until(() -> main.getString(R.string.forgotpwd_success).equals(dialogMessage()));
        ok();
        logIn(email, server.mail.get(email).replaceAll(".*: ", ""));

        String newEmail = "new" + email;
        settingsRow(7);
        type(R.id.myaccount_email, newEmail, R.id.myaccount_email_confirm, newEmail,
                R.id.myaccount_password, "pw3", R.id.myaccount_password_confirm, "pw3");
        shadowOf(main).clickMenuItem(R.id.menuitem_save);
        until(() -> main.getString(R.string.myaccount_success).equals(dialogMessage()));
        ok();
        settingsRow(7);
        click(R.id.myaccount_logout_button);
        ok();
        settingsRow(7);
        logIn(newEmail, "pw3");
    }

    /**
     * Jobs 3 and 4 as a new user: three bulbs, tags Kitchen (bulbs 1, 2) and Office (bulb 3); restore with nothing
     * stored is expired; save; reset all bulbs (which logs out); on the PIN screen "I have a PIN", log in, restore:
     * the same bulbs and tags; after the restart the bulbs are associated again and the tags keep their members.
     */
    @Test
    public void saveClearAndRestoreTheConfiguration() throws Exception {
        firstStart(3);
        Tags kitchen = new Tags("Kitchen"), office = new Tags("Office");
        kitchen.saveTag();
        office.saveTag();
        for (LightBulbs b : bulbs()) b.replaceTags(new ArrayList<TargetBase>(Arrays.asList(b.getTargetId() < 0x8003 ? kitchen : office)));
        String before = configuration(kitchen), members = members();

        main.selectMenuItem(3, false);
        idle();
        settingsRow(7);
        click(R.id.login_register_button);
        type(R.id.register_email, email, R.id.register_password, "pw1", R.id.register_password_confirm, "pw1");
        click(R.id.register_button);
        until(MTOneApiController::isOnline);
        settingsRow(1);
        ok();
        until(() -> ShadowToast.showedToast(main.getString(R.string.download_expired)));
        settingsRow(0);
        ok();
        until(() -> ShadowToast.showedToast(main.getString(R.string.share_success)));
        idle();
        assertFalse(ShadowToast.showedToast(main.getString(R.string.error_mesh_connection_lost)));

        settingsRow(3);
        ok();
        ScanActivity pin = nextScan();
        assertEquals("[]", bulbs().toString());
        assertFalse(MTOneApiController.isOnline());
        until(() -> pin.findViewById(R.id.textHavePin) != null);
        pin.findViewById(R.id.textHavePin).performClick();
        close(pin);
        logIn(email, "pw1");
        until(() -> main.getString(R.string.restore_config).equals(dialogMessage()));
        ok();
        until(() -> ShadowToast.showedToast(main.getString(R.string.download_success)));
        ScreensTest.freshDatabase(); // the app restarts its process now (not all of newProcess: the closed scan screens' retries still call the DeviceController)
        until(() -> AppManager.getDatabase().isOpened());
        assertEquals(before, configuration(kitchen));
        Field scanner = ScanActivity.class.getDeclaredField("mScanController");
        scanner.setAccessible(true);
        for (ActivityController<?> c : started) { // the process ends: its screens go, and its scan controllers' retries with them
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
            if (c.get() instanceof ScanActivity) ((ScanController) scanner.get(c.get())).stop();
        }
        idle();
        SimulatedMesh.startServices(app); // the new process's services
        main = build(HbMainActivity.class, null); // the alarm starts the app again: it finds the reset bulbs and associates them again
        ScanActivity scan = nextScan();
        until(() -> mesh.bulbs.stream().allMatch(b -> b.deviceId != 0));
        until(() -> { shadowOf(scan).clickMenuItem(R.id.done); return scan.isFinishing(); });
        close(scan);
        assertEquals(members, members());
    }

    /** The firmware list is fetched, its image downloaded, and each bulb it fits is marked. */
    @Test
    public void fetchAndShowTheFirmwareList() {
        firstStart(2);
        for (LightBulbs b : bulbs()) { // as the first start's info sync records them (simulated bulbs: hardware 1, firmware 2.03)
            b.setHardware(1);
            b.setFirmware(0x0203);
            b.update();
        }
        MTOneApiController.createAccount(email, "pw1", "pw1", t -> { });
        until(MTOneApiController::isOnline);
        main.selectMenuItem(3, false);
        idle();
        settingsRow(2);
        until(() -> ShadowToast.showedToast(main.getString(R.string.firmware_updates_downloaded)));
        ListView list = main.findViewById(R.id.firmware_list);
        until(() -> list.getAdapter().getCount() == 2 && updateShown(list, 0) && updateShown(list, 1));
    }

    static boolean updateShown(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.firmware_update_icon).getVisibility() == View.VISIBLE;
    }

    /** From the first start: PIN, scan, the bulbs associated, the success screen. */
    void firstStart(int n) {
        mesh = SimulatedMesh.install(app, n);
        main = build(HbMainActivity.class, null);
        ScanActivity scan = nextScan();
        int[] fields = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.confirm1, R.id.confirm2, R.id.confirm3, R.id.confirm4};
        for (int id : fields) ((EditText) scan.findViewById(id)).setText("1");
        shadowOf(scan).clickMenuItem(R.id.next);
        until(() -> mesh.bulbs.stream().allMatch(b -> b.deviceId != 0));
        until(() -> { shadowOf(scan).clickMenuItem(R.id.done); return scan.isFinishing(); });
        close(scan);
        until(() -> main.findViewById(R.id.gridBulbsDiscovered) != null);
        GridView grid = main.findViewById(R.id.gridBulbsDiscovered);
        grid.performItemClick(null, 0, 0);
        until(() -> main.findViewById(R.id.pager) != null);
    }

    /** The bulbs, the tags, and each bulb's place in the tag. */
    String configuration(Tags tag) {
        StringBuilder s = new StringBuilder(bulbs() + " " + Tags.getAllAssignedTags());
        for (LightBulbs b : bulbs()) s.append(' ').append(Tags.getBulbTagIndex(tag.getTargetId(), b.getTargetId()));
        return s.toString();
    }

    /** Each tag with the bulbs it holds. */
    String members() {
        StringBuilder s = new StringBuilder();
        for (Tags tag : Tags.getAllAssignedTags()) {
            AtomicReference<ArrayList<LightBulbs>> r = new AtomicReference<>();
            tag.getBulbs(r::set);
            until(() -> r.get() != null);
            s.append(tag.getName());
            for (LightBulbs b : r.get()) s.append(' ').append(b.getTargetId());
            s.append("; ");
        }
        return s.toString();
    }

    ArrayList<LightBulbs> bulbs() {
        AtomicReference<ArrayList<LightBulbs>> r = new AtomicReference<>();
        LightBulbs.fetchAllBulbs(r::set);
        until(() -> r.get() != null);
        return r.get();
    }

    /** The finished scan screen hands its result to the main screen and is destroyed, as Android does. */
    void close(ScanActivity scan) {
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        for (ActivityController<?> c : started) if (c.get() == scan) c.pause().stop().destroy();
        idle();
    }

    /** The next scan screen started for a result (other started screens are passed over). */
    ScanActivity nextScan() {
        Intent[] next = new Intent[1];
        until(() -> {
            ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
            next[0] = i == null ? null : i.intent;
            return next[0] != null && ScanActivity.class.getName().equals(next[0].getComponent() == null ? null : next[0].getComponent().getClassName());
        });
        Intent intent = next[0];
        ScanActivity scan = build(ScanActivity.class, intent);
        idle();
        return scan;
    }

    void logIn(String email, String password) {
        type(R.id.login_email, email, R.id.login_password, password);
        click(R.id.login_button);
        until(MTOneApiController::isOnline);
    }

    void settingsRow(int row) {
        until(() -> main.findViewById(R.id.settingsMenu) != null);
        ListView list = main.findViewById(R.id.settingsMenu);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    void type(Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) main.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return null;
        TextView msg = d.findViewById(android.R.id.message);
        return String.valueOf(msg.getText());
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper along with real time (the server's answers) until cond holds. */
    static void until(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 30000; !cond.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
