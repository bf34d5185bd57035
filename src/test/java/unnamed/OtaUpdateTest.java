package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.ota.IOtaMessageListener;
import com.dalvinix.homebrite.bll.ota.State;
import com.dalvinix.homebrite.sim.SimulatedOtaTarget;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Updating a simulated bulb's firmware through OtaUpdateManager, BtSmartService and the handlers.
 * FirmwareFragment is not in the build yet, so Fragment below makes OtaUpdateManager's calls the
 * way FirmwareFragment's OTA callbacks do.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
	private static final String MAC = "00:00:00:00:00:01";
	private final Application app = RuntimeEnvironment.getApplication();
	private final MeshBulb bulb = new MeshBulb(new UUID(0x486f6d6542726974L, 1), frame -> { });
	private volatile boolean rejoined;
	private SimulatedOtaTarget target;
	private Fragment fragment;

	@Before
	public void setUp() throws Exception {
		SimulatedOtaTarget.startService(app);
		shadowOf(adapter()).setEnabled(true);
		target = new SimulatedOtaTarget(app, bulb, MAC, () -> rejoined = true);
		fragment = new Fragment(Files.readAllBytes(Paths.get("stubs/mtone/firmware/feit_0001_0204.img")));
		OtaUpdateManager.init(app);
		UserKeyConfig config = new UserKeyConfig();
		config.load(app.getResources().openRawResource(R.raw.userkey));
		OtaUpdateManager.getInstance().setOtauEnabled(config.getOtauMode() == 2 || config.getOtauMode() == 4);
		target.start();
		adapter().startLeScan(fragment);
	}

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void updateShowsProgressAndTheBulbRejoinsWithTheNewVersion() throws Exception {
		byte[] identity = target.csBlock.clone();
		await(() -> fragment.end != null && rejoined);
		assertEquals(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE, fragment.end);
		assertEquals(100, (int) fragment.progress.get(fragment.progress.size() - 1));
		assertTrue(fragment.progress.size() > 20);
		assertEquals(0x0204, bulb.firmware);
		assertArrayEquals(identity, target.csBlock);
	}

	@Test
	public void damagedImageIsRefusedWithItsReasonAndTheBulbKeepsItsFirmware() throws Exception {
		fragment.image[100] ^= 1;
		await(() -> fragment.end != null && rejoined);
		assertEquals(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER, fragment.end);
		assertEquals("The firmware image is damaged (checksum mismatch)", ShadowToast.getTextOfLatestToast());
		assertEquals(0x0203, bulb.firmware);
	}

	/** FirmwareFragment's part: scan for the bulb in OTA mode, walk its CS block, send the image. */
	private class Fragment implements IOtaMessageListener, BluetoothAdapter.LeScanCallback {
		final byte[] image;
		final List<Integer> progress = new ArrayList<>();
		State.OtaState end;
		int crystalTrim = -1;
		String userKey, identityRoot, encryptionRoot;

		Fragment(byte[] image) {
			this.image = image;
		}

		private OtaUpdateManager ota() {
			return OtaUpdateManager.getInstance();
		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (SimulatedOtaTarget.NAME.equals(device.getName()) && MAC.equals(device.getAddress())) {
				adapter().stopLeScan(this);
				ota().connect(device, this);
				ota().discoverServices();
			}
		}

		private String hex(byte[] data) {
			StringBuilder s = new StringBuilder();
			for (byte b : data) s.append(String.format("%02x", b));
			return s.toString();
		}

		private void merge(int id, byte[] data) {
			for (FirmwareSection entry : ota().getCsKeys()) {
				if (entry.id == id) {
					FirmwareSection item = new FirmwareSection(entry.name, entry.id, entry.offset, entry.length);
					System.arraycopy(data, 0, item.data, 0, data.length);
					ota().addPendingCsKey(item);
				}
			}
		}

		@Override
		public void onCsBlockData(byte[] data) {
			State.ReadCsBlockState s = State.getReadCsBlockState();
			if (s == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
				try {
					ota().setCsKeys((ArrayList<FirmwareSection>) new CsKeyParser().parse(app.getResources().openRawResource(R.raw.cskey_db), 0));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			} else if (s == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS) {
				merge(s.valueOf(), new byte[]{1, 0, 0, 0, 0, 0});
			} else {
				merge(s.valueOf(), data);
			}
			if (s == State.ReadCsBlockState.READ_CS_BLOCK_XLST) crystalTrim = (data[1] << 8) | data[0];
			if (s == State.ReadCsBlockState.READ_CS_USER_KEY) userKey = hex(data);
			if (s == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT) identityRoot = hex(data);
			if (s == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT) encryptionRoot = hex(data);
			ota().advanceReadCsBlockState();
			ota().readCsBlock();
		}

		@Override
		public void onOtauEnabled(boolean val) {
			ota().resetApplication();
		}

		@Override
		public void onOtaTransferControlStatus(short status) {
			if (status == 1 && ota().isBootloaderPresent()) {
				ota().enableTransferControlNotification();
				ota().requestOtaVersion();
				ota().requestBootloaderVersion();
				onOtauStarted();
			}
		}

		@Override
		public void onOtauStarted() {
			ota().writeCurrentApplication(1);
			ota().startTransferControl();
		}

		@Override
		public void onOtaStateUpdate(State.OtaState state) {
			if (state == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL && crystalTrim != -1) {
				ota().clearRequests();
				if (ota().loadImage(image, MAC, crystalTrim, identityRoot, encryptionRoot, userKey)) {
					ota().sendNextChunk();
				}
			} else if (state == State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE || state == State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER) {
				end = state;
				ota().release(app);
			}
		}

		@Override
		public void onOtaProgressUpdate(int percent, int current, int total) {
			progress.add(percent);
		}

		@Override public void onBtAddressUpdate(String btAddress) { }
		@Override public void onCrystalTrimUpdate(int trim) { }
		@Override public void onApplicationVersionUpdate(String version) { }
		@Override public void onSoftwareVersionUpdate(String version) { }
		@Override public void onCsrOtaVersionUpdate(String version) { }
		@Override public void onBootloaderVersionUpdate(String version) { }
		@Override public void onEncryptionRootUpdate(String keyStr) { }
		@Override public void onIdentityRootUpdate(String keyStr) { }
		@Override public void onOtaMessageUpdate(int status) { }
		@Override public void onConnectionStateUpdate(int state) { }
		@Override public void onBondStateUpdate(int state) { }
	}
}
