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
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.ota.IncorrectImageException;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.sim.MTOneServer;
import com.dalvinix.homebrite.sim.SimulatedBulb;
import com.dalvinix.homebrite.sim.SimulatedMesh;
import com.dalvinix.homebrite.sim.SimulatedOtaTarget;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.main.SettingsFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import unnamed.BulbFoundEvent;
import unnamed.EventBus;
import unnamed.MeshControllerEvent;
import unnamed.MeshMessageHandler;

/**
 * Settings → Update firmware (FirmwareFragment) against two simulated bulbs (hardware 0x0001,
 * firmware 2.03) and the account server stand-in, which offers firmware 2.04 for that hardware.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirmwareUpdateJobsTest {
	private static final List<Integer> statuses = new CopyOnWriteArrayList<>();
	private static final List<UUID> found = new CopyOnWriteArrayList<>();
	private static SimulatedMesh mesh;
	private static DeviceController dc;
	private static int later;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HbMainActivity> screen;
	private HbMainActivity activity;
	private ListView list;

	@Subscribe
	public void on(MeshControllerEvent event) {
		statuses.add(event.status);
	}

	@Subscribe
	public void on(BulbFoundEvent event) {
		if (!found.contains(event.uuid)) found.add(event.uuid);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Finds the bridge and connects to it, as ScanActivity does. */
	private void connect() throws InterruptedException {
		statuses.clear();
		dc.startDefaultScan(results -> dc.connect(app, new MeshMessageHandler(), BluetoothController.getInstance().getAdapter().getRemoteDevice(results.get(0).address)));
		await(() -> statuses.contains(51));
	}

	/**
	 * A signed-in user on the main screen with two bulbs set up as ScanActivity leaves them (the
	 * mesh is set up once: the jobs run in name order on the same bulbs).
	 */
	@Before
	public void setUp() throws Exception {
		MTOneServer.start(app);
		shadowOf(BluetoothController.getInstance().getAdapter()).setEnabled(true);
		SimulatedOtaTarget.startService(app);
		if (mesh == null) {
			mesh = SimulatedMesh.install(app, 2);
			SimulatedMesh.startServices(app);
			EventBus.getBus().register(this);
			dc = DeviceController.getInstance();
			DeviceController.setConnectToFirst(true);
			connect();
			dc.setNetworkKey("4321");
			dc.setDiscoveryFilterEnabled(true);
			await(() -> found.size() == 2);
			dc.setDiscoveryFilterEnabled(false);
			for (int i = 0; i < 2; i++) {
				int id = 0x8001 + i;
				dc.setDeviceIdAssignmentListener(uuid -> id);
				dc.associateDevice(found.get(i));
				await(() -> mesh.bulbs.stream().anyMatch(b -> b.deviceId == id && b.networkKey != null));
			}
		} else {
			// Each test's clock starts anew, but DeviceController keeps the time it connected in an earlier test.
			ShadowSystemClock.advanceBy(Duration.ofDays(++later));
		}
		boolean[] online = {false};
		MTOneApiController.createAccount("ann" + System.nanoTime() + "@example.com", "pw", "pw", token -> online[0] = token != null);
		await(() -> online[0]);
		screen = Robolectric.buildActivity(HbMainActivity.class).setup();
		activity = screen.get();
		for (int i = 0; i < 2; i++) {
			new LightBulbs(0x8001 + i, found.get(i).toString(), "Bulb " + (i + 1)).replace();
		}
	}

	/** The app leaves the screen, so its fragments stop listening to the bus. */
	@After
	public void tearDown() {
		screen.pause().stop();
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
	public void a_listShowsEachBulbWithItsFirmwareAndTheUpdate() throws Exception {
		openFirmwareList();
		assertEquals("Bulb 1 2.03 update", row(0));
		assertEquals("Bulb 2 2.03 update", row(1));
	}

	@Test
	public void b_updatingTheFirstBulbShowsProgressAndTheBulbReportsTheNewVersion() throws Exception {
		byte[] identity = bulb(0x8001).ota.csBlock.clone();
		openFirmwareList();
		assertEquals(activity.getString(R.string.firmware_update_success), update(0));
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle(); // the transfer's progress is posted from the OTA thread
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).findFirst().get();
		assertEquals(activity.getString(R.string.firmware_transferring_data), shadowOf(progress).getMessage());
		assertArrayEquals("the bulb keeps its address and keys", identity, bulb(0x8001).ota.csBlock);
		// Then the app finds the bridge again (ScanActivity) and asks the bulbs for their info.
		await(() -> !bulb(0x8001).ota.inOta);
		SimulatedMesh.startServices(app); // Android starts the stopped services again
		connect();
		List<LightBulbs> synced = new CopyOnWriteArrayList<>();
		activity.getActivityController().requestBulbInfoSync((bulbs, all) -> synced.addAll(bulbs));
		await(() -> synced.size() == 2);
		assertEquals("2.04 2.03", synced.get(0).getFirmwareVersion() + " " + synced.get(1).getFirmwareVersion());
		// A moment later OK: the app drops the mesh itself and scans 8 s later; no lost connection, no bulb sought in update mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.error_mesh_connection_lost)));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		SimulatedMesh.startServices(app); // the scan screen finds the bridge again
		connect();
	}

	@Test
	public void c_theUpdatedBulbIsNotOfferedTheUpdateAgain() throws Exception {
		openFirmwareList();
		assertEquals("Bulb 1 2.04", row(0));
		Dialog before = ShadowDialog.getLatestDialog();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void d_damagedImageIsRefusedWithItsReasonAndTheBulbKeepsItsFirmware() throws Exception {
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
