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
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calterex.mesh.MeshService;
import com.dalvinix.homebrite.bll.app.CommandQueueService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the bulbs of a Bluetooth LE mesh (test code; there is no radio under Robolectric):
 * a bridge bulb behind Robolectric's Bluetooth shadows and N simulated bulbs on the mesh behind it.
 * The bridge advertises (name, LE, the 16-bit service UUID 0xFEF1 at record bytes 5-6) to every LE
 * scan, accepts a GATT connection with the mesh service (continuation and complete
 * characteristics, notifications) and relays MTL frames between the app and the bulbs. Everything
 * on the radio side runs on one thread, "sim-radio".
 */
public final class SimulatedMesh {
    private static final String TAG = "SimMesh";
    public static final String BRIDGE_ADDRESS = "00:1B:35:F1:FE:00";
    public static final String BRIDGE_NAME = "HomeBrite Bulb";

    public final List<SimulatedBulb> bulbs = new ArrayList<>();
    private Thread radioThread;
    private final BluetoothAdapter adapter;
    private final LinkedBlockingQueue<Runnable> radio = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private volatile BluetoothGatt link;
    /** A bulb's packets reach the bridge one mesh advertising interval apart at the least. */
    private static final long ADVERTISING_INTERVAL_MS = 10;
    private long lastToApp;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic continuation;
    private BluetoothGattCharacteristic complete;

    /**
     * Turns Bluetooth on, puts the bridge and the given number of bulbs on the air, starts the
     * radio thread and the app's bound services.
     */
    public static SimulatedMesh install(Application application, int bulbCount) {
        SimulatedMesh mesh = new SimulatedMesh(application, bulbCount);
        startServices(application);
        mesh.radioThread = new Thread(mesh::run, "sim-radio");
        mesh.radioThread.setDaemon(true);
        mesh.radioThread.start();
        return mesh;
    }

    /** Takes the bridge and bulbs off the air (the radio thread ends), so a later test's mesh is alone. */
    public void uninstall() {
        radioThread.interrupt();
    }

    /**
     * Makes the app's bound services really start under Robolectric: each is created (the queue is
     * started as well) and handed to bindService through its binder.
     */
    public static void startServices(Application application) {
        ShadowApplication shadow = shadowOf(application);
        MeshService mesh = Robolectric.buildService(MeshService.class).create().get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(application, MeshService.class),
                new ComponentName(application, MeshService.class), mesh.onBind(null));
        CommandQueueService queue = Robolectric.buildService(CommandQueueService.class).create().startCommand(0, 1).get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(application, CommandQueueService.class),
                new ComponentName(application, CommandQueueService.class), queue.onBind(null));
        SimulatedOtaTarget.startService(application);
    }

    /** Puts one more bulb, not yet associated, on the mesh (it joins on the radio thread). */
    public void addBulb() {
        radio.add(() -> bulbs.add(bulb(bulbs.size())));
    }

    private SimulatedMesh(Application application, int bulbCount) {
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (int i = 0; i < bulbCount; i++) {
            bulbs.add(bulb(i));
        }
        bridge();
    }

    /** The i-th bulb (UUID low bits and address i + 1), with its OTA side. */
    private SimulatedBulb bulb(int i) {
        SimulatedBulb bulb = new SimulatedBulb(i, this::toApp);
        bulb.ota = new SimulatedOtaTarget(bulb, String.format("00:00:00:00:%02X:%02X", (i + 1) >> 8, (i + 1) & 0xFF));
        return bulb;
    }

    /** The adapter of the test running now (Robolectric gives each test its own, with its own devices). */
    static BluetoothAdapter currentAdapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The bridge as the running test's adapter knows it. */
    private BluetoothDevice bridge() {
        BluetoothDevice bridge = currentAdapter().getRemoteDevice(BRIDGE_ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(bridge);
        shadow.setName(BRIDGE_NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(gatt -> accept(gatt));
        return bridge;
    }

    /** The bridge's advert: flags, the 0xFEF1 service UUID (bytes 5-6), then its name. */
    static byte[] advert() {
        byte[] name = BRIDGE_NAME.getBytes();
        byte[] record = new byte[7 + 2 + name.length];
        System.arraycopy(new byte[]{2, 1, 6, 3, 3, (byte) 0xF1, (byte) 0xFE, (byte) (name.length + 1), 9}, 0, record, 0, 9);
        System.arraycopy(name, 0, record, 9, name.length);
        return record;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(MeshService.MESH_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        continuation = characteristic(service, MeshService.MTL_CONTINUATION_UUID);
        complete = characteristic(service, MeshService.MTL_COMPLETE_UUID);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(continuation);
        shadow.allowCharacteristicNotification(complete);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app));
        link = gatt;
        radio.add(() -> shadowOf(gatt).notifyConnection(BRIDGE_ADDRESS));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(MeshService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Sees what the app writes to the bridge; everything else goes on to the app's callback. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            to.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            to.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            to.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            synchronized (written) {
                written.write(value, 0, value.length);
                if (MeshService.MTL_COMPLETE_UUID.equals(c.getUuid())) {
                    byte[] frame = written.toByteArray();
                    written.reset();
                    radio.add(() -> fromApp(frame));
                }
            }
            to.onCharacteristicWrite(gatt, c, status);
        }
    }

    private void fromApp(byte[] frame) {
        for (SimulatedBulb bulb : bulbs) {
            bulb.receive(frame);
        }
    }

    /** Notifies a frame to the app, split over the two characteristics when it is long. */
    private synchronized void toApp(byte[] frame) {
        BluetoothGatt gatt = link;
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        long wait = lastToApp + ADVERTISING_INTERVAL_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        lastToApp = System.currentTimeMillis();
        if (frame.length > MeshService.ATT_PAYLOAD) {
            continuation.setValue(Arrays.copyOfRange(frame, 0, MeshService.ATT_PAYLOAD));
            app.onCharacteristicChanged(gatt, continuation);
            frame = Arrays.copyOfRange(frame, MeshService.ATT_PAYLOAD, frame.length);
        }
        complete.setValue(frame);
        app.onCharacteristicChanged(gatt, complete);
    }

    private void run() {
        byte[] record = advert();
        while (true) {
            try {
                Runnable task = radio.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                    continue;
                }
                BluetoothDevice bridge = bridge();
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(currentAdapter()).getLeScanCallbacks())) {
                    callback.onLeScan(bridge, -50, record);
                }
                for (SimulatedBulb bulb : bulbs) {
                    bulb.tick();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Log.w(TAG, "radio: " + e);
            }
        }
    }
}
