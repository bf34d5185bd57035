/*
 * Wraps the device's Bluetooth adapter behind a lazily created singleton. startScan stores a
 * listener in a static field and starts a Bluetooth LE scan, whose callback passes each result to
 * that listener; stopScan stops the scan and clears the listener. Static helpers name a device's
 * type, restart the adapter by disabling it and re-enabling it once it reports off, and remove a
 * pairing through a method called by reflection. The adapter is fetched anew from the system
 * BluetoothManager on every call rather than cached.
 */
package com.dalvinix.homebrite.bll.colleagues;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import unnamed.AppManager;
import unnamed.Logger;

/**
 * BluetoothController is a singleton class that controls the bluetooth hardware
 * of the device, providing features like scanning.
 */
public class BluetoothController {

    public static final String TAG = BluetoothController.class.getSimpleName();
    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    protected static BluetoothController instance;
    /**
     * Static and shared by every caller: a new startScan replaces the previous listener, and
     * stopScan sets it to null.
     */
    protected static OnBluetoothDeviceFoundListener listener;

    /*************************************************************************************
     Callback invoked for each device found during an LE scan.
     *************************************************************************************/
    public interface OnBluetoothDeviceFoundListener {
        void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
    }

    /**
     * A single callback instance is kept because stopLeScan must be given the same object that was
     * passed to startLeScan.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            device.getName();

            // Results that arrive after stopScan has cleared the listener are ignored.
            if (listener != null) {
                listener.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have a Looper, and restartAdapter's delayed tasks run on it.
     */
    protected Handler handler;

    private BluetoothController() {
        handler = new Handler();
    }

    public static BluetoothController getInstance() {
        if (instance == null) {
            synchronized (BluetoothController.class) {
                instance = new BluetoothController();
            }
        }
        return instance;
    }

    /**
     * Returns a readable name for the type of the given device.
     *
     * @return "Classic", "BluetoothLe", "Dual", a description for unknown types, or null if the device is null
     */
    public static String getDeviceTypeName(BluetoothDevice device) {
        String deviceType;
        if (device == null) {
            deviceType = null;
        } else {
            switch (device.getType()) {
                // An unknown type is logged as an error and described by the device address.
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    Logger.error(TAG, "Unknown Device Encountered: %s, %s, %d", device.getName(), device.getAddress(), device.getType());
                    deviceType = String.format("Unknown Device Type: %s", device.getAddress());
                    break;
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    deviceType = "Classic";
                    break;
                case BluetoothDevice.DEVICE_TYPE_LE:
                    deviceType = "BluetoothLe";
                    break;
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    deviceType = "Dual";
                    break;
                default:
                    // A type code not listed above is returned as its number in text.
                    deviceType = String.valueOf(device.getType());
                    break;
            }
        }

        return deviceType;
    }

    public static void restartAdapter() {
        final BluetoothAdapter adp = BluetoothController.getInstance().getAdapter();
        // Does nothing when there is no adapter or the adapter is already off.
        if (adp != null && adp.isEnabled()) {
            adp.disable();
            // Polls every 2500 ms. At 2500 ms, if the adapter now reports off it is enabled; if it
            // is still on, the same Runnable is posted again, so enable happens on the first check
            // that finds it off.
            BluetoothController.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!adp.isEnabled()) {
                        adp.enable();
                    } else {
                        BluetoothController.getInstance().handler.postDelayed(this, 2500);
                    }
                }
            }, 2500);
        }
    }

    public static void setDeviceFoundListener(OnBluetoothDeviceFoundListener deviceFoundListener) {
        listener = deviceFoundListener;
    }

    /**
     * Returns true after the first successful invocation; returns false for a null device, a
     * missing adapter, a device that is not bonded, or when every attempt throws.
     */
    public static boolean removeBond(final BluetoothDevice device) {
        if (device != null) {
            final BluetoothAdapter bluetoothAdapter = BluetoothController.getInstance().getAdapter();
            if (bluetoothAdapter != null) {
                final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0) {

                    // Does the device list contain the known device?
                    if (pairedDevices.contains(device)) {

                        // Remove the bluetooth pairing from the device, using reflection.
                        String deviceAddress = device.getAddress();
                        // Matches by address among the bonded devices and calls removeBond on the
                        // instance taken from that set, not on the argument.
                        for (final BluetoothDevice dvc : pairedDevices) {
                            if (dvc.getAddress().equals(deviceAddress)) {
                                try {
                                    // removeBond is looked up by name and called through
                                    // reflection; a failed lookup or call is logged, and the loop
                                    // moves on to any further match.
                                    Method mth = dvc.getClass().getMethod("removeBond", (Class[]) null);
                                    mth.invoke(dvc, (Object[]) null);
                                    Logger.info(TAG, "Successfully unpaired device: %s", device);
                                    return true;
                                } catch (final NoSuchMethodException ex) {
                                    Logger.error(TAG, "Failed to remove pairing with device: %s", device);
                                    ex.printStackTrace();
                                } catch (final InvocationTargetException ex) {
                                    Logger.error(TAG, "Failed to remove pairing with device: %s", device);
                                    ex.printStackTrace();
                                } catch (final IllegalAccessException ex) {
                                    Logger.error(TAG, "Failed to remove pairing with device: %s", device);
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) AppManager.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public BluetoothAdapter getAdapter() {
        BluetoothManager mgr = getBluetoothManager();
        // Null when the system returns no Bluetooth service.
        return mgr != null ? mgr.getAdapter() : null;
    }

    public boolean isEnabled() {
        BluetoothAdapter adp = getAdapter();
        // A missing adapter counts as disabled.
        return adp != null ? adp.isEnabled() : false;
    }

    public boolean startScan(OnBluetoothDeviceFoundListener deviceFoundListener) {
        boolean success = false;
        // When Bluetooth is off, the method returns false and leaves the previous listener in
        // place.
        if (isEnabled()) {
            // Set before the scan starts, so the first callback already finds it.
            setDeviceFoundListener(deviceFoundListener);
            BluetoothAdapter adp = getAdapter();
            // Done before the debug dump, so the isDiscovering line below reports the state after
            // cancelling.
            adp.cancelDiscovery();
            Logger.debug(TAG, "================================================");
            Logger.debug(TAG, " BT State: %d", adp.getState());
            Logger.debug(TAG, " BT Scan Mode: %d", adp.getScanMode());
            Logger.debug(TAG, " BT Discovering: %s", adp.isDiscovering());
            Logger.debug(TAG, " BT Address is: %s", adp.getAddress());
            Logger.debug(TAG, "================================================");
            // The return value is the adapter's own result for starting the scan.
            success = adp.startLeScan(leScanCallback);
        }
        return success;
    }

    public void stopScan() {
        // When Bluetooth is off, nothing is stopped and the listener is kept.
        if (isEnabled()) {
            getAdapter().stopLeScan(leScanCallback);
            // Classic discovery, if any is running, is cancelled as well.
            if (getAdapter().isDiscovering()) {
                getAdapter().cancelDiscovery();
            }
            listener = null;
        }
    }

}
