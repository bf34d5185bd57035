/*
 * Runs one GATT link to one device and serializes reads, writes and notification enables over it.
 * connectAsClient opens the link through the shared callback, and discoverServices either starts
 * discovery at once or leaves it pending until the callback reports the link up. add queues a
 * request and next drains the queue: a request with no link or no matching characteristic is
 * answered at once, and the first one the stack accepts becomes current. The callback then calls
 * complete, which posts the result and starts the next request. All state is guarded by the
 * service's monitor, and every callback ignores any BluetoothGatt but the current one, so results
 * from a closed link are dropped.
 */
package com.calterex.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bluetooth Smart (GATT) client for one remote device. Reads, writes and notification requests run
 * one at a time; each carries a client request id, and its result goes to the request's Handler
 * with CLIENTREQUESTID (and CVALUE for a value) in the message data: what 4 a value read or
 * notified, 5 the request failed, 11 a write confirmed, 14 the characteristic is not on the
 * device, 15 there is no link, 19 notifications enabled. The connection Handler gets what 2 when
 * the services are discovered (SERVUUID_ARRAY, CHARAUUID_ARRAY, REFRESH_ATTRIBUTE,
 * REFRESH_ATTRIBUTE_DONE), 3 when the device drops the link and 16/17/18 when bonding starts,
 * succeeds or fails.
 */
public class BtSmartService extends Service {

	/**
	 * Each constant parses its string once when the enum loads; a malformed string would make
	 * UUID.fromString throw there.
	 */
	public enum BtSmartUuid {
		OTAU_APPLICATION_SERVICE("4fa10016-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_BOOTLOADER_SERVICE("4fa10010-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_APPLICATION_VERSION("4fa10011-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_CURRENT_APP("4fa10013-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_DATA_TRANSFER("4fa10014-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_TRANSFER_CONTROL("4fa10015-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_APPLICATION_READCSKEY("4fa10017-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_APPLICATION_READCSBLOCK("4fa10018-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_CSR_OTA_VERSION("4fa1001a-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		OTAU_BOOTLOADER_SOFTWARE_VERSION("4fa1001b-7d2c-4b9e-9c1a-6f0e7a3c5d20"),
		DEVICE_INFO_SERVICE("0000180a-0000-1000-8000-00805f9b34fb"),
		SOFTWARE_REVISION("00002a28-0000-1000-8000-00805f9b34fb"),
		GATT_SERVICE("00001801-0000-1000-8000-00805f9b34fb"),
		SERVICE_CHANGED("00002a05-0000-1000-8000-00805f9b34fb"),
		CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb");

		private final UUID uuid;

		BtSmartUuid(String uuid) {
			this.uuid = UUID.fromString(uuid);
		}

		public UUID getUuid() {
			return uuid;
		}
	}

	/**
	 * Lets a client bound in the same process reach the service object through the binder onBind
	 * returns.
	 */
	public class LocalBinder extends Binder {
		public BtSmartService getService() {
			return BtSmartService.this;
		}
	}

	private static final int READ = 0, WRITE = 1, NOTIFY = 2;

	/**
	 * One queued operation; with a null handler its results are silently skipped by post.
	 */
	private static class Request {
		int type, id;
		UUID service, characteristic;
		byte[] value;
		Handler handler;
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * FIFO of waiting requests; at most one request, current, is in flight.
	 */
	private final LinkedList<Request> requests = new LinkedList<>();
	/**
	 * Keyed "serviceUuid/characteristicUuid"; enabling the same characteristic again replaces the
	 * entry, so later values carry the newer id.
	 */
	private final HashMap<String, Request> notifications = new HashMap<>();
	private BluetoothGatt gatt;
	private BluetoothDevice device;
	private Handler connectionHandler;
	/**
	 * The request awaiting its callback; while it is non-null, next starts nothing.
	 */
	private Request current;
	/**
	 * connected is set only by the callback; discoverPending keeps a discoverServices call made
	 * before the link came up.
	 */
	private boolean connected, discoverPending;
	/** 1: the next discovery reports REFRESH_ATTRIBUTE; 2: the one after reports REFRESH_ATTRIBUTE_DONE. */
	private int refresh;

	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice bonding = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			Handler handler = connectionHandler;
			// Only bond changes of the connected device's address reach the handler.
			if (handler != null && bonding != null && device != null && bonding.getAddress().equals(device.getAddress())) {
				// BONDING maps to 16 and BONDED to 17; any other state, including the BOND_NONE
				// default when the extra is missing, maps to 18.
				handler.sendEmptyMessage(state == BluetoothDevice.BOND_BONDING ? 16 : state == BluetoothDevice.BOND_BONDED ? 17 : 18);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(bondReceiver);
		disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Opens a GATT link to the device; the connection Handler gets its messages. */
	public synchronized boolean connectAsClient(BluetoothDevice device, Handler handler) {
		// Closing the old link first drops its queue and notification map, and its late callbacks
		// then fail the link != gatt checks.
		disconnect();
		this.device = device;
		connectionHandler = handler;
		// connectGatt may return null, leaving gatt null so every queued request is answered 15.
		gatt = device.connectGatt(this, false, callback);
		return gatt != null;
	}

	/** Discovers the services once the link is up; with refresh, reports the first discovery as a refresh. */
	public synchronized void discoverServices(boolean refresh) {
		if (refresh) {
			// Passing false does not clear an earlier refresh; the counter advances only in
			// servicesDiscovered.
			this.refresh = 1;
		}
		discoverPending = true;
		// If the link is not up yet, onConnectionStateChange starts the discovery on
		// STATE_CONNECTED.
		if (connected && gatt != null) {
			discoverPending = false;
			gatt.discoverServices();
		}
	}

	/** Closes the link; nothing more is posted for it. */
	public synchronized void disconnect() {
		BluetoothGatt link = gatt;
		// gatt is cleared before close so callbacks still arriving from this link are ignored.
		gatt = null;
		connected = false;
		discoverPending = false;
		// Queued requests are dropped without any message to their handlers.
		clearRequests();
		notifications.clear();
		if (link != null) {
			link.disconnect();
			link.close();
		}
	}

	public synchronized void clearRequests() {
		requests.clear();
		current = null;
	}

	public void requestCharacteristicValue(int id, UUID service, UUID characteristic, Handler handler) {
		add(READ, id, service, characteristic, null, handler);
	}

	public void writeCharacteristicValue(int id, byte[] value, UUID service, UUID characteristic, Handler handler) {
		add(WRITE, id, service, characteristic, value, handler);
	}

	/** Enables notifications (or indications) of the characteristic; each value comes as what 4 with this id. */
	public void requestCharacteristicNotification(int id, UUID service, UUID characteristic, Handler handler) {
		add(NOTIFY, id, service, characteristic, null, handler);
	}

	private synchronized void add(int type, int id, UUID service, UUID characteristic, byte[] value, Handler handler) {
		Request r = new Request();
		r.type = type;
		r.id = id;
		r.service = service;
		r.characteristic = characteristic;
		r.value = value;
		r.handler = handler;
		requests.add(r);
		next();
	}

	private synchronized void next() {
		// Example: with queue [read of a missing characteristic, write B], the read gets 14 and
		// the loop goes on; B becomes current and the loop stops.
		while (current == null && !requests.isEmpty()) {
			Request r = requests.poll();
			if (gatt == null || !connected) {
				post(r, 15, null);
				continue;
			}
			BluetoothGattService service = gatt.getService(r.service);
			BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(r.characteristic);
			if (c == null) {
				post(r, 14, null);
				continue;
			}
			current = r;
			boolean started;
			if (r.type == READ) {
				started = gatt.readCharacteristic(c);
			} else if (r.type == WRITE) {
				// The value is set on the stack's characteristic object just before the write that
				// sends it.
				c.setValue(r.value);
				started = gatt.writeCharacteristic(c);
			} else {
				BluetoothGattDescriptor d = c.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
				// Registered before the descriptor write so values notified right after enabling
				// already find their request.
				notifications.put(key(c), r);
				gatt.setCharacteristicNotification(c, true);
				if (d != null) {
					// Indication is chosen when the characteristic supports it, notification
					// otherwise.
					d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
							? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				}
				started = d != null && gatt.writeDescriptor(d);
			}
			// A request the stack refuses to start is answered 5 and the loop tries the next one.
			if (!started && current == r) {
				current = null;
				post(r, 5, null);
			}
		}
	}

	private static String key(BluetoothGattCharacteristic c) {
		// Prefixing the service UUID keeps equal characteristic UUIDs in different services apart.
		return c.getService().getUuid() + "/" + c.getUuid();
	}

	private static void post(Request r, int what, byte[] value) {
		if (r.handler == null) {
			return;
		}
		Message msg = r.handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt("CLIENTREQUESTID", r.id);
		if (value != null) {
			// Cloned so later changes to the characteristic's value buffer cannot alter the bytes
			// handed to the handler.
			data.putByteArray("CVALUE", value.clone());
		}
		msg.setData(data);
		msg.sendToTarget();
	}

	private synchronized void complete(BluetoothGatt link, int status, int what, byte[] value) {
		// Ignores results of a stale link, and results arriving after clearRequests emptied
		// current.
		if (link != gatt || current == null) {
			return;
		}
		Request r = current;
		current = null;
		// Example: a successful read posts 4 with the value, while a write with a non-success
		// status posts 5.
		post(r, status == BluetoothGatt.GATT_SUCCESS ? what : 5, value);
		next();
	}

	private synchronized void servicesDiscovered(BluetoothGatt link) {
		if (link != gatt) {
			return;
		}
		ArrayList<ParcelUuid> services = new ArrayList<>();
		ArrayList<ParcelUuid> characteristics = new ArrayList<>();
		// Characteristic UUIDs of all services go into one flat list, in service order.
		for (BluetoothGattService s : link.getServices()) {
			services.add(new ParcelUuid(s.getUuid()));
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				characteristics.add(new ParcelUuid(c.getUuid()));
			}
		}
		Bundle data = new Bundle();
		data.putParcelableArray("SERVUUID_ARRAY", services.toArray(new ParcelUuid[0]));
		data.putParcelableArray("CHARAUUID_ARRAY", characteristics.toArray(new ParcelUuid[0]));
		data.putBoolean("REFRESH_ATTRIBUTE", refresh == 1);
		data.putBoolean("REFRESH_ATTRIBUTE_DONE", refresh == 2);
		// The counter steps 1 to 2 to 0: a refresh discovery reports REFRESH_ATTRIBUTE, the next
		// reports REFRESH_ATTRIBUTE_DONE, and later ones report neither.
		refresh = refresh == 1 ? 2 : 0;
		Message msg = connectionHandler.obtainMessage(2);
		msg.setData(data);
		msg.sendToTarget();
		// Resumes the queue now that characteristics can be found.
		next();
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
			// The callback runs off the main thread, so it takes the same lock as the request
			// methods.
			synchronized (BtSmartService.this) {
				if (link != gatt) {
					return;
				}
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connected = true;
					if (discoverPending) {
						discoverPending = false;
						link.discoverServices();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Handler handler = connectionHandler;
					// Closes the link and drops all requests before the device-lost message 3 is
					// sent.
					disconnect();
					handler.sendEmptyMessage(3);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt link, int status) {
			servicesDiscovered(link);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt link, BluetoothGattCharacteristic c, int status) {
			complete(link, status, 4, c.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic c, int status) {
			complete(link, status, 11, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor d, int status) {
			complete(link, status, 19, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic c) {
			Request r;
			synchronized (BtSmartService.this) {
				// Looked up under the lock but posted outside it.
				r = link == gatt ? notifications.get(key(c)) : null;
			}
			if (r != null) {
				post(r, 4, c.getValue());
			}
		}
	};
}
