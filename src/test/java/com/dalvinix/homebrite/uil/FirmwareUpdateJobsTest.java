package com.dalvinix.homebrite.uil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.BluetoothController;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.ota.IncorrectImageException;
import com.dalvinix.homebrite.sim.MTOneServer;
import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.dalvinix.homebrite.sim.SimulatedOtaTarget;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.fragments.main.SettingsFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings → Update firmware (FirmwareFragment) against two simulated bulbs (hardware 0x0001,
 * firmware 2.03) and the account server stand-in, which offers firmware 2.04 for that hardware.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobsTest {
	private SimulatedMesh mesh;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HbMainActivity> screen;
	private HbMainActivity activity;
	private ListView list;

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The scan screen the main screen opened: it runs until it hands its result back to the main screen. */
	private void scanScreen(String pin) throws InterruptedException {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<ScanActivity> scanScreen = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
		ScanActivity scan = scanScreen.get();
		if (pin != null) {
			ScreensTest.pin(scan, pin, pin);
			await(() -> mesh.bulbs.stream().allMatch(b -> b.networkKey != null));
			await(() -> { shadowOf(scan).clickMenuItem(R.id.done); return scan.isFinishing(); });
		}
		await(scan::isFinishing);
		scanScreen.pause().stop().destroy();
		shadowOf(activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), null);
		await(() -> activity.findViewById(R.id.pager) != null || activity.findViewById(R.id.gridBulbsDiscovered) != null);
	}

	/**
	 * As a new user: signed in, PIN, two bulbs associated on the scan screen and Done, then a minute
	 * on the main screen. Each job starts as a new process would.
	 */
	@Before
	public void setUp() throws Exception {
		ScreensTest.newProcess();
		app.onCreate();
		MTOneServer.start(app);
		shadowOf(BluetoothController.getInstance().getAdapter()).setEnabled(true);
		mesh = SimulatedMesh.install(app, 2);
		boolean[] online = {false};
		MTOneApiController.createAccount("ann" + System.nanoTime() + "@example.com", "pw", "pw", token -> online[0] = token != null);
		await(() -> online[0]);
		screen = Robolectric.buildActivity(HbMainActivity.class).setup();
		activity = screen.get();
		scanScreen("4321");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	/** The app leaves the screen, so its fragments stop listening to the bus. */
	@After
	public void tearDown() throws Exception {
		screen.pause().stop();
		mesh.uninstall();
		ScreensTest.newProcess();
	}

	/** Settings → Update firmware; waits until the list is synced with the bulbs and the images are in. */
	private void openFirmwareList() throws Exception {
		activity.getActivityController().showFragment(new SettingsFragment());
		await(() -> activity.findViewById(R.id.settingsMenu) != null);
		ListView settings = activity.findViewById(R.id.settingsMenu);
		settings.performItemClick(settings.getChildAt(2), 2, 2);
		await(() -> (list = activity.findViewById(R.id.firmware_list)) != null && list.getChildCount() == 2
				&& list.getAdapter().isEnabled(1) && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	private SimulatedBulb bulb(int id) {
		return mesh.bulbs.stream().filter(b -> b.deviceId == id).findFirst().get();
	}

	/** Name, firmware and whether the update icon shows. */
	private String row(int position) {
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.firmware_bulb_name)).getText() + " " + ((TextView) row.findViewById(R.id.firmware_version)).getText()
				+ (row.findViewById(R.id.firmware_update_icon).getVisibility() == View.VISIBLE ? " update" : "");
	}

	/** Taps the bulb's row and confirms; returns the message that ends the update. */
	private String update(int position) throws Exception {
		list.performItemClick(list.getChildAt(position), position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		await(() -> ShadowDialog.getLatestDialog() != confirm && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void listShowsEachBulbWithItsFirmwareAndTheUpdate() throws Exception {
		openFirmwareList();
		assertEquals("Light Bulb    1 2.03 update", row(0));
		assertEquals("Light Bulb    2 2.03 update", row(1));
	}

	@Test
	public void updatingTheFirstBulbShowsProgressAndTheBulbReportsTheNewVersion() throws Exception {
		byte[] identity = bulb(0x8001).ota.csBlock.clone();
		openFirmwareList();
		assertEquals(activity.getString(R.string.firmware_update_success), update(0));
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle(); // the transfer's progress is posted from the OTA thread
		assertTrue("the transfer's progress was shown", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& activity.getString(R.string.firmware_transferring_data).equals(shadowOf((ProgressDialog) d).getMessage().toString())));
		assertArrayEquals("the bulb keeps its address and keys", identity, bulb(0x8001).ota.csBlock);
		await(() -> !bulb(0x8001).ota.inOta);
		// A moment later OK: the app drops the mesh itself and opens the scan screen 8 s later; no lost connection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SimulatedMesh.startServices(app); // Android starts the released services again when they are bound
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.error_mesh_connection_lost)));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// The scan screen connects by itself and the main screen returns; the bulb is not offered the update again.
		scanScreen(null);
		openFirmwareList();
		assertEquals("Light Bulb    1 2.04", row(0));
		Dialog before = ShadowDialog.getLatestDialog();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void trimWithTopBitsSetStillUpdates() throws Exception {
		bulb(0x8001).ota.csBlock[8] = (byte) 0xFF;
		bulb(0x8001).ota.csBlock[9] = (byte) 0xFF;
		byte[] identity = bulb(0x8001).ota.csBlock.clone();
		openFirmwareList();
		assertEquals(activity.getString(R.string.firmware_update_success), update(0));
		assertArrayEquals(identity, bulb(0x8001).ota.csBlock);
	}

	@Test
	public void damagedImageIsRefusedWithItsReasonAndTheBulbKeepsItsFirmware() throws Exception {
		openFirmwareList();
		File image = new File(app.getFilesDir(), "mtone/firmware/feit_0001_0204.img");
		byte[] bytes = Files.readAllBytes(image.toPath());
		bytes[100] ^= 1;
		Files.write(image.toPath(), bytes);
		assertEquals(activity.getString(R.string.firmware_update_failure), update(1));
		assertEquals(new IncorrectImageException("The firmware image is damaged (checksum mismatch)").getMessage(), ShadowToast.getTextOfLatestToast());
		await(() -> !bulb(0x8002).ota.inOta);
		assertEquals(0x0203, bulb(0x8002).firmware);
	}
}
