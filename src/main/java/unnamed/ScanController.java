/*
 * Drives the scan screen through finding a mesh bridge, connecting to it, and associating new
 * bulbs, then finishes the activity with the resulting bulb list. requestPinOrScan either scans
 * for a bridge using a stored config or asks for a PIN; onScanCompleted connects to the first
 * bridge found, and status events in onMeshControllerEvent move the flow on to setting the network
 * key and then to association or to loading stored bulbs. Each BulbFoundEvent starts one
 * association at a time, and each completed association saves a named bulb into bulbs. A
 * ScanTimeoutThread ends the association phase by calling finishAssociation, which hands the saved
 * bulbs over once. The stopped flag, set by stop, silences the callbacks that check it.
 */
package unnamed;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.colleagues.BluetoothController;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.dal.models.Config;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.fragments.scanning.ErrorFragment;
import com.dalvinix.homebrite.uil.fragments.scanning.PinFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class ScanController implements
        DeviceController.OnBridgeScanCompletedListener,
        ErrorFragment.ErrorFragmentListener,
        PinFragment.PinFragmentListener
{
    public static final String logTag = ScanController.class.getSimpleName();

    private ScanActivity activity;

    /**
     * Created by the first startAssociation and kept afterwards; later starts only push its
     * deadline out.
     */
    private ScanTimeoutThread timeoutThread;
    /**
     * Both this and storedCount rise by one for each bulb saveBulb keeps; bulbCount + 1 is the
     * number shown while a bulb is being associated.
     */
    private int bulbCount = 0;
    /**
     * finishAssociation compares this with bulbs.size() before delivering the result.
     */
    private int storedCount = 0;
    /**
     * Counts consecutive bridge scans that found nothing; reset when status 51 arrives or the user
     * retries from the error screen.
     */
    private int meshRetryCount = 0;

    private Handler handler;

    /**
     * Names chosen in assignDeviceId, keyed by device id; saveBulb keeps only bulbs whose id has
     * an entry here.
     */
    private HashMap<Integer, String> bulbNames = new HashMap<>();
    private ArrayList<LightBulbs> bulbs = new ArrayList<>();
    private ArrayList<ScanInfo> bridgeDevices = new ArrayList<>();
    /**
     * One ScanInfo for each bulb handed to associateDevice in this scan; cleared by startScanning
     * and searched by uuidHash when an association completes.
     */
    private ArrayList<ScanInfo> foundDevices = new ArrayList<ScanInfo>();
    /**
     * Set only when start is called with true; it makes loadSavedBulbs report
     * SCAN_ACTIVITY_DEVICES_ASSOCIATED instead of DEVICES_FOUND.
     */
    private boolean assocOnly;
    /**
     * Association retries after status 103, capped at 3 and reset on status 102.
     */
    private int retryCount;

    /**
     * Guards startAssociation so the scanning fragment and timeout thread are set up once per
     * association phase; cleared by finishAssociation and returnToPin.
     */
    private boolean associating = false;
    /**
     * Makes finishAssociation hand the saved bulbs to loadSavedBulbs at most once.
     */
    private boolean resultDelivered = false;
    /**
     * Volatile because the timeout thread reads it; true from status 100 until status 102, or
     * until retries after 103 run out, and meanwhile it holds back new associations and the Done
     * button.
     */
    private volatile boolean associationInProgress = false;
    /**
     * Cache for loadConfig; null means no config has been loaded yet or none exists.
     */
    private Config config = null;
    private String pin;
    /**
     * Set by stop; callbacks that check it do nothing once it is true.
     */
    private boolean stopped = false;

    /**
     * Stores the entered PIN through Config.updateConfig and reruns requestPinOrScan, which
     * reloads the config and, if one is found, takes the PIN from it and scans for the bridge.
     */
    @Override
    public void onPinEntered(String pin) {
        this.pin = pin;
        Config.updateConfig(pin);
        requestPinOrScan();
    }

    // callback called when device scan completes
    @Override
    public void onScanCompleted(final ArrayList<ScanInfo> foundDevices) {
        if (!stopped) {
            Logger.warn(logTag, "Bridge devices are: %s", foundDevices);
            // A non-empty result connects to the first bridge listed, using the application
            // context and a new MeshMessageHandler.
            if (foundDevices != null && foundDevices.size() > 0) {
                bridgeDevices = foundDevices;
                ScanInfo scanInfo = foundDevices.get(0);
                BluetoothAdapter bluetoothAdapter = BluetoothController.getInstance().getAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(scanInfo.address);
                DeviceController.getInstance().connect(activity.getApplicationContext(), new MeshMessageHandler(), device);
            } else {
                AnalyticsController.logEvent(AnalyticsController
                        .AnalyticsEvent.MESH_NOT_FOUND);
                // Empty results escalate: the first rescans, the second restarts Bluetooth, and
                // the third and later show an error; e.g. meshRetryCount goes 1, 2, 3 across three
                // empty scans.
                meshRetryCount++;
                if(meshRetryCount < 2) {
                    Log.d("huohuo", "scanForMeshBridge1111");
                    scanForBridge();
                } else if(2 == meshRetryCount) {
                    restartBluetooth();
                } else {
                    showError(activity.getString(R.string.error_no_devices));
                }
            }
        }
    }

    /**
     * Besides showing the PIN screen, tells a running timeout thread to stop; the thread then
     * calls returnToPin and skips finishAssociation.
     */
    @Override
    public void onMenuBackClicked() {
        activity.showPinFragment();
        if (timeoutThread != null) {
            timeoutThread.backRequested = true;
        }
    }

    /**
     * Unlike onMenuBackClicked, leaves any timeout thread running.
     */
    @Override
    public void onBackRequested() {
        activity.showPinFragment();
    }

    @Override
    public void onNextRequested() {

    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // bulb status callback
    @Subscribe
    public void onMeshControllerEvent(MeshControllerEvent event) {
        // Status codes move the flow forward; codes not listed are ignored, and nothing happens
        // after stop.
        if(!stopped) {
            switch (event.status) {
                case 50:
                    // activity status = connecting
                    activity.updateScanMessage(activity.getString(R.string.scanning_connecting));
                    break;
                case 51:
                    // Status 51 resets the bridge retry count and applies the PIN as the network
                    // key; without a PIN the app is restarted instead. Exceptions from
                    // setNetworkKey are only printed.
                    meshRetryCount = 0;
                    if(pin == null) {
                        Log.d("huohuo", "222222");
                        AppManager.restartApp(activity);
                    } else {
                        try {
                            DeviceController.getInstance().setNetworkKey(pin);
                        } catch (DeviceController.MeshServiceNotConnectedException e) {
                            e.printStackTrace();
                        } catch (DeviceController.MeshNetworkKeyNotSetException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 60:
                    // activity status = associating
                    if (DeviceController.getInstance().isInitialScan() || !LightBulbs.hasBulbs()) {
                        // if no bulbs, start scanning for bulbs
                        activity.updateScanMessage(activity.getString(R.string.scanning_bulbs));
                        startAssociation();
                    } else {
                        // With bulbs already stored and not an initial scan, association is
                        // skipped and the stored list is returned.
                        loadSavedBulbs();
                    }
                    break;
                // Posted by onBulbFoundEvent right after associateDevice; e.g. with two bulbs
                // saved the message names bulb 3.
                case 100:
                    Logger.error(logTag, "Association has started: %s - %d", event.toString(), System.currentTimeMillis());
                    activity.setOnMenuItemClickListener(doneClickListener);
                    activity.updateScanMessage(String.format(Locale.US, activity.getString(R.string.scanning_bulb_found), bulbCount + 1));
                    // Each started association adds 14 s to the timeout deadline;
                    // associationInProgress is set only while a timeout thread exists.
                    if (timeoutThread != null) {
                        timeoutThread.extendDeadline(14000);
                        associationInProgress = true;
                    }
                    break;
                // Completion carries the new device id and the bulb's UUID hash, which
                // matchAssociatedDevice uses to find and save the scanned bulb.
                case 102:
                    retryCount = 0;
                    Logger.error(logTag, "=============================================>>>>>>>>>>>>>>>");
                    Logger.error(logTag, "Association has completed: %s - %d", event.toString(), System.currentTimeMillis());
                    // activity status = assign
                    Logger.warn(logTag, "Device associated: 0x%04x", event.targetId);
                    matchAssociatedDevice(event.uuidHash, event.targetId);
                    associationInProgress = false;
                    activity.updateScanMessage(activity.getString(R.string.scanning_additional));
                    activity.showDone();
                    break;
                case 103:
                    // Retries up to three times: retryCount 0, 1 and 2 each retry, and at 3 the
                    // in-progress flag is cleared so other found bulbs can associate.
                    if (retryCount < 3) {
                        // continue to show "associating" notification and attempt to associate the bulb again
                        activity.updateScanMessage(activity.getString(R.string.scanning_bulbs));
                        retryCount++;
                        startAssociation();
                    } else {
                        associationInProgress = false;
                    }
                    break;
                // Shows a short connection-failure toast; no retry is started here.
                case -1:
                    Toast.makeText(activity, activity.getString(R.string.error_connect_failed), Toast.LENGTH_SHORT).show();
                    Log.d("huohuo", "11111");
                    break;
            }
        }
    }


    /**
     * Skips bulbs already in foundDevices, as judged by ScanInfo equality. While another
     * association runs, the same event is handled again every second until it can start or has
     * been recorded.
     */
    @Subscribe
    public void onBulbFoundEvent(BulbFoundEvent event) {
        final ScanInfo si = new ScanInfo(event.uuid, event.rssi, event.uuidHash);
        if (!foundDevices.contains(si)) {

            if (!associationInProgress) {
                // if no bulb association currently in progress, associate found bulb
                foundDevices.add(si);
                // The bulb is recorded in foundDevices before association is requested, so
                // matchAssociatedDevice can find it by uuidHash when status 102 arrives.
                DeviceController.getInstance().associateDevice(event.uuid);
                // Status 100 goes to bus subscribers such as onMeshControllerEvent, which marks
                // the association as in progress.
                EventBus.getBus().post(new MeshControllerEvent(100));

            } else {
                // if bulb association already in progress, try to associate found bulb again in 1 sec
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBulbFoundEvent(event);
                    }
                }, 1000);
            }

        }
    }

    /**
     * Handles the Done menu item: finishing is refused with a toast while a bulb is
     * mid-association, and only the Done item is reported as consumed.
     */
    private MenuItem.OnMenuItemClickListener doneClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = false;
            if (item.getItemId() == R.id.done) {
                if (!associationInProgress) {
                    finishAssociation();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.scanning_associating_done), Toast.LENGTH_SHORT).show();
                }
                result = true;
            }

            return result;
        }
    };

    /**
     * new Handler() binds to the constructing thread's Looper, so this must run on a Looper thread
     * such as the UI thread. The id listener is set before any scan, and if Bluetooth is off
     * nothing starts until start is called.
     */
    public ScanController(ScanActivity activity, boolean assocOnly) {
        this.activity = activity;
        this.handler = new Handler();

        DeviceController.getInstance().setDeviceIdAssignmentListener(idAssignmentListener);
        if(BluetoothController.getInstance().isEnabled()) {
            Log.d("huohuo", "ScanActivityController init...");
            start(assocOnly);
        }
    }

    /**
     * Called with each bulb's UUID to pick its mesh device id, and records the name saveBulb will
     * later store for it.
     */
    private DeviceController.OnDeviceIdAssignmentListener idAssignmentListener = new DeviceController.OnDeviceIdAssignmentListener() {

        @Override
        public int assignDeviceId(UUID uuid) {
            StringBuilder bulbName = new StringBuilder();
            int deviceId = LightBulbs.fetchNextOrMatchingDeviceId(uuid.toString(), bulbName);
            // bulb device ids start at 32769
            String defaultName =
                    String.format(Locale.US, activity.getString(R.string.bulb_name_default), deviceId - DataObjectBase.DEVICE_ADDR_BASE + 1);
            Logger.error(logTag, "Device Assigned: Device id: %d, Name: %s", deviceId, bulbName);
            // Only ids at or above DEVICE_ADDR_BASE get a name, preferring one filled in by
            // fetchNextOrMatchingDeviceId over the default; e.g. id DEVICE_ADDR_BASE + 2 gets
            // default number 3.
            if (deviceId >= DataObjectBase.DEVICE_ADDR_BASE) {
                if (bulbName.length() > 0) {
                    bulbNames.put(deviceId, bulbName.toString());
                } else {
                    bulbNames.put(deviceId, defaultName);
                }
            }
            return deviceId;
        }
    };

    /**
     * Releases the mesh services and turns the adapter off and on again after repeated empty
     * bridge scans. After disabling, it checks every 5 s until the adapter is off, enables it, and
     * scans again 5 s later. If the adapter is already off, nothing is scheduled.
     */
    private void restartBluetooth() {
        DeviceController.getInstance().releaseServices();
        final BluetoothAdapter ba = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        activity.updateScanMessage(activity.getString(R.string.scanning_restart_ble));
        if (ba.isEnabled()) {
            ba.disable();

            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ba.isEnabled()) {
                        ba.enable();
                        activity.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("huohuo", "scanForMeshBridge12222");
                                scanForBridge();
                            }
                        }, 5000);
                    }
                    else
                    {
                        activity.getHandler().postDelayed(this, 5000);
                    }

                }
            }, 5000);
        }
    }

    /**
     * A stored config supplies the PIN and starts the bridge scan; without one, the PIN fragment
     * is shown with this controller as its listener, and onPinEntered leads back here.
     */
    private void requestPinOrScan() {
        Config config = loadConfig();
        if (config != null) {
            pin = config.getNetworkKey();
            Log.d("huohuo", "scanForMeshBridge33333");
            scanForBridge();
        } else {
            this.config = null;
            activity.showPinFragment(this);
        }
    }

    /**
     * Loads the default config once and reuses it; a null result is tried again on the next call.
     */
    private Config loadConfig() {
        if (config == null) {
            config = Config.loadDefaultConfig();
        }
        return config;
    }

    /**
     * The scan connects to the first bridge found and reports back through onScanCompleted;
     * foundDevices is cleared so the new scan starts with no recorded bulbs.
     */
    private void startScanning(String pin) {
        DeviceController.setConnectToFirst(true);
        DeviceController.getInstance().startDefaultScan(this);
        foundDevices.clear();
        activity.showScanningFragment(pin);
    }

    private void scanForBridge() {
        startScanning(null);
    }


    /**
     * Logs analytics and enables the discovery filter on every call, but only the first call of a
     * phase shows the fragment and starts or extends the timeout thread.
     */
    private void startAssociation() {
        AnalyticsController.logEvent(AnalyticsController
                .AnalyticsEvent.NEW_BULB_SCAN);
        DeviceController.getInstance().setDiscoveryFilterEnabled(true);
        if (!associating) {
            activity.showScanningFragment("Associating Devices");
            if (timeoutThread == null) {
                timeoutThread = createTimeoutThread();
                timeoutThread.start();
            } else {
                timeoutThread.extendDeadline(14000);
            }
            associating = true;
        }
    }

    /**
     * Saves the first found bulb whose uuidHash matches, storing the assigned id in extraFlags;
     * with no match, nothing is saved.
     */
    private void matchAssociatedDevice(int uuidHash, int deviceId) {
        for (ScanInfo si : foundDevices) {
            if (uuidHash == si.uuidHash) {
                si.extraFlags = deviceId;
                saveBulb(si);
                break;
            }
        }
    }

    /**
     * A bulb is kept only if assignDeviceId named its id. replace() reports whether it was stored,
     * which only affects logging; the bulb is added and counted either way.
     */
    private synchronized void saveBulb(final ScanInfo si) {
        if (bulbNames.containsKey(si.extraFlags))
        {
            LightBulbs bulb = new LightBulbs(si.extraFlags,si.uuid.toString(), bulbNames.get(si.extraFlags));
            boolean stored =bulb.replace();
            if(stored) {
                Logger.debug(logTag, "Added bulb: %s", bulb);
            }
            bulbs.add(bulb);
            storedCount++;
            bulbCount++;
        }
    }

    /**
     * Reads all stored bulbs and finishes the activity with them: DEVICES_ASSOCIATED when
     * assocOnly or on the initial scan, DEVICES_FOUND otherwise. An empty store asks whether to
     * enter a new PIN; No or cancel finishes with SCAN_ACTIVITY_NO_DEVICES and a null list.
     */
    private void loadSavedBulbs() {
        if(!stopped) {
            DataObjectBase.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
                @Override
                public void onDataObjectResult(ArrayList<LightBulbs> bulbs) {
                    Logger.info(logTag, "Light bulbs are: %s", bulbs);
                    if (bulbs != null && bulbs.size() > 0) {
                        if (!DeviceController.getInstance().isInitialScan()) {
                            if (assocOnly) {
                                finishWithResult(bulbs, ScanActivity.SCAN_ACTIVITY_DEVICES_ASSOCIATED);
                            } else {
                                finishWithResult(bulbs, ScanActivity.SCAN_ACTIVITY_DEVICES_FOUND);
                            }
                        } else {
                            deliverBulbs(bulbs);
                        }
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.no_bulbs))
                                .setMessage(activity.getString(R.string.new_pin))
                                .setPositiveButton(activity.getText(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.showPinFragment();
                                    }
                                })
                                .setNegativeButton(activity.getText(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishWithResult(null, ScanActivity.SCAN_ACTIVITY_NO_DEVICES);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finishWithResult(null, ScanActivity.SCAN_ACTIVITY_NO_DEVICES);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Runs on the timeout thread or the UI thread. Saved bulbs are handed over once when
     * storedCount matches bulbs.size(); otherwise it checks again every 500 ms on the UI thread
     * while not stopped. With no new bulbs it loads the stored list directly.
     */
    private void finishAssociation() {

        if(!stopped) {
            associating = false;
            DeviceController.getInstance().setDiscoveryFilterEnabled(false);
            if (bulbs.size() > 0) {
                if (storedCount == bulbs.size() && !resultDelivered) {
                    // Checked again under the class lock because the timeout thread and the Done
                    // button can both reach this point.
                    synchronized (ScanController.class) {
                        if (!resultDelivered) {
                            resultDelivered = true;
                            loadSavedBulbs();
                        }
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishAssociation();
                                }
                            });
                        }
                    }, 500);
                }
            } else {
                loadSavedBulbs();
            }
        }
    }

    /**
     * Called from the timeout thread when back was requested.
     */
    private void returnToPin() {
        associating = false;
        activity.showPinFragment();
    }

    /**
     * The error screen's retry resets meshRetryCount so the full rescan-then-restart sequence runs
     * again.
     */
    private void showError(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showErrorFragment(msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        meshRetryCount = 0;
                        Log.d("huohuo", "scanForMeshBridge44444");
                        ScanController.this.scanForBridge();
                    }
                });
            }
        });
    }

    /**
     * Finishes on the UI thread with DEVICES_ASSOCIATED.
     */
    private void deliverBulbs(final ArrayList<LightBulbs> bulbs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(bulbs, ScanActivity.SCAN_ACTIVITY_DEVICES_ASSOCIATED);
            }
        });
    }

    /**
     * Logs the associated bulb count only for non-empty successful results; the activity is
     * finished for every result, including a null list.
     */
    private void finishWithResult(final ArrayList<LightBulbs> bulbs, final int result) {
        if (bulbs != null && !bulbs.isEmpty() && (ScanActivity.SCAN_ACTIVITY_DEVICES_ASSOCIATED == result || ScanActivity.SCAN_ACTIVITY_DEVICES_FOUND == result)) {
            AnalyticsController.logAssociatedBulbCount();
        }
        activity.finishActivityWithResult(bulbs, result);
    }

    private ScanTimeoutThread createTimeoutThread() {
        return new ScanTimeoutThread();
    }

    /**
     * Clears stopped so a controller can run again after stop. assocOnly goes straight to
     * association with Done visible; otherwise the PIN or the bridge scan comes first.
     */
    public void start(boolean assocOnly) {
        stopped = false;
        if (assocOnly) {
            this.assocOnly = assocOnly;
            startAssociation();
            activity.showDone();
        } else {
            requestPinOrScan();
        }
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Polls in a tight loop until the soft deadline has passed with no association in progress, or
     * until the hard limit; then it calls finishAssociation from this thread.
     */
    class ScanTimeoutThread extends Thread {
        /**
         * Soft deadline: 15 s from creation, pushed out 14 s per association start; e.g. created
         * at t, one start gives t + 29 s.
         */
        public volatile long deadline = System.currentTimeMillis() + 15000L;
        /**
         * Hard limit of 70 s + 35 s = 105 s from creation; past it, an association in progress no
         * longer keeps the thread alive.
         */
        public long hardDeadline = System.currentTimeMillis() + 1000L * 70L + 1000L * 35L;
        public boolean done = false;
        public volatile boolean backRequested = false;

        private ScanTimeoutThread() {
        }

        public synchronized void extendDeadline(long millis) {
            deadline += millis;
        }

        @Override
        public void run() {
            // Keeps running while before the soft deadline and not done, or while an association
            // is in progress and the hard limit has not been reached.
            while ((deadline > System.currentTimeMillis() && !done) ||
                    (associationInProgress && hardDeadline > System.currentTimeMillis())) {

                // An interrupt ends the wait early and still finishes the association.
                if (Thread.interrupted()) {
                    break;
                }

                // Back ends the phase without finishAssociation and returns to the PIN screen.
                if (backRequested) {
                    returnToPin();
                    done = true;
                    return;
                }
            }
            done = true;
            finishAssociation();
        }
    }
}
