package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import unnamed.BbCodec;
import unnamed.CryptoUtils;
import unnamed.DeviceRegistry;
import unnamed.PacketRouter;
import unnamed.Transport;

/**
 * The mesh bearer. A bound service that links the app to the mesh through one "bridge" bulb over
 * Bluetooth LE: a GATT connection whose mesh service carries MTL frames both ways (a frame longer
 * than one ATT payload is split over the continuation and the complete characteristic), and LE
 * adverts whose 0xFEF1 service data carry frames too. Frames from the radio go to
 * {@link Transport}, frames from {@link Transport} go to the bridge. Results are posted to the
 * handler given by {@link #setHandler}: 1 bridge connected, 2 bridge lost; the protocol workers
 * post the others (101 UUID report, 102 associated, 103 failed, 201 timeout, 213 sent, 215 data,
 * 217 progress ...).
 */
public class MeshService extends Service implements Transport.Bearer {
	private static final String TAG = "MeshService";

	/** The mesh service of a bridge, also the 16-bit UUID 0xFEF1 of its adverts. */
	public static final UUID MESH_SERVICE_UUID = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
	/** First ATT payload of a frame longer than one payload. */
	public static final UUID MTL_CONTINUATION_UUID = UUID.fromString("3a9e0001-7c44-4b61-8f0e-2d51fef10001");
	/** A whole frame, or the rest of one begun on the continuation characteristic. */
	public static final UUID MTL_COMPLETE_UUID = UUID.fromString("3a9e0002-7c44-4b61-8f0e-2d51fef10002");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final int ATT_PAYLOAD = 20;

	private static final int AD_SERVICE_DATA = 0x16;
	/** How often an unassociated device is asked for its UUID while the discovery filter is on. */
	private static final int UUID_REQUEST_PERIOD_MS = 1500;

	public class LocalBinder extends Binder {
		public MeshService getService() {
			return MeshService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private Handler handler;
	private Handler timer;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private boolean scanning;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic continuation;
	private BluetoothGattCharacteristic complete;
	private boolean bridgeConnected;
	private final ArrayDeque<byte[]> pendingWrites = new ArrayDeque<>();
	private final ArrayDeque<BluetoothGattCharacteristic> pendingTargets = new ArrayDeque<>();
	private boolean writing;
	private final ByteArrayOutputStream notified = new ByteArrayOutputStream();
	private boolean discoveryEnabled;

	private final Runnable uuidRequest = new Runnable() {
		@Override
		public void run() {
			if (discoveryEnabled) {
				DeviceRegistry.getInstance().requestUuids();
				timer.postDelayed(this, UUID_REQUEST_PERIOD_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Handler(Looper.getMainLooper());
		Transport.getInstance().setBearer(this);
		PacketRouter.getInstance().start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		setDeviceDiscoveryFilterEnabled(false);
		setContinuousLeScanEnabled(false);
		disconnectBridge();
		super.onDestroy();
	}

	/**
	 * The hash that keys a device in association: the 31-bit UUID hash over the UUID's bytes in
	 * the order the device sends them (least significant byte first).
	 */
	public static int getDeviceHashFromUuid(UUID uuid) {
		byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
		return CryptoUtils.uuidHash31(bytes, true);
	}

	/** Sets the handler that receives the bridge and mesh messages. */
	public void setHandler(Handler handler) {
		this.handler = handler;
		((PacketWorker) BbCodec.getInstance()).attachHandler(handler);
		((PacketWorker) DeviceRegistry.getInstance()).attachHandler(handler);
	}

	/** Sets the callback that receives the LE adverts of continuous scans. */
	public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		leScanCallback = callback;
	}

	public synchronized void setContinuousLeScanEnabled(boolean enabled) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || leScanCallback == null || enabled == scanning) {
			return;
		}
		if (enabled) {
			scanning = adapter.startLeScan(leScanCallback);
		} else {
			adapter.stopLeScan(leScanCallback);
			scanning = false;
		}
	}

	/** While enabled, unassociated devices are asked for their UUID, which they report (101). */
	public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
		discoveryEnabled = enabled;
		timer.removeCallbacks(uuidRequest);
		if (enabled) {
			timer.post(uuidRequest);
		}
	}

	public void setNextDeviceId(int deviceId) {
		BbCodec.getInstance().setNextDeviceId(deviceId);
	}

	/** Sets the network key from the pass phrase (the PIN). */
	public void setNetworkPassPhrase(String passPhrase) {
		CryptoUtils.addKey("NETKEY", passPhrase, "\0MCP");
	}

	/**
	 * Associates the device whose UUID hash is given: sends the association request and lets the
	 * MASP worker run the key exchange (progress 217, then 102 or 103).
	 */
	public void associateDevice(int uuidHash, long authCode) {
		DeviceRegistry.getInstance().associateDevice(uuidHash, authCode);
	}

	/** Takes the MTL frame out of a mesh advert (service data of 0xFEF1) and hands it on. */
	public void processMeshAdvert(byte[] scanRecord, int rssi) {
		int i = 0;
		while (i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			if (i + length >= scanRecord.length) {
				break;
			}
			if ((scanRecord[i + 1] & 0xFF) == AD_SERVICE_DATA && length > 3
					&& (scanRecord[i + 2] & 0xFF) == 0xF1 && (scanRecord[i + 3] & 0xFF) == 0xFE) {
				byte[] frame = new byte[length - 3];
				System.arraycopy(scanRecord, i + 4, frame, 0, frame.length);
				Transport.getInstance().receive(frame, rssi);
			}
			i += length + 1;
		}
	}

	/** Connects to the bridge over GATT; 1 is posted once its notifications are on. */
	public synchronized void connectBridge(BluetoothDevice device) {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		bridgeConnected = false;
		continuation = complete = null;
		pendingWrites.clear();
		pendingTargets.clear();
		writing = false;
		synchronized (notified) {
			notified.reset();
		}
		gatt = device.connectGatt(this, false, gattCallback);
	}

	/** Drops the bridge link; 2 is posted at once. */
	public void disconnectBridge() {
		BluetoothGatt old;
		synchronized (this) {
			old = gatt;
			gatt = null;
			bridgeConnected = false;
		}
		if (old != null) {
			old.disconnect();
			old.close();
			post(2);
		}
	}

	/** Sends one MTL frame to the bridge. */
	@Override
	public synchronized void send(byte[] frame) {
		if (!bridgeConnected) {
			Log.w(TAG, "No bridge: frame dropped");
			return;
		}
		if (frame.length > ATT_PAYLOAD) {
			pendingTargets.add(continuation);
			pendingWrites.add(Arrays.copyOfRange(frame, 0, ATT_PAYLOAD));
			frame = Arrays.copyOfRange(frame, ATT_PAYLOAD, frame.length);
		}
		pendingTargets.add(complete);
		pendingWrites.add(frame);
		writeNext();
	}

	private void writeNext() {
		if (writing || pendingWrites.isEmpty() || gatt == null) {
			return;
		}
		BluetoothGattCharacteristic target = pendingTargets.poll();
		target.setValue(pendingWrites.poll());
		writing = true;
		if (!gatt.writeCharacteristic(target)) {
			writing = false;
			pendingTargets.push(target);
			pendingWrites.push(target.getValue());
			Log.e(TAG, "GATT write failed");
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				boolean lost;
				synchronized (MeshService.this) {
					lost = g == gatt;
					if (lost) {
						gatt = null;
						bridgeConnected = false;
					}
				}
				if (lost) {
					g.close();
					post(2);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(MESH_SERVICE_UUID);
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.e(TAG, "Not a mesh bridge: " + g.getDevice().getAddress());
				g.disconnect();
				return;
			}
			synchronized (MeshService.this) {
				continuation = service.getCharacteristic(MTL_CONTINUATION_UUID);
				complete = service.getCharacteristic(MTL_COMPLETE_UUID);
			}
			enableNotification(g, continuation);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getCharacteristic() == continuation) {
				enableNotification(g, complete);
			} else {
				synchronized (MeshService.this) {
					bridgeConnected = g == gatt;
				}
				if (bridgeConnected) {
					Bundle data = new Bundle();
					data.putString("DEVICEADDRESS", g.getDevice().getAddress());
					post(1, data);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (MeshService.this) {
				writing = false;
				writeNext();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			byte[] frame = null;
			synchronized (notified) {
				notified.write(value, 0, value.length);
				if (MTL_COMPLETE_UUID.equals(characteristic.getUuid())) {
					frame = notified.toByteArray();
					notified.reset();
				}
			}
			if (frame != null) {
				Transport.getInstance().receive(frame, 0);
			}
		}
	};

	private void enableNotification(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
		g.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		g.writeDescriptor(config);
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null ? manager.getAdapter() : null;
	}

	private void post(int what) {
		post(what, new Bundle());
	}

	private void post(int what, Bundle data) {
		Handler h = handler;
		if (h != null) {
			Message message = Message.obtain(h, what);
			message.setData(data);
			message.sendToTarget();
		}
	}
}
