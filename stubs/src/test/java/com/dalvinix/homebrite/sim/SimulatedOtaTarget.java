package com.dalvinix.homebrite.sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.calterex.btsmart.BtSmartService;
import com.calterex.btsmart.BtSmartService.BtSmartUuid;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import unnamed.MeshBulb;

/**
 * Stand-in for the OTA side of a mesh bulb's firmware (test code; there is no radio under
 * Robolectric). Once asked for an update the bulb leaves the mesh and advertises as "Feit Bulb OTA"
 * under its own address. Its GATT server (behind Robolectric's Bluetooth shadows) has the OTAU
 * application service (application version, CS block, current application, data transfer) with
 * device information and service changed; writing current application 0 restarts it in its
 * bootloader, whose service has the bootloader and OTA versions, current application, transfer
 * control (status 1 ready, 2 in progress, 4 complete, 5 failed, 6 aborted) and data transfer.
 * When the transfer completes, the image is checked (magic "HBFW", CRC-32, the bulb's hardware
 * version, a CS key block the size of its CS block); a good one is stored,
 * its CS key block becomes the bulb's CS block and its firmware version the bulb's. Then, as after
 * an abort, the bulb restarts its application and rejoins the mesh.
 */
public final class SimulatedOtaTarget {
	public static final String NAME = "Feit Bulb OTA";

	private final MeshBulb bulb;
	private final String address;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sim-ota");
		t.setDaemon(true);
		return t;
	});
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BluetoothGattService> application = new ArrayList<>(), bootloader = new ArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/** Word 0 the build id, then the keys at the offsets of R.raw.cskey_db. */
	public volatile byte[] csBlock = new byte[58];
	public volatile byte[] storedImage;
	public volatile boolean inOta, inBootloader;
	private volatile boolean advertPending;
	private volatile BluetoothGatt link;
	private volatile BluetoothGattCallback app;
	private int status = 1;

	/** The OTA side of the bulb at this address (on the air through the running test's adapter). */
	public SimulatedOtaTarget(MeshBulb bulb, String address) {
		this.bulb = bulb;
		this.address = address;
		String[] mac = address.split(":");
		csBlock[0] = 1;
		for (int i = 0; i < 6; i++) {
			csBlock[2 + i] = (byte) Integer.parseInt(mac[5 - i], 16);
		}
		csBlock[8] = 0x21;
		for (int i = 10; i < 58; i++) {
			csBlock[i] = (byte) (i * 7 + csBlock[2]);
		}
		buildServices();
		radio.scheduleWithFixedDelay(this::advertise, 100, 100, TimeUnit.MILLISECONDS);
	}

	/** Makes the app's BtSmartService bindable under Robolectric (created and handed to bindService). */
	public static void startService(Application application) {
		BtSmartService service = Robolectric.buildService(BtSmartService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, BtSmartService.class),
				new ComponentName(application, BtSmartService.class), service.onBind(null));
	}

	/** The update request: the bulb leaves the mesh and starts its OTA application. */
	public void start() {
		inBootloader = false;
		inOta = true;
	}

	private void buildServices() {
		BluetoothGattService app = service(BtSmartUuid.OTAU_APPLICATION_SERVICE);
		add(app, BtSmartUuid.OTAU_APPLICATION_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
		add(app, BtSmartUuid.OTAU_APPLICATION_READCSBLOCK, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(app, BtSmartUuid.OTAU_CURRENT_APP, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(app, BtSmartUuid.OTAU_DATA_TRANSFER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattService info = service(BtSmartUuid.DEVICE_INFO_SERVICE);
		add(info, BtSmartUuid.SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("HB-OTA 1");
		BluetoothGattService gatt = service(BtSmartUuid.GATT_SERVICE);
		add(gatt, BtSmartUuid.SERVICE_CHANGED, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		application.addAll(Arrays.asList(app, info, gatt));

		BluetoothGattService boot = service(BtSmartUuid.OTAU_BOOTLOADER_SERVICE);
		add(boot, BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{3});
		add(boot, BtSmartUuid.OTAU_CSR_OTA_VERSION, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{4});
		add(boot, BtSmartUuid.OTAU_CURRENT_APP, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(boot, BtSmartUuid.OTAU_TRANSFER_CONTROL, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		add(boot, BtSmartUuid.OTAU_DATA_TRANSFER, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		bootloader.addAll(Arrays.asList(boot, gatt));
	}

	private static BluetoothGattService service(BtSmartUuid uuid) {
		return new BluetoothGattService(uuid.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	private static BluetoothGattCharacteristic add(BluetoothGattService service, BtSmartUuid uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid.getUuid(), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid(),
					BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(c);
		return c;
	}

	private BluetoothGattCharacteristic characteristic(BtSmartUuid uuid) {
		for (BluetoothGattService s : inBootloader ? bootloader : application) {
			if (s.getCharacteristic(uuid.getUuid()) != null) {
				return s.getCharacteristic(uuid.getUuid());
			}
		}
		return null;
	}

	/** The advert (flags, then the name) goes to each LE scan on the main thread, as Android delivers it. */
	private void advertise() {
		if (!inOta || link != null || advertPending) {
			return;
		}
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[5 + name.length];
		System.arraycopy(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, 0, record, 0, 5);
		System.arraycopy(name, 0, record, 5, name.length);
		advertPending = true;
		main.post(() -> {
			advertPending = false;
			BluetoothDevice device = SimulatedMesh.currentAdapter().getRemoteDevice(address);
			shadowOf(device).setName(NAME);
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
			shadowOf(device).setGattConnectionInterceptor(gatt -> radio.execute(() -> accept(gatt)));
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(SimulatedMesh.currentAdapter()).getLeScanCallbacks())) {
				callback.onLeScan(device, -50, record);
			}
		});
	}

	private void accept(BluetoothGatt gatt) {
		if (!inOta) {
			return;
		}
		for (BluetoothGattService s : inBootloader ? bootloader : application) {
			shadowOf(gatt).addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				shadowOf(gatt).allowCharacteristicNotification(c);
			}
		}
		if (inBootloader) {
			setStatus(1);
		} else {
			characteristic(BtSmartUuid.OTAU_APPLICATION_VERSION).setValue(String.format("%d.%02d", bulb.firmware >> 8, bulb.firmware & 0xFF));
		}
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Relay(app));
		link = gatt;
		shadowOf(gatt).notifyConnection(address);
	}

	private void setStatus(int value) {
		status = value;
		characteristic(BtSmartUuid.OTAU_TRANSFER_CONTROL).setValue(new byte[]{(byte) value});
	}

	private void notifyApp(BluetoothGattCharacteristic c) {
		BluetoothGatt gatt = link;
		if (gatt != null) {
			app.onCharacteristicChanged(gatt, c);
		}
	}

	/** The bulb restarts: the link drops, then it runs its bootloader or (leaving OTA) its application. */
	private void restart(boolean toBootloader) {
		BluetoothGatt gatt = link;
		inBootloader = toBootloader;
		inOta = toBootloader;
		link = null;
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	/** Runs on the caller's thread, before the write is confirmed. */
	private void written(BluetoothGattCharacteristic c) {
		byte[] v = c.getValue();
		BtSmartUuid uuid = null;
		for (BtSmartUuid u : BtSmartUuid.values()) {
			if (u.getUuid().equals(c.getUuid())) {
				uuid = u;
			}
		}
		if (uuid == BtSmartUuid.OTAU_APPLICATION_READCSBLOCK) {
			int off = ((v[0] & 0xFF) | (v[1] & 0xFF) << 8) * 2, len = ((v[2] & 0xFF) | (v[3] & 0xFF) << 8) * 2;
			c.setValue(Arrays.copyOfRange(csBlock, off, Math.min(off + len, csBlock.length)));
		} else if (uuid == BtSmartUuid.OTAU_CURRENT_APP && !inBootloader && v[0] == 0) {
			radio.schedule(() -> restart(true), 200, TimeUnit.MILLISECONDS);
		} else if (uuid == BtSmartUuid.OTAU_DATA_TRANSFER && status == 2) {
			received.write(v, 0, v.length);
		} else if (uuid == BtSmartUuid.OTAU_TRANSFER_CONTROL && v[0] == 2) {
			received.reset();
			setStatus(2);
		} else if (uuid == BtSmartUuid.OTAU_TRANSFER_CONTROL && (v[0] == 4 || v[0] == 6)) {
			boolean good = v[0] == 4 && store(received.toByteArray());
			setStatus(v[0] == 6 ? 6 : good ? 4 : 5);
			radio.execute(() -> notifyApp(characteristic(BtSmartUuid.OTAU_TRANSFER_CONTROL)));
			radio.schedule(() -> restart(false), 1000, TimeUnit.MILLISECONDS);
		}
	}

	private boolean store(byte[] img) {
		CRC32 crc = new CRC32();
		if (img.length < 16 || img[0] != 'H' || img[1] != 'B' || img[2] != 'F' || img[3] != 'W') {
			return false;
		}
		crc.update(img, 0, img.length - 4);
		long sum = 0;
		for (int i = 3; i >= 0; i--) {
			sum = (sum << 8) | (img[img.length - 4 + i] & 0xFF);
		}
		int csOffset = (img[8] & 0xFF) | (img[9] & 0xFF) << 8, csLength = (img[10] & 0xFF) | (img[11] & 0xFF) << 8;
		int hardware = (img[6] & 0xFF) | (img[7] & 0xFF) << 8;
		if (sum != crc.getValue() || hardware != bulb.hardware || csLength != csBlock.length || csOffset + csLength > img.length - 4) {
			return false;
		}
		storedImage = img;
		csBlock = Arrays.copyOfRange(img, csOffset, csOffset + csLength);
		bulb.firmware = (img[4] & 0xFF) | (img[5] & 0xFF) << 8;
		return true;
	}

	/** Sees what the app writes (confirmed from the bulb's thread, as a radio would) and when the app drops the link. */
	private final class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback to;

		Relay(BluetoothGattCallback to) {
			this.to = to;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
				link = null;
			}
			to.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			to.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			to.onCharacteristicRead(gatt, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			written(c);
			radio.execute(() -> to.onCharacteristicWrite(gatt, c, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			to.onDescriptorWrite(gatt, d, status);
		}
	}
}
