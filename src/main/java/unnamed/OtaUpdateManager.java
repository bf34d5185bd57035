package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calterex.btsmart.BtSmartService;
import com.calterex.btsmart.BtSmartService.BtSmartUuid;
import com.dalvinix.homebrite.bll.ota.IOtaMessageListener;
import com.dalvinix.homebrite.bll.ota.IncorrectImageException;
import com.dalvinix.homebrite.bll.ota.State;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Over-the-air update of one bulb through BtSmartService: the requests of each step, tagged with
 * the request ids OtaMessageHandlerHolder and ConnectionHandler act on, the CS block walk, the
 * image checks and CS key merge, and the chunked transfer driven by write confirmations.
 *
 * Image layout (little-endian): "HBFW", firmware version (2 bytes), hardware version (2), offset
 * and length in bytes of the CS key block (2 + 2), the application, then the CRC-32 of all bytes
 * before it (4). The CS key block has the layout of the bulb's CS block; cskey_db gives each key's
 * offset and length in 16-bit words.
 */
public class OtaUpdateManager {
	private static final String TAG = "OtaUpdateManager";
	private static final UUID APP = BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid();
	private static final UUID BOOT = BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid();
	private static final int CHUNK = 20;
	/** Transfer control values written: the transfer starts, is complete, is aborted. */
	private static final byte TRANSFER_START = 2, TRANSFER_COMPLETE = 4, TRANSFER_ABORT = 6;

	/** Key the bootloader's challenge is encrypted with (AES-128). */
	public static byte[] aesKey = {0x48, 0x6f, 0x6d, 0x65, 0x42, 0x72, 0x69, 0x74, 0x65, 0x20, 0x4f, 0x54, 0x41, 0x55, 0x20, 0x31};
	/** A user key configuration put on the storage replaces the shipped R.raw.userkey. */
	public static String userKeyPath = Environment.getExternalStorageDirectory() + "/userkey.properties";

	private static OtaUpdateManager instance;

	private final Context context;
	private final ConnectionHandler connectionHandler = new ConnectionHandler("OtaConnection");
	private final OtaMessageHandlerHolder messages = new OtaMessageHandlerHolder("OtaMessages");
	private BtSmartService service;
	private BluetoothDevice device;
	private IOtaMessageListener listener;
	private boolean connectPending, discoverPending;
	private boolean done, csBlockSupported, otauSupported, bootloaderPresent, readKeySupported, otauEnabled, complete;
	private ArrayList<FirmwareSection> csKeys;
	private final ArrayList<FirmwareSection> pendingCsKeys = new ArrayList<>();
	private byte[] image;
	private int offset, chunkLength;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((BtSmartService.LocalBinder) binder).getService();
			if (connectPending) {
				connectPending = false;
				service.connectAsClient(device, connectionHandler);
			}
			if (discoverPending) {
				discoverPending = false;
				service.discoverServices(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static OtaUpdateManager getInstance() {
		return instance;
	}

	public static void init(Context ctx) {
		instance = new OtaUpdateManager(ctx.getApplicationContext());
	}

	private OtaUpdateManager(Context context) {
		this.context = context;
		State.setConnectionState(State.ConnectionState.STATE_INIT);
		State.setOtaState(State.OtaState.STATE_OTA_IDLE);
		State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
		context.bindService(new Intent(context, BtSmartService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public IOtaMessageListener getListener() {
		return listener;
	}

	public void connect(BluetoothDevice device, IOtaMessageListener listener) {
		if (this.device != null && !this.device.equals(device)) {
			pendingCsKeys.clear();
		}
		this.device = device;
		this.listener = listener;
		complete = false;
		State.setConnectionState(State.ConnectionState.STATE_CONNECTING);
		if (service != null) {
			service.connectAsClient(device, connectionHandler);
		} else {
			connectPending = true;
		}
	}

	public void discoverServices() {
		if (service != null) {
			service.discoverServices(false);
		} else {
			discoverPending = true;
		}
	}

	public void disconnect() {
		if (service != null) {
			service.disconnect();
		}
		State.setConnectionState(State.ConnectionState.STATE_IDLE);
	}

	/** Connects again to the same device, e.g. after it restarted in another mode. */
	public void reconnect() {
		connect(device, listener);
		discoverServices();
	}

	/** Connects again; with refresh the services are discovered twice, the second time as REFRESH_ATTRIBUTE_DONE. */
	public void connectAndRefresh(boolean refresh) {
		if (service != null && device != null) {
			service.connectAsClient(device, connectionHandler);
			service.discoverServices(refresh);
		}
	}

	public void release(Context ctx) {
		disconnect();
		connectionHandler.removeCallbacksAndMessages(null);
		messages.getHandler().removeCallbacksAndMessages(null);
		try {
			ctx.getApplicationContext().unbindService(connection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "not bound: " + e);
		}
		State.setOtaState(State.OtaState.STATE_OTA_IDLE);
		State.setReadCsBlockState(null);
		if (instance == this) {
			instance = null;
		}
	}

	// region flags

	public boolean isBonding() {
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDING;
	}

	public boolean isBonded() {
		return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isCsBlockSupported() {
		return csBlockSupported;
	}

	public void setCsBlockSupported(boolean supported) {
		csBlockSupported = supported;
	}

	public boolean isOtauSupported() {
		return otauSupported;
	}

	public void setOtauSupported(boolean supported) {
		otauSupported = supported;
	}

	public boolean isBootloaderPresent() {
		return bootloaderPresent;
	}

	public void setBootloaderPresent(boolean present) {
		bootloaderPresent = present;
	}

	public void setReadKeySupported(boolean supported) {
		readKeySupported = supported;
	}

	public boolean isOtauEnabled() {
		return otauEnabled;
	}

	public void setOtauEnabled(boolean enabled) {
		otauEnabled = enabled;
	}

	// endregion

	// region requests

	private void read(int id, UUID svc, BtSmartUuid characteristic) {
		if (service != null) {
			service.requestCharacteristicValue(id, svc, characteristic.getUuid(), messages.getHandler());
		}
	}

	private void write(int id, UUID svc, BtSmartUuid characteristic, byte... value) {
		if (service != null) {
			service.writeCharacteristicValue(id, value, svc, characteristic.getUuid(), messages.getHandler());
		}
	}

	private void subscribe(int id, UUID svc, BtSmartUuid characteristic) {
		if (service != null) {
			service.requestCharacteristicNotification(id, svc, characteristic.getUuid(), messages.getHandler());
		}
	}

	public void requestSoftwareRevision() {
		read(13, BtSmartUuid.DEVICE_INFO_SERVICE.getUuid(), BtSmartUuid.SOFTWARE_REVISION);
	}

	public void requestCurrentApplication() {
		read(29, APP, BtSmartUuid.OTAU_APPLICATION_VERSION);
	}

	public void indicateServiceChanged() {
		subscribe(0, BtSmartUuid.GATT_SERVICE.getUuid(), BtSmartUuid.SERVICE_CHANGED);
	}

	/** Notifications of the data transfer characteristic of the given service (key values in application mode). */
	public void enableNotifications(UUID serviceUuid) {
		subscribe(1, serviceUuid, BtSmartUuid.OTAU_DATA_TRANSFER);
	}

	public void writeReadCsKey(int requestId, int key) {
		write(requestId, APP, BtSmartUuid.OTAU_APPLICATION_READCSKEY, (byte) key);
	}

	public void writeReadCsKeyBootloader(int requestId, int key) {
		write(requestId, BOOT, BtSmartUuid.OTAU_APPLICATION_READCSKEY, (byte) key);
	}

	/** Current application 0: the bulb restarts in its bootloader. */
	public void resetApplication() {
		write(7, APP, BtSmartUuid.OTAU_CURRENT_APP, (byte) 0);
	}

	/**
	 * Asks for the CS block entry of the current read state (word offset and length, each 2
	 * bytes), then reads it. The build id is word 0; the other entries come from the CS keys.
	 */
	public void readCsBlock() {
		State.ReadCsBlockState s = State.getReadCsBlockState();
		int off = 0, len = 1;
		if (s == null) {
			return;
		}
		if (s != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
			FirmwareSection key = csKey(s.valueOf());
			if (key == null) {
				Log.w(TAG, "no CS key " + s.valueOf());
				return;
			}
			off = key.offset;
			len = key.length;
		}
		write(20, APP, BtSmartUuid.OTAU_APPLICATION_READCSBLOCK, (byte) off, (byte) (off >> 8), (byte) len, (byte) (len >> 8));
		read(20, APP, BtSmartUuid.OTAU_APPLICATION_READCSBLOCK);
	}

	/** The next entry of the CS block; after the last one the listener hears that OTAU can start. */
	public void advanceReadCsBlockState() {
		State.ReadCsBlockState s = State.getReadCsBlockState();
		if (s != null) {
			State.setReadCsBlockState(s.getNext());
			if (s.getNext() == null && listener != null) {
				listener.onOtauEnabled(otauEnabled);
			}
		}
	}

	public void requestDataTransferBoot() {
		subscribe(9, BOOT, BtSmartUuid.OTAU_DATA_TRANSFER);
	}

	public void requestDataTransfer() {
		read(9, BOOT, BtSmartUuid.OTAU_DATA_TRANSFER);
	}

	public void enableTransferControlNotification() {
		subscribe(25, BOOT, BtSmartUuid.OTAU_TRANSFER_CONTROL);
	}

	public void requestOtaVersion() {
		read(28, BOOT, BtSmartUuid.OTAU_CSR_OTA_VERSION);
	}

	public void requestBootloaderVersion() {
		read(11, BOOT, BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION);
	}

	public void requestTransferControl() {
		read(25, BOOT, BtSmartUuid.OTAU_TRANSFER_CONTROL);
	}

	public void startTransferControl() {
		write(14, BOOT, BtSmartUuid.OTAU_TRANSFER_CONTROL, TRANSFER_START);
	}

	public void writeCurrentApplication(int app) {
		write(12, BOOT, BtSmartUuid.OTAU_CURRENT_APP, (byte) app);
	}

	public void clearRequests() {
		if (service != null) {
			service.clearRequests();
		}
	}

	// endregion

	// region challenge

	public byte[] encryptAes(byte[] challenge) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			return cipher.doFinal(Arrays.copyOf(challenge, aesKey.length));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "challenge: " + e);
			return null;
		}
	}

	public void writeDataTransfer(byte[] value) {
		write(10, BOOT, BtSmartUuid.OTAU_DATA_TRANSFER, value);
	}

	// endregion

	// region CS keys

	public void setCsKeys(ArrayList<FirmwareSection> keys) {
		csKeys = keys;
	}

	public ArrayList<FirmwareSection> getCsKeys() {
		return csKeys;
	}

	public void addPendingCsKey(FirmwareSection key) {
		pendingCsKeys.add(key);
	}

	private FirmwareSection csKey(int id) {
		if (csKeys != null) {
			for (FirmwareSection key : csKeys) {
				if (key.id == id) {
					return key;
				}
			}
		}
		return null;
	}

	// endregion

	// region image and transfer

	/**
	 * Checks the image, writes this bulb's CS keys into its CS key block (a key read from the bulb
	 * wins over the value given here) and makes it the image to send. A refused image is shown
	 * with the reason and the transfer is aborted, so the bulb keeps its firmware.
	 */
	public boolean loadImage(byte[] img, String btAddr, int xtal, String idRoot, String encRoot, String userKey) {
		try {
			byte[] merged = img.clone();
			int csOffset = checkImage(merged);
			int csLength = (int) readLe(merged, 10, 2);
			if (csKeys != null) {
				for (FirmwareSection key : csKeys) {
					byte[] value = pendingValue(key.id);
					if (value == null) {
						try {
							value = key.id == 1 ? reverse(hex(btAddr == null ? null : btAddr.replace(":", "")))
									: key.id == 2 ? new byte[]{(byte) xtal, (byte) (xtal >> 8)}
									: hex(key.id == 4 ? userKey : key.id == 17 ? idRoot : key.id == 18 ? encRoot : null);
						} catch (NumberFormatException e) {
							throw new IncorrectImageException("CS key " + key.name + " is not a hexadecimal value");
						}
					}
					if (key.offset * 2 + key.length * 2 > csLength) {
						throw new IncorrectImageException("CS key " + key.name + " lies outside the image's CS key block");
					}
					if (value != null) {
						System.arraycopy(value, 0, merged, csOffset + key.offset * 2, Math.min(value.length, key.length * 2));
					}
				}
			}
			CRC32 crc = new CRC32();
			crc.update(merged, 0, merged.length - 4);
			writeLe(merged, merged.length - 4, crc.getValue());
			image = merged;
			offset = 0;
			chunkLength = 0;
			complete = false;
			return true;
		} catch (final IncorrectImageException e) {
			Log.e(TAG, "image refused: " + e.getMessage());
			Handler main = new Handler(Looper.getMainLooper());
			main.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
			// The abort comes after the caller has taken the refusal (FirmwareFragment releases its wake lock).
			main.postDelayed(new Runnable() {
				@Override
				public void run() {
					write(19, BOOT, BtSmartUuid.OTAU_TRANSFER_CONTROL, TRANSFER_ABORT);
				}
			}, 1000);
			return false;
		}
	}

	/** Returns the offset of the CS key block. */
	private static int checkImage(byte[] img) throws IncorrectImageException {
		if (img == null || img.length < 16) {
			throw new IncorrectImageException("The firmware image is too short");
		}
		if (img[0] != 'H' || img[1] != 'B' || img[2] != 'F' || img[3] != 'W') {
			throw new IncorrectImageException("The file is not a firmware image");
		}
		CRC32 crc = new CRC32();
		crc.update(img, 0, img.length - 4);
		if (crc.getValue() != readLe(img, img.length - 4, 4)) {
			throw new IncorrectImageException("The firmware image is damaged (checksum mismatch)");
		}
		int csOffset = (int) readLe(img, 8, 2);
		if (csOffset < 12 || csOffset + readLe(img, 10, 2) > img.length - 4) {
			throw new IncorrectImageException("The image's CS key block lies outside the image");
		}
		return csOffset;
	}

	private byte[] pendingValue(int id) {
		for (FirmwareSection key : pendingCsKeys) {
			if (key.id == id) {
				return Arrays.copyOf(key.data, key.length * 2);
			}
		}
		return null;
	}

	private static byte[] hex(String s) {
		if (s == null || s.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static byte[] reverse(byte[] b) {
		if (b != null) {
			for (int i = 0, j = b.length - 1; i < j; i++, j--) {
				byte t = b[i];
				b[i] = b[j];
				b[j] = t;
			}
		}
		return b;
	}

	private static long readLe(byte[] b, int at, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xFF);
		}
		return v;
	}

	private static void writeLe(byte[] b, int at, long v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	public void notifyProgress() {
		if (listener != null && image != null) {
			int sent = Math.min(offset + chunkLength, image.length);
			listener.onOtaProgressUpdate(sent * 100 / image.length, sent, image.length);
		}
	}

	public void advanceOffset() {
		offset += chunkLength;
		chunkLength = 0;
	}

	/** Sends the chunk at the current offset; after the last one, the transfer completion. */
	public void sendNextChunk() {
		if (image == null) {
			return;
		}
		if (offset < image.length) {
			chunkLength = Math.min(CHUNK, image.length - offset);
			write(16, BOOT, BtSmartUuid.OTAU_DATA_TRANSFER, Arrays.copyOfRange(image, offset, offset + chunkLength));
		} else if (!complete) {
			complete = true;
			write(17, BOOT, BtSmartUuid.OTAU_TRANSFER_CONTROL, TRANSFER_COMPLETE);
		}
	}

	public void resetChunkLength() {
		chunkLength = 0;
	}

	// endregion
}
