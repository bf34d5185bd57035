/*
 * Runs an over-the-air firmware update of a mesh light bulb picked from a list. On creation it
 * fetches update metadata, parses it into FirmwareUpdateInfo entries, downloads missing images and
 * prepares the shared OtaUpdateManager. Tapping an updatable bulb takes a wake lock and sends a
 * mesh status request. Whatever the outcome, the mesh services are then released, and a mesh event
 * starts a scan for the OTA device, a connection with timeout and retries, a chain of CS block
 * reads and the image upload. The callbacks share fields such as mBulb, mFilePath, mBleDevice,
 * mCrystalTrim and mUserKey, so they must run in that order.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.colleagues.BluetoothController;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.bll.colleagues.MeshCommands;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.bll.helpers.REST;
import com.dalvinix.homebrite.bll.ota.IOtaMessageListener;
import com.dalvinix.homebrite.bll.ota.State;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.FirmwareAdapter;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppManager;
import unnamed.CsKeyParser;
import unnamed.EventBus;
import unnamed.FirmwareSection;
import unnamed.Logger;
import unnamed.MeshControllerEvent;
import unnamed.OtaUpdateManager;
import unnamed.UserKeyConfig;

/**
 * Listens for menu clicks, list taps, bulb sync, file downloads, the JSON fetch and OTA manager
 * messages. Several OTA callbacks pass their manager calls to runOnUiThread rather than making
 * them directly.
 */
public class FirmwareFragment extends FragmentBase implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MainActivityController.OnBulbInfoSyncedListener, FILES.OnFileDownloadedListener, REST.OnJSONObjectFetchedListener, IOtaMessageListener {

    /**
     * Seconds startOta waits after connecting before mTimeout disconnects and retries.
     * startDownloading is the only place that cancels it.
     */
    public static final int OTA_CONNECTION_TIMEOUT_SECONDS = 25;
    /**
     * Advertised device name that the LE scan callback compares with equals; every other device is
     * ignored.
     */
    public static final String OTA_BULB_NAME = "Feit Bulb OTA";
    public static final int OTA_PACKET_RETRIES = 5;
    /**
     * Number of restarts mTimeout may trigger before giving up. With 5, the first five timeouts
     * restart the scan and the sixth calls firmwareUpdateFailure.
     */
    public static final int OTA_CONNECTION_RETRIES = 5;
    public static final boolean OTA_DEBUG = false;
    /**
     * After 30 000 ms without a match, mScanTimeout stops the scan. If the status is still
     * SCANNING it alerts the user and restarts the app.
     */
    private static final int OTA_SCAN_TIMEOUT_MS = 30 * 1000;
    private static final boolean DO_RECOVER = true;
    /**
     * Written as 00, an octal literal equal to 0. An mCSVersion of 0 means no build id is known
     * yet, and onCsBlockData then accepts any build id.
     */
    private static final int DEFAULT_CS_VERSION = 00;
    /**
     * Static handler used for every delayed step here: the scan and connection timeouts, retries,
     * and the follow-ups after downloads and after success.
     */
    private static Handler mHandler = new Handler();
    /**
     * Exclusive upper bound for a build id in CsKeyLoadTask; ids outside 1 to 99 load no keys.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;

    /**
     * Taken in rebootToOta. While it is held, an update counts as in progress, which onMeshEvent
     * checks before starting OTA.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Chooses what startOta does. It also lets the scan callback and the scan timeout ignore
     * results once a device has been found.
     */
    private OtaStatus mOtaCurrentStatus = OtaStatus.SCANNING;
    private BluetoothAdapter mBtAdapter;
    private State.OtaState mOtaState;
    private LightBulbs mBulb;

    /**
     * mCSVersion holds the build id read from the bulb, 0 while unknown. mDownloads counts
     * download progress callbacks against mExpectedDownloads, the number of images queued.
     */
    private int mCSVersion = DEFAULT_CS_VERSION, mDownloads = 0, mExpectedDownloads = 0;
    private ArrayList<FirmwareUpdateInfo> mFWUpdates;
    /**
     * Decremented by mTimeout and refilled in startDownloading once transfer control is set.
     */
    private int mConnectionRetries = OTA_CONNECTION_RETRIES;
    private int mPacketRetries = OTA_PACKET_RETRIES;
    /**
     * Set from the bulb's MAC address in beginBulbUpdate, then replaced by the device the OTA scan
     * finds.
     */
    private BluetoothDevice mBleDevice = null;
    /**
     * Six address bytes from the bulb, written as the BT address CS key when that block is read.
     */
    private byte[] mBtAddressData = new byte[6];
    private UserKeyConfig mUserConfig;
    private FirmwareAdapter mAdapter;
    /**
     * Stays -1 until a trim value arrives; startDownloading does nothing while it is -1.
     */
    private int mCrystalTrim = -1;
    /**
     * Local path of the chosen image. It is null when no update matches the bulb, and then
     * startOta does nothing.
     */
    private String mFilePath;
    private String mBtAddress;
    /**
     * Hex user key passed to loadImage; the upload returns false while it is null.
     */
    private String mUserKey;
    private ListView mListView;

    /**
     * Hex strings filled from CS blocks or manager callbacks and passed to loadImage along with
     * the image.
     */
    private String mEncryptionRoot;
    private String mIdentityRoot;

    /**
     * Adapter and update list are built in the constructor so onJSONFetched can fill them whether
     * or not the view exists yet.
     */
    public FirmwareFragment() {
        mAdapter = new FirmwareAdapter();
        mFWUpdates = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        addOptionsMenu(R.menu.fragment_firmware);
        addMenuListener(this);
        super.onCreate(savedInstanceState);
        // Shows progress on the main activity, so it needs the fragment attached. The server's
        // answer comes back through onJSONFetched.
        connectToUpdateServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "Initializing OTA update manager");
        mView = inflater.inflate(R.layout.fragment_firmware, container, false);
        mListView = (ListView) mView.findViewById(R.id.firmware_list);
        mListView.setAdapter(mAdapter);
        getActivity().getActionBar().setTitle(R.string.firmware_update);
        // Taps start an update. Long presses return false and are not consumed.
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mBulb is set even when the bulb cannot be updated. onCrystalTrimUpdate later looks up
        // the update for whichever bulb was tapped last.
        mBulb = mAdapter.getBulb(position);
        if (mAdapter.canUpdateBulb(mBulb)) {
            beginBulbUpdate(position, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so mesh events arriving while the fragment
        // is stopped never reach onMeshEvent.
        EventBus.getBus().register(this);
        if (mWakeLock != null && mWakeLock.isHeld()) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWakeLock != null && mWakeLock.isHeld()) {
        }
    }

    /**
     * Starts the update path. The wake lock taken here is what onMeshEvent checks, OTA mode is
     * flagged in the activity controller, and the status-request queue sends at once from its
     * constructor.
     */
    private void rebootToOta() {
        mWakeLock = getPartialWakeLock();
        getMainActivity().getActivityController().setInOtaUpdateMode(true);
        getMainActivity().updateProgress(getString(R.string.firmware_updating), getString(R.string.firmware_preparing));
        new OtaMeshCommandQueue(mBulb.getTargetId());
    }

    /**
     * Sends one status request to the bulb. On every outcome, including failure and timeout, it
     * stops the mesh queue and releases device services, so the next step never depends on the
     * bulb's reply.
     */
    class OtaMeshCommandQueue extends CommandQueueService.ResultTracker {

        WeakReference<OtaUpdateManager> managerRef = new WeakReference<>(OtaUpdateManager.getInstance());

        public OtaMeshCommandQueue(int targetId) {
            super(targetId, false);
            enqueueMeshCommands();
        }

        /**
         * Reads mBulb from the outer fragment, so mBulb must be set before the queue is built.
         */
        public void enqueueMeshCommands() {
            commandHolders.add(new MeshCommands.CommandHolder(mBulb.getTargetId(), MeshCommands.buildStatusRequest(), true));
            sendQueuedCommands();
        }

        public void sendQueuedCommands() {
            // Without a queue service nothing can be sent. The wake lock is released, so a later
            // mesh event will not start OTA, and the user is sent to the scan screen.
            if (DeviceController.getInstance().getQueueService() == null) {
                mWakeLock.release();
                getMainActivity().hideProgress();
                Log.d("huohuo", "startScanActivity 222222 ");
                getMainActivity().startScanActivity();
            } else {
                if (commandHolders.size() > 0) {
                    // Uses a 7000 ms mesh timeout; this tracker receives the outcome callbacks
                    // below.
                    DeviceController.getInstance().getQueueService().setMeshTimeout(7000).setListener(this).queCommands(commandHolders);
                } else {
                    // An empty list counts as failure, which still ends in stopMeshAndStartOta.
                    logFailure();
                }
            }
        }

        private void stopMeshAndStartOta() {
            Logger.verbose(TAG, "Stopping Mesh and starting OTAU ====>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            // The queue is stopped before the services are released, so no queued mesh command is
            // sent after the services are gone.
            DeviceController.getInstance().getQueueService().stopQueue();
            DeviceController.getInstance().releaseServices();
        }

        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            // always proceed after save command.
            return true;
        }

        @Override
        protected void onTransferComplete() {
            stopMeshAndStartOta();
        }

        @Override
        protected void logMixedResults() {
            super.logMixedResults();
            stopMeshAndStartOta();
        }

        @Override
        protected void logTimeout() {
            super.logTimeout();
            stopMeshAndStartOta();
        }

        @Override
        protected void logAllFailed() {
            super.logAllFailed();
            stopMeshAndStartOta();
        }

        @Override
        protected void logFailure() {
            super.logFailure();
            stopMeshAndStartOta();
        }
    }


    @Override
    public void onDestroy() {
        // The manager is a shared singleton, so leaving the screen releases it. The check skips
        // the release when mContext is null.
        if (OtaUpdateManager.getInstance() != null && mContext != null) {
            OtaUpdateManager.getInstance().release(mContext);
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Retry works only once a bulb has been chosen. The status goes back to SCANNING so
        // restartOta scans again before connecting.
        if (menuItem.getItemId() == R.id.retry_ota && mBleDevice != null) {
            mOtaCurrentStatus = OtaStatus.SCANNING;
            restartOta();
        }
        return false;
    }

    @Override
    public void onBtAddressUpdate(String btAddress) {
        Logger.info(TAG, "Update target is: " + btAddress);
    }

    @Override
    public void onCrystalTrimUpdate(int value) {
        // A trim from the manager that is not -1 lets startDownloading proceed.
        mCrystalTrim = value;
        Logger.debug(TAG, "Set timer trim to: " + value);
        // Looks up the update with force true and queues its user key bytes as the user key CS
        // key. Their hex form is kept for loadImage.
        FirmwareUpdateInfo update = mAdapter.getUpdateForBulb(mBulb, true);

        if (update != null) {
            mUserKey = update.getUserKeyString();
            setMergedCskeyValue(State.ReadCsBlockState.READ_CS_USER_KEY.valueOf(),
                    update.userKeys);
        }

    }

    @Override
    public void onIdentityRootUpdate(String value) {
        mIdentityRoot = value;
        Logger.info(TAG, "Identity Root(whatever that is) is: " + value);
    }

    @Override
    public void onEncryptionRootUpdate(String value) {
        mEncryptionRoot = value;
        Logger.info(TAG, "Encryption Root(whatever that is) is: " + value);
    }

    @Override
    public void onBootloaderVersionUpdate(String version) {
        Logger.info(TAG, "Bootloader Version is: " + version);
    }

    @Override
    public void onCsrOtaVersionUpdate(String version) {
        try {
            // Only OTA versions above 4 start the CS block read chain. Version text that is not a
            // number is printed, and no blocks are read.
            if (Integer.parseInt(version) > 4) {  //depending on what ota version
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateManager.getInstance().readCsBlock();
                    }
                });
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSoftwareVersionUpdate(String version) {
        Log.d(TAG, String.format("Software Version is: %s", version));
    }

    @Override
    public void onApplicationVersionUpdate(String version) {
        Log.d(TAG, String.format("App Version is: %s", version));
    }

    @Override
    public void onOtaMessageUpdate(int errorMessageId) {
        String message = "Error id:=" + errorMessageId;
        switch (errorMessageId) {
            // failed to transfer a data block
            case 7:
                Logger.error(TAG, "FAILED TO TRANSFER DATA BLOCK!");
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is hidden on the UI thread; the wake lock and the manager are
                        // not touched here.
                        getMainActivity().hideProgress();
                    }
                });
                break;
            default:
                Logger.error(TAG, "ERROR: %s", message);
                break;
        }
    }

    @Override
    public void onConnectionStateUpdate(int state) {
        // Each handled state resets mCSVersion to 0, so the next build id block is accepted
        // whatever its value.
        if (2 == state) {
            mCSVersion = DEFAULT_CS_VERSION;
            Logger.info(TAG, "Connected to device!");
            getMainActivity().updateProgress(getString(R.string.firmware_updating), getString(R.string.firmware_configuring));
        } else if (3 == state) {
            mCSVersion = DEFAULT_CS_VERSION;
            Logger.info(TAG, "Disconnected from device!");
        } else if (-1 == state) {
            mCSVersion = DEFAULT_CS_VERSION;
            Logger.info(TAG, "Something bad must have happened, mode is: REMOTE_DEVICE_INVALID_MODE!");

            // mOtaRestries starts at 3 and is pre-decremented, which allows two retries: 3 to 2
            // and 2 to 1 retry, while 1 to 0 only alerts. Each retry unpairs the device, rebuilds
            // the manager and repeats the mesh status step.
            if (--mOtaRestries > 0) {
                if (mBleDevice != null) {
                    unpairBulb(mBleDevice);
                }
                OtaUpdateManager.getInstance().release(getActivity());
                initOtaManager(); //reset and retry.
                rebootToOta();
                getMainActivity().alert(R.string.firmware_connect_failed);
            } else {
                getMainActivity().alert(R.string.firmware_connect_failed);
            }
        }
    }

    /**
     * Starts at 3; onConnectionStateUpdate shows how many retries that gives.
     */
    private int mOtaRestries = 3;

    @Override
    public void onOtaStateUpdate(State.OtaState state) {
        mOtaState = state;
        switch (state) {
            case STATE_OTA_SET_TRANSFER_CTRL:
                // Transfer control being set is when the image is loaded and the upload begins,
                // provided the trim and user key are known.
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                firmwareUpdateSuccess();
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                firmwareUpdateFailure();
                break;
            default:
                Logger.info(TAG, "onOtaStateUpdate state: %d", state.valueOf());
                break;
        }
    }

    @Override
    public void onOtaProgressUpdate(int progress, int total, int sentNumber) {
        getMainActivity().updateProgress(getString(R.string.firmware_sending_update), getString(R.string.firmware_transferring_data), progress);
        // The packet retry budget is refilled whenever progress arrives.
        mPacketRetries = OTA_PACKET_RETRIES;

    }


    @Override
    public void onBondStateUpdate(int state) {
        // On state 17, which the code logs as bonded, the manager reconnects and rediscovers
        // services.
        if (state == 17) {
            Logger.info(TAG, "Bonded with device!");
            OtaUpdateManager.getInstance().reconnect();
            OtaUpdateManager.getInstance().discoverServices();
        } else if (state == 16) {
            Logger.info(TAG, "Bonding with device!");
        } else if (state == 18) {
            Logger.error(TAG, "Failed to bond with device!");
        }
    }

    @Override
    public void onOtaTransferControlStatus(short state) {
        switch (state) {
            case 0:
                // Status 0 with a bootloader present requests the next data transfer.
                final OtaUpdateManager managerRef = OtaUpdateManager.getInstance();
                if (managerRef.isBootloaderPresent()) {
                    managerRef.requestDataTransfer();
                }
                break;

            case 1:
                OtaUpdateManager otaRef = OtaUpdateManager.getInstance();
                // Status 1 in the bootloader enables notifications and asks for the versions. If
                // OTAU is supported it issues four CS key reads, each followed by a data transfer
                // request. onOtauStarted then selects the application and starts transfer control.
                if (otaRef.isBootloaderPresent()) {
                    // Update while still in bootloader
                    otaRef.enableTransferControlNotification();
                    otaRef.requestOtaVersion();
                    otaRef.requestBootloaderVersion();

                    // If OTAU is supported...
                    if (otaRef.isOtauSupported()) {
                        otaRef.writeReadCsKeyBootloader(21, 1);
                        otaRef.requestDataTransfer();

                        otaRef.writeReadCsKeyBootloader(22, 2);
                        otaRef.requestDataTransfer();

                        otaRef.writeReadCsKeyBootloader(23, 17);
                        otaRef.requestDataTransfer();

                        otaRef.writeReadCsKeyBootloader(24, 18);
                        otaRef.requestDataTransfer();
                    }
                    onOtauStarted();
                }
                break;

            case 3:
                break;

            case 4:
                Logger.info(TAG, "Complected Transfer!");
                break;

            case 5:
                Logger.info(TAG, "Complected Transfer!");
                break;

            case 6:
                Logger.info(TAG, "Complected Transfer!");
                break;

            case 15:
                Logger.info(TAG, "Transfer in progress..");
                break;

            default:
                Logger.info(TAG, "Unknown Transfer!");
                break;
        }
    }

    @Override
    public void onCsBlockData(byte[] data) {
        // At least two bytes are needed, since the build id and the trim are each read from
        // data[0] and data[1].
        if (data == null || data.length == 0 || data.length == 1) {
            return;
        }

        // If OTA process was interrupted we need to get the build id so that we can query
        // our Cs_Key database properly. FIRST thing to do after OTA actually
        // begins is to check the build id.
        State.ReadCsBlockState s = State.getReadCsBlockState();
        // With no current read state there is no chain running, so nothing is stored or advanced.
        if (s == null) {
            return;
        }
        // Once a build id is known (non-zero), a larger one is ignored. With mCSVersion 5, a block
        // {7, 0} gives 7 and returns without advancing; a block with the same or a smaller id goes
        // on.
        if (s == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID && mCSVersion < ((data[1] << 8) | data[0]) && mCSVersion != 0) {
            return;
        }

        switch (s) {
            case READ_CS_BLOCK_BUILD_ID:
                // Read as little endian: bytes {0x05, 0x00} give 5. This case returns without
                // advancing; CsKeyLoadTask advances the chain after its keys load.
                mCSVersion = (data[1] << 8) | data[0];
                Logger.debug(TAG, "Loading ps keys");
                CsKeyLoadTask csLoadTask = new CsKeyLoadTask();
                csLoadTask.execute(new Integer[]{mCSVersion});
                return;
            case READ_CS_BLOCK_BT_ADDRESS:
                // Writes the six bytes taken from the bulb in beginBulbUpdate, not the bytes just
                // read.
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(),
                        mBtAddressData);
                break;
            case READ_CS_BLOCK_XLST:
                // Masked little endian, so {0x2A, 0x01} gives 0x012A, which is 298. A value here
                // also lets startDownloading run.
                mCrystalTrim = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
                setMergedCskeyValue(
                        State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
                break;
            case READ_CS_USER_KEY:
                // %02x gives two lowercase hex digits per byte, even for negative bytes: {0x0A,
                // (byte)0xFF} becomes "0aff".
                String userKey = "";
                for (byte aData : data) {
                    userKey += String.format("%02x", aData);
                }
                mUserKey = userKey;
                setMergedCskeyValue(
                        State.ReadCsBlockState.READ_CS_USER_KEY.valueOf(), data);
                break;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                String idRoot = "";
                for (byte aData : data) {
                    idRoot += String.format("%02x", aData);
                }
                mIdentityRoot = idRoot;
                setMergedCskeyValue(
                        State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), data);
                break;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                String encRoot = "";
                for (byte aData : data) {
                    encRoot += String.format("%02x", aData);
                }
                mEncryptionRoot = encRoot;
                setMergedCskeyValue(
                        State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), data);
                break;
            default:
                break;
        }
        // Every handled case, and the default case, advances the read state and requests the next
        // block, so each block's arrival triggers the next read.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaUpdateManager.getInstance().advanceReadCsBlockState();
                OtaUpdateManager.getInstance().readCsBlock();
            }
        });
    }

    @Override
    public void onOtauEnabled(boolean enabled) {
        // Resets the application on the bulb whatever value of enabled is reported.
        OtaUpdateManager.getInstance().resetApplication();
    }

    @Override
    public void onOtauStarted() {
        // setApplicationId reads mUserConfig, which initOtaManager fills one second after
        // downloads finish. It must be loaded before this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setApplicationId();

                if (OtaUpdateManager.getInstance() != null) {
                    OtaUpdateManager.getInstance().startTransferControl();
                }
            }
        });
    }

    @Override
    public void onJSONFetched(JSONObject json) {
        // null means the fetch failed; serverFail then leaves the screen and alerts.
        if (json == null) {
            serverFail();
        } else {
            // Bulb sync starts alongside parsing. mBulbsSynced decides whether onFilesDownloaded
            // hides the progress.
            mBulbsSynced = false;
            getMainActivity().getActivityController().requestBulbInfoSync(this);
            try {
                JSONObject response = json.getJSONObject("response");
                if (response != null) {
                    JSONArray data = response.getJSONArray("data");
                    if (data != null && data.length() > 0) {
                        JSONObject first = data.getJSONObject(0);
                        if (first != null) {
                            JSONArray updateArray = first.getJSONArray("updates");
                            int updateCount = updateArray.length();

                            for (int i = 0; i < updateCount; i++) {
                                JSONObject update = (JSONObject) updateArray.get(i);
                                try {
                                    // Entries of any other type are skipped.
                                    if ("feit_ota_update".equals(update.getString("type"))) {
                                        // Integer.decode accepts decimal or 0x-prefixed hex. A bad
                                        // hardware or firmware number ends the whole parse through
                                        // the outer catch, and no adapter data is set.
                                        int hw = Integer.decode(update.getString("target_hardware"));
                                        int fw = Integer.decode(update.getString("firmware_version"));
                                        String fwUri = update.getString("uri");
                                        JSONArray jUserKeys = update.getJSONArray("user_keys");
                                        if (jUserKeys != null && jUserKeys.length() > 0) {
                                            // Each key's low 16 bits are stored big-endian. Key
                                            // 0x0102 goes through putInt as {00, 00, 01, 02} and
                                            // keeps {01, 02}; the FirmwareUpdateInfo constructor
                                            // then swaps each pair.
                                            byte[] userKeys = new byte[jUserKeys.length() * 2];  // 2 bytes per key number
                                            int byteIndex = 0;
                                            int keyCount = jUserKeys.length();

                                            for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                                                try {
                                                    int value = Integer.decode(jUserKeys.getString(keyIndex));
                                                    ByteBuffer buffer = ByteBuffer.allocate(4);
                                                    buffer.putInt(value);
                                                    byte[] valueBytes = buffer.array();
                                                    userKeys[byteIndex] = valueBytes[2];
                                                    userKeys[byteIndex + 1] = valueBytes[3];
                                                } catch (NumberFormatException ex) {
                                                    ex.printStackTrace();
                                                }
                                                // Advanced even when a key fails to decode, so that
                                                // key's slot stays {0, 0} and later keys keep their
                                                // positions.
                                                byteIndex += 2;
                                            }
                                            // Updates with no user keys are dropped.
                                            mFWUpdates.add(new FirmwareUpdateInfo(hw, fw, fwUri, userKeys, mContext));
                                        }
                                    }
                                } catch (NumberFormatException nex) {
                                    nex.printStackTrace();
                                    getMainActivity().hideProgress();
                                    if (mWakeLock != null && mWakeLock.isHeld()) {
                                        mWakeLock.release();
                                    }
                                    return;
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                    getMainActivity().hideProgress();
                                    if (mWakeLock != null && mWakeLock.isHeld()) {
                                        mWakeLock.release();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                getMainActivity().hideProgress();
                return;
            }
            mAdapter.setUpdateData(mFWUpdates);
            mDownloads = 0;

            ArrayList<String> filesToDownload = new ArrayList<>();
            ArrayList<File> downloadedFiles = new ArrayList<>();

            for (FirmwareUpdateInfo fwv : mFWUpdates) {
                Logger.warn(TAG, "File exists: %s at path: %s", FILES.fileExists(fwv.filePath), fwv.filePath);
                // Images already on disk, or whose URL is already queued, go to downloadedFiles
                // instead, so a URL listed twice downloads once.
                if (!FILES.fileExists(fwv.filePath) && !filesToDownload.contains(fwv.uri)) {
                    filesToDownload.add(fwv.uri);
                } else {
                    downloadedFiles.add(new File(fwv.uri));
                }
            }

            // With nothing to download, onFilesDownloaded runs directly, so the same follow-up
            // happens either way.
            mExpectedDownloads = filesToDownload.size();
            if (mExpectedDownloads > 0) {
                getMainActivity().updateProgress(getString(R.string.firmware_checking_updates), getString(R.string.firmware_download_updates));
                FILES.downloadFiles(filesToDownload.toArray(new String[mExpectedDownloads]), mContext, this);
            } else {
                onFilesDownloaded(downloadedFiles);
            }
        }
    }

    @Override
    public void onFileDownloadProgressUpdate(int percentComplete) {
        // Counts callbacks, not percent: the toast shows when the number of calls reaches the
        // number of queued files.
        if (mExpectedDownloads == ++mDownloads) {
            Toast.makeText(mContext, R.string.firmware_updates_downloaded, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFilesDownloaded(ArrayList<File> downloadedFiles) {
        if (downloadedFiles == null) {
            serverFail();
        } else {
            mFilesDownloaded = true;
            // Creates the manager if needed and loads the user key config after a delay. Progress
            // is hidden 1.5 s later only if bulb sync has finished by then.
            initOtaManager();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBulbsSynced && getMainActivity() != null) {
                        getMainActivity().hideProgress();
                    }
                }
            }, 1500);
        }

    }

    /**
     * Written in listener callbacks and read inside runnables posted to the handler.
     */
    private volatile boolean mFilesDownloaded = false;
    private volatile boolean mBulbsSynced = false;

    @Override
    public void onBulbInfoSycned(final ArrayList<LightBulbs> syncedBulbs, boolean allSynced) {
        // Refreshes the list on the UI thread; skipped when the fragment has no activity.
        mBulbsSynced = true;
        if (getMainActivity() != null) getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.refresh(syncedBulbs);
            }
        });
    }

    @Subscribe
    public void onMeshEvent(MeshControllerEvent event) {
        switch (event.status) {

            // bulb is ready for OTA
            case 52:
                // only while an update holds the wake lock; the drop after it is the app's own release
                if (mWakeLock == null || !mWakeLock.isHeld()) {
                    break;
                }
                // Goes back to SCANNING so startOta scans for the OTA device rather than
                // connecting to the stored one.
                mOtaCurrentStatus = OtaStatus.SCANNING;
                startOta();
                break;

            default:
                break;
        }
    }

    /**
     * Casts getActivity, so it is null while the fragment is detached.
     */
    public HbMainActivity getMainActivity() {
        return (HbMainActivity) getActivity();
    }

    private void serverFail() {
        // Hides progress, leaves the screen with onBackPressed, then shows the server failure
        // alert, all inside one posted runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getMainActivity().hideProgress();
                getMainActivity().onBackPressed();
                getMainActivity().alert(R.string.firmware_server_failure_title, R.string.firmware_server_failure);
            }
        });
    }

    private void firmwareUpdateSuccess() {

        Logger.info(TAG, "GREAT SUCCESS...bulb firmware updated for bulb: %s", mBulb);

        // Wake lock and manager are released before the alert, so neither is held while the dialog
        // waits on the user.
        mWakeLock.release();

        OtaUpdateManager.getInstance().release(mContext);
        getMainActivity().alert(getString(R.string.firmware_update), getString(R.string.firmware_update_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().updateProgress(getString(R.string.firmware_updating), getString(R.string.firmware_finalize));
                // After the user dismisses the alert, the bond is removed, services released and
                // the adapter restarted. 8000 ms later OTA mode ends and the scan screen opens,
                // and any exception there restarts the app.
                unpairBulb(mBleDevice);
                DeviceController.getInstance().releaseServices();
                BluetoothController.restartAdapter();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // OTA mode ends after the bridge drop of releaseServices, so that drop is no lost connection
                            getMainActivity().getActivityController().setInOtaUpdateMode(false);
                            getMainActivity().hideProgress();
                            getMainActivity().startScanActivity();
                            Log.d("huohuo", "startScanActivity 11111111 ");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppManager.restartAppDefault();
                        }
                    }
                }, 8000);
            }
        });
    }

    private void firmwareUpdateFailure() {
        // Without an attached activity the app is restarted. Otherwise the release and the alert
        // run on the UI thread.
        if (getActivity() == null) {
            if (getMainActivity() != null) {
                getMainActivity().getActivityController().setInOtaUpdateMode(false);
            }
            AppManager.restartAppDefault();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Release throws when the lock is no longer held; that exception is
                        // ignored.
                        mWakeLock.release();
                    } catch (Exception ex) {
                    }
                    if (OtaUpdateManager.getInstance() != null) {
                        OtaUpdateManager.getInstance().release(mContext);
                    }

                    getMainActivity().alert(getString(R.string.firmware_update), getString(R.string.firmware_update_failure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (getMainActivity() != null) {
                                    getMainActivity().hideProgress();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Returns what BluetoothController.removeBond reports; no caller here uses the result.
     */
    private boolean unpairBulb(BluetoothDevice device) {
        return BluetoothController.removeBond(device);
    }

    private void initOtaManager() {
        // Creates the manager only if none exists, so a retry after release gets a fresh one here.
        if (OtaUpdateManager.getInstance() == null) {
            OtaUpdateManager.init(mContext);
        }
        if (mUserConfig == null) {  //should keep the configuration during retry ota.
            // Runs after 1000 ms. The file at userKeyPath is used over the bundled raw resource. A
            // failing raw load is only printed, and the config stays as constructed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUserConfig = new UserKeyConfig();
                    if (FILES.fileExists(OtaUpdateManager.userKeyPath)) {
                        mUserConfig.load(OtaUpdateManager.userKeyPath);
                    } else {
                        try {
                            mUserConfig.load(getResources().openRawResource(R.raw.userkey));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    loadUserKeyConfiguration();
                }
            }, 1000);
        }
    }

    private void setStatusMsg(String msg) {
        final TextView tv = (TextView) mView.findViewById(R.id.firmware_status_text);
        tv.setText(msg);
    }

    private void connectToUpdateServer() {
        // Clears mFilesDownloaded and shows progress before the fetch starts.
        mFilesDownloaded = false;
        getMainActivity().showProgress(R.string.firmware_checking_updates, R.string.firmware_checking_updates);
        MTOneApiController.fetchFirmwareUpdate(this);
    }

    private void beginBulbUpdate(int position, boolean force) {
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
        BluetoothAdapter blAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mBulb = mAdapter.getBulb(position);
        mBtAddress = mBulb.getMacAddress();
        mBtAddressData = mBulb.getMacAddressAsData();
        mBleDevice = blAdapter.getRemoteDevice(mBtAddress);
        // Uses force false here, unlike onCrystalTrimUpdate, which passes true. With no matching
        // update, mFilePath is null and only a toast is shown.
        FirmwareUpdateInfo update = mAdapter.getUpdateForBulb(mBulb, force);
        mFilePath = (update != null) ? update.filePath : null;

        Logger.info(TAG, "Updating bulb with file: " + mFilePath);

        if (mFilePath == null || mBleDevice == null) {
            Logger.warn(TAG, "Bluetooth device or update file is null!");
            Toast.makeText(mContext, getString(R.string.firmware_file_not_found), Toast.LENGTH_SHORT).show();
        } else {
            // Nothing starts until the user confirms.
            getMainActivity().confirm(getString(R.string.firmware_confirm_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rebootToOta();
                }
            });
        }
    }

    /**
     * Starts the LE scan and the 30 s timeout; a match in mLeScanCallback removes the timeout.
     */
    public void startOtaScanning() {
        BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = btManager.getAdapter();
        mBtAdapter.startLeScan(mLeScanCallback);
        mHandler.postDelayed(mScanTimeout, OTA_SCAN_TIMEOUT_MS);
    }

    private Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            if (mBtAdapter != null) {
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
            // If the status is already CONNECTING, the timeout only stops the scan and no alert is
            // shown.
            if (OtaStatus.SCANNING == mOtaCurrentStatus) {
                getMainActivity().alert(getString(R.string.firmware_update), getString(R.string.ota_scan_failed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.restartAppDefault();
                    }
                });
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A name match while already CONNECTING is ignored, so a second advertisement cannot
            // start a second connection.
            if (device.getName() != null && OTA_BULB_NAME.equals(device.getName())) {
                if (OtaStatus.CONNECTING != mOtaCurrentStatus) {
                    mBleDevice = device;
                    mHandler.removeCallbacks(mScanTimeout);
                    mBtAdapter.stopLeScan(this);
                    if (OtaStatus.SCANNING == mOtaCurrentStatus) {
                        mOtaCurrentStatus = OtaStatus.CONNECTING;
                        startOta();
                    }
                }
            }
        }
    };


    /**
     * The two phases of reaching the bulb in update mode; startOta switches on them.
     */
    public static enum OtaStatus {
        SCANNING(0),
        CONNECTING(1);

        /**
         * Cached copy of values(), so callers do not create a new array on each call.
         */
        public static final OtaStatus[] values = values();
        private int code;

        OtaStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public void startOta() {
        // Both must be set: mFilePath by beginBulbUpdate, and mBleDevice by beginBulbUpdate or the
        // scan.
        if (mFilePath != null && mBleDevice != null) {
            HbMainActivity hbMainActivity = getMainActivity();
            switch (mOtaCurrentStatus) {
                case SCANNING:
                    startOtaScanning();
                    break;
                case CONNECTING:
                    if (mBleDevice != null) {
                        // Connect, service discovery and a 25 s mTimeout start together. The
                        // timeout is cancelled only when transfer control is set.
                        WeakReference<OtaUpdateManager> weakRef = new WeakReference<>(OtaUpdateManager.getInstance());
                        if (weakRef.get() != null) {
                            weakRef.get().connect(mBleDevice, this);
                            weakRef.get().discoverServices();
                            mHandler.postDelayed(mTimeout, 1000 * OTA_CONNECTION_TIMEOUT_SECONDS);
                            if (hbMainActivity != null) {
                                hbMainActivity.updateProgress(getString(R.string.firmware_updating), getString(R.string.firmware_connecting));
                            }
                            Logger.info(TAG, "Attempting to up begin update process with device: " + mBleDevice.getAddress());
                        } else {
                            if (hbMainActivity != null) {
                                hbMainActivity.hideProgress();
                            }
                            Logger.error(TAG, "FAILED TO GET AN INSTANCE OF: OtaUpdateManager");
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            Logger.warn(TAG, "Bluetooth device or update file is null!");
            Toast.makeText(mContext, getString(R.string.firmware_file_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the manager and returns to SCANNING; 2000 ms later startOta scans again.
     */
    public void restartOta() {
        reinitialize();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startOta();
            }
        }, 2000);
    }

    public void reinitialize() {
        OtaUpdateManager.getInstance().release(mContext);
        OtaUpdateManager.init(mContext);
        mOtaCurrentStatus = OtaStatus.SCANNING;
    }

    /**
     * Fires when the connection has not reached transfer control within
     * OTA_CONNECTION_TIMEOUT_SECONDS.
     */
    Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (OtaUpdateManager.getInstance() != null) {
                OtaUpdateManager.getInstance().disconnect();
            }
            // restartOta runs before the decrement. With retries at 5, timeouts one to five
            // restart the update and the sixth fails it.
            if (mConnectionRetries > 0) {
                restartOta();
                mConnectionRetries--;
            } else {
                firmwareUpdateFailure();
            }
        }
    };

    private void startDownloading() {
        // Needs the image path, the bulb address and a trim value. If any is missing nothing
        // happens, and the pending mTimeout later retries.
        if (mFilePath != null && mBtAddress != null && -1 != mCrystalTrim) {
            Logger.info(TAG, "Downloading Image!");
            mConnectionRetries = OTA_CONNECTION_RETRIES;
            mHandler.removeCallbacks(mTimeout);
            // Clears queued manager requests before the upload task loads the image.
            OtaUpdateManager.getInstance().clearRequests();
            new FirmwareImageUploadTask().execute(new String[]{mFilePath});
        }
    }

    /**
     * One update entry from the server: hardware and firmware numbers, image URL, local file path
     * and user keys.
     */
    public static class FirmwareUpdateInfo {
        public static final String logTag = FirmwareUpdateInfo.class.getSimpleName();
        public int hardwareVersion;
        public int firmwareVersion;
        public String uri;
        public String filePath;
        public byte[] userKeys;
        public String userKeyString;

        public FirmwareUpdateInfo(int hw, int fw, String url, byte[] userKeys, Context ctx)
                throws MalformedURLException {
            this.hardwareVersion = hw;
            this.firmwareVersion = fw;
            this.uri = url;
            URL fileUrl = new URL(url);
            // The file path is the app files directory plus the URL's path, so a URL whose path is
            // /fw/a.img maps to filesDir/fw/a.img.
            this.filePath = ctx.getFilesDir().getAbsolutePath() + fileUrl.getFile();

            this.userKeys = userKeys;
            // Swap each pair of userkeys from ...
            // [b0][b1][b2][b3][b4][b5]...[bN]
            // to this...
            // [b1][b0][b3][b2][b5][b4]...[bN]
            int length = this.userKeys.length;
            // Needs an even length, which onJSONFetched gives with two bytes per key; an odd
            // length would index past the end. The array is swapped in place, so the caller's
            // array changes too.
            byte temp;
            for (int i = 0; i < length; i += 2) {
                temp = this.userKeys[i + 1];
                this.userKeys[i + 1] = this.userKeys[i];
                this.userKeys[i] = temp;
            }
            // Fills userKeyString once at construction.
            getUserKeyString();
        }

        /**
         * Rebuilds and caches the hex string on each call: swapped bytes {02, 01} give "0201".
         */
        public String getUserKeyString() {
            StringBuilder sb = new StringBuilder();
            for (byte b : userKeys) {
                sb.append(String.format("%02x", b));
            }
            userKeyString = sb.toString();
            Logger.info(logTag, "User key is: %s", userKeyString);
            return userKeyString;
        }

        @Override
        public String toString() {
            return "FWVersionHolder{" +
                    "mHardwareVersion=" + hardwareVersion +
                    ", mFirmwareVersion=" + firmwareVersion +
                    ", mURI='" + uri + '\'' +
                    ", mFilePath='" + filePath + '\'' +
                    ", mUserKeys=" + Arrays.toString(userKeys) +
                    ", mUserKeyString=" + userKeyString +
                    '}';
        }
    }

    /**
     * Reads the image file off the UI thread and hands it to the OTA update manager.
     */
    class FirmwareImageUploadTask extends AsyncTask {

        /**
         * Manager reference captured when the task is built, before the upload starts.
         */
        WeakReference<OtaUpdateManager> managerRef = new WeakReference<>(OtaUpdateManager.getInstance());

        @Override
        protected Object doInBackground(Object[] objArray) {
            return uploadImage((String[]) objArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((Boolean) result);
        }

        /**
         * Reads the whole image into one array sized from the file length and passes it to
         * loadImage with the address, trim, roots and user key. Returns false for a missing file,
         * a null user key or any IO error.
         */
        protected Boolean uploadImage(String... filePath) {
            File imgFile = new File(filePath[0]);
            int size = (int) imgFile.length();
            byte[] data = new byte[size];
            boolean uploaded = false;

            try {
                if (mUserKey != null) {
                    if (imgFile.exists()) {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imgFile));
                        buf.read(data, 0, data.length);
                        if (managerRef.get() != null) {
                            uploaded = managerRef.get().loadImage(data, mBtAddress, mCrystalTrim, mIdentityRoot,
                                    mEncryptionRoot, mUserKey);
                        }
                        buf.close();
                    }
                } else {
                    Logger.error(TAG, "Userkeys cannot be null!");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                uploaded = false;
            } catch (IOException e) {
                e.printStackTrace();
                uploaded = false;
            }
            return uploaded;
        }

        /**
         * On success it sends the first chunk; on failure it only releases the wake lock.
         */
        protected void handleUploadResult(Boolean result) {
            if (result && managerRef.get() != null) {
                managerRef.get().sendNextChunk();
            } else {
                mWakeLock.release();
            }
        }
    }

    /**
     * Loads CS keys for a build id off the UI thread and, if they load, resumes the CS block
     * chain.
     */
    class CsKeyLoadTask extends AsyncTask {
        private String cskeyFilePath;

        private CsKeyLoadTask() {
        }

        @Override
        protected Object doInBackground(Object[] objArray) {
            return loadCsKeys((Integer[]) objArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleCsKeyLoadResult((Boolean) result);
        }

        /**
         * The build id must be 1 to 99. A key database at CsKeyParser.DB_PATH is parsed for that
         * id; without it, the bundled raw database is parsed with id 0. An empty result or any
         * parse or IO error returns false.
         */
        protected Boolean loadCsKeys(Integer... buildId) {
            InputStream is = null;
            Log.w("OTAUpdateActivity", "Cskey build id is:" + buildId[0]);
            if (buildId[0] <= 0 || buildId[0] >= MAX_CS_KEY_NUMBER) {
                Log.e("OTAUpdateActivity", "Cskey build id is not right," + buildId[0]);
                return false;
            }
            File file = new File(CsKeyParser.DB_PATH);
            try {
                ArrayList<FirmwareSection> cskeyList;
                CsKeyParser parser = new CsKeyParser();

                if (file.exists()) {
                    is = new FileInputStream(file);
                    cskeyList = (ArrayList<FirmwareSection>) parser.parse(is, buildId[0]);
                    cskeyFilePath = file.getPath();
                } else {
                    is = mContext.getResources().openRawResource(R.raw.cskey_db);
                    cskeyList = (ArrayList<FirmwareSection>) parser.parse(is, 0);
                }

                is.close();
                is = null;

                if (cskeyList != null && cskeyList.size() > 0) {
                    // Keys go to the manager, where setMergedCskeyValue later finds them by id.
                    OtaUpdateManager.getInstance().setCsKeys(cskeyList);
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        return false;
                    }
                }
                e.printStackTrace();
                return false;
            } catch (XmlPullParserException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Only success advances the chain past the build id; on false, no further CS block is
         * read.
         */
        protected void handleCsKeyLoadResult(Boolean result) {
            if (result) {
                OtaUpdateManager.getInstance().advanceReadCsBlockState();
                OtaUpdateManager.getInstance().readCsBlock();
            }
        }
    }

    /**
     * Copies the first key entry with this id into a new FirmwareSection, fills its data with
     * data.length bytes and queues it as pending. With no key list or no match, nothing is queued.
     * System.arraycopy throws if data is longer than the entry's buffer.
     */
    private void setMergedCskeyValue(int cskeyId, byte[] data) {
        ArrayList<FirmwareSection> cskeyList = OtaUpdateManager.getInstance().getCsKeys();
        if (cskeyList == null) {
            return;
        }
        for (FirmwareSection entry : cskeyList) {
            if (entry.id == cskeyId) {
                FirmwareSection cskeyItem = new FirmwareSection(entry.name, entry.id, entry.offset, entry.length);

                System.arraycopy(data, 0, cskeyItem.data, 0, data.length);
                OtaUpdateManager.getInstance().addPendingCsKey(cskeyItem);
                break;
            }
        }
    }

    /**
     * Application types 1 and 4 both write application 1; any other type writes nothing.
     */
    private void setApplicationId() {
        //Determine which application to upgrade
        if (mUserConfig.getApplicationType() == 1) {
            OtaUpdateManager.getInstance().
                    writeCurrentApplication(1);
        } else if (mUserConfig.getApplicationType() == 4) {
            OtaUpdateManager.getInstance().
                    writeCurrentApplication(1);
        }
    }

    /**
     * Needs mUserConfig, so it runs at the end of the delayed load in initOtaManager.
     */
    private void loadUserKeyConfiguration() {
        if (OtaUpdateManager.getInstance() != null) {
            // OTAU stays enabled only for OTAU modes 2 and 4
            if (mUserConfig.getOtauMode() != 2 && mUserConfig.getOtauMode() != 4) {
                OtaUpdateManager.getInstance().setOtauEnabled(false);
            } else {
                OtaUpdateManager.getInstance().setOtauEnabled(true);
            }

        }
    }
}
