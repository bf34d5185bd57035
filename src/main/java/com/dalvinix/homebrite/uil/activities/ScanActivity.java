/*
 * Runs the Bluetooth scan and pairing screens and hands the outcome back to the caller as a result
 * code plus the static found-bulbs list. onCreate builds a ScanController and a Handler; the
 * Handler's two messages run the Bluetooth check and start the controller. onResume triggers that
 * check once and asks about the coarse location permission. The PIN, scanning and error screens
 * are swapped in by public methods that pass the controller along as listener. The finish methods
 * set the result before they call finish. The controller is on the event bus only between onStart
 * and onStop, and onDestroy drops pending messages and stops it.
 */
package com.dalvinix.homebrite.uil.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.uil.fragments.scanning.ErrorFragment;
import com.dalvinix.homebrite.uil.fragments.scanning.PinFragment;
import com.dalvinix.homebrite.uil.fragments.scanning.ScanningFragment;
import com.tuya.smart.utils.DialogUtil;
import com.tuyasmart.stencil.app.StencilApp;
import com.tuyasmart.stencil.utils.CheckPermissionUtils;

import java.util.ArrayList;

import unnamed.AppManager;
import unnamed.ChannelUtil;
import unnamed.EventBus;
import unnamed.ScanController;
import unnamed.ToastUtil;

public class ScanActivity extends ActivityBase {
    /**
     * Request code for the location permission, checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION = 222;
    public static final String SCAN_MODE = "com.dalvinix.homebrite.uil.activities.ScanActivity.SCAN_MODE";
    public static final int MODE_ASSOC_ONLY = 0x00;
    /**
     * Result codes read by HbMainActivity. None equals the platform's RESULT_OK (-1) or
     * RESULT_CANCELED (0), so a plain cancel can be told apart.
     */
    public static final int SCAN_ACTIVITY_DEVICES_ASSOCIATED = 200;
    public static final int SCAN_ACTIVITY_DEVICES_FOUND = 100;
    public static final int SCAN_ACTIVITY_DEVICES_NOT_ASSOCIATED = 500;
    public static final int SCAN_ACTIVITY_DOWNLOAD_CONFIG = 1000;
    public static final int SCAN_ACTIVITY_NO_DEVICES = -100;
    public static final int SCAN_ACTIVITY_EXIST = 2000;
    /**
     * Static so the caller can read it after this activity has finished. It starts empty, is
     * emptied when an initial scan starts (so Back there, 2000, closes the app as on a first start,
     * also after a reset), replaced in finishActivityWithResult and emptied by the restore results
     * (500, 1000), which the caller only reaches with no bulbs found.
     */
    private static ArrayList<LightBulbs> mFoundBulbs = new ArrayList<LightBulbs>();
    /**
     * The handler below uses these codes. Each one is sent only with a delay, and onDestroy
     * removes both.
     */
    private static final int MSG_CHECK_BLE = 987;
    private static final int MSG_INIT_SCAN_CONTROLLER = 990;
    /**
     * showPinFragment replaces it when it is given a different controller, so later screens and
     * stop calls use that one.
     */
    private ScanController mScanController;
    /**
     * Only showScanningFragment sets it. The message and Done methods act only while it is
     * visible.
     */
    private ScanningFragment mScanFragment;
    /**
     * Null until onCreateOptionsMenu runs; toggleMenu keeps mMenuVisible so that the visibility
     * can be applied then.
     */
    private Menu mMenu;
    private boolean mMenuVisible = true;
    /**
     * Set whenever showDone is called, even if the screen was not visible at the time; the
     * Bluetooth check calls showDone again so Done comes back after the dialog.
     */
    private boolean mDoneVisible = false;
    /**
     * Created in onCreate on the UI thread, so its messages run there.
     */
    private Handler mHandler;
    /**
     * Set on the first resume and never cleared, so the Bluetooth check runs once per activity
     * instance.
     */
    private boolean mCheckingBle = false;
    private CheckPermissionUtils checkPermission;

    public ScanActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A message with any other code returns false and gets the default handling.
                switch (msg.what) {
                    case MSG_CHECK_BLE:
                        checkAndRequestBLE();
                        return true;
                    case MSG_INIT_SCAN_CONTROLLER:
                        requestInitScanController();
                        return true;
                }
                return false;
            }
        });
        setContentView(R.layout.activity_main);
        // Base-class field, set to this layout's container.
        mFragmentContainer = R.id.fragment_container;
        setProgressBarIndeterminate(true);
        setProgressBarIndeterminateVisibility(true);

        Bundle b = getIntent().getExtras();
        boolean associteOnly = false;

        if (b != null) {
            // getInt returns 0 when the key is missing. So any extras bundle without SCAN_MODE
            // also selects association-only; only a null bundle leaves it false.
            if (b.getInt(SCAN_MODE) == MODE_ASSOC_ONLY) {
                associteOnly = true;
            }
        }
        mScanController = new ScanController(this, associteOnly);

        checkPermission = new CheckPermissionUtils(this);

        // An initial scan (first start, after a reset) starts with no bulbs found.
        if (DeviceController.getInstance().isInitialScan()) {
            mFoundBulbs = new ArrayList<LightBulbs>();
        }
        // In full scan mode the window progress and the home icon are hidden; association-only
        // mode keeps them.
        if (!associteOnly) {
            hideWindowProgress();
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        EventBus.getBus().register(mScanController);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(mScanController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mCheckingBle) {
            mCheckingBle = true;
            bleCheck();
        }
        // check runs on a resume only when the helper call returns true.
        if (checkPermission.a(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_CODE_FOR_PERMISSION)) {
            check();
        }
    }

    private void check() {
        // BLE needs API 18 and the hardware feature. Without them a toast is shown, but the
        // activity goes on.
        boolean enable = Build.VERSION.SDK_INT >= 18 &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!enable) {
            ToastUtil.showToast(this, R.string.bluetooth_notsupport_ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A foreign request code and a rejected result both lead to the dialog. Its button opens
        // this app's system details page, named by the package URI, and then closes the activity.
        if (requestCode != REQUEST_CODE_FOR_PERMISSION || !checkPermission.a(permissions, grantResults)) {
            String message = ChannelUtil.formatWithAppName(getString(R.string.bluetooth_failure), StencilApp.appName);
            DialogUtil.a(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, back pops one entry and returns to the PIN screen.
        // Otherwise the scan is stopped, services are released and the caller receives
        // SCAN_ACTIVITY_EXIST.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            showPinFragment();
        } else {
            DeviceController.getInstance().stopScan();
            DeviceController.getInstance().releaseServices();
            mScanController.stop();
            setResult(SCAN_ACTIVITY_EXIST);
            finish();
        }
    }

    @Override
    public void onPushFragment() {
        // Pushed screens show neither the up arrow nor the home icon.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onSwapFragment() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home item acts like the Back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menuitem_next, menu);
        // mMenuVisible may have been set false before the menu existed, so it is applied now.
        if (!mMenuVisible) {
            mMenu.setGroupVisible(R.id.menuitem_next_group, mMenuVisible);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public static ArrayList<LightBulbs> getFoundBulbs() {
        return mFoundBulbs;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Can be called from any thread. The visibility check runs on the caller's thread and the
     * title change is posted to the UI thread. While the scanning screen is hidden, the message is
     * dropped.
     */
    public void updateScanMessage(final String message) {
        if (mScanFragment != null && mScanFragment.isVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanFragment.setTitle(message);
                }
            });
        }
    }

    public void hideDone() {
        if (mScanFragment != null && mScanFragment.isVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanFragment.hideDone();
                    invalidateOptionsMenu();
                }
            });
        }
    }

    public void showDone() {
        // Also needs the menu, since invalidateOptionsMenu rebuilds it. mDoneVisible is set either
        // way, so checkAndRequestBLE can show Done later.
        if (mScanFragment != null && mScanFragment.isVisible() && mMenu != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanFragment.showDone();
                    invalidateOptionsMenu();
                }
            });
        }
        mDoneVisible = true;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        // Only the scanning screen takes the listener; without that screen the listener is
        // dropped.
        if (mScanFragment != null) {
            mScanFragment.setDoneListener(listener);
        }
    }

    public void toggleMenu(boolean visible) {
        // The flag is kept so that onCreateOptionsMenu can apply it if the menu does not exist
        // yet.
        mMenuVisible = visible;
        if (mMenu != null) {
            mMenu.setGroupVisible(R.id.menuitem_next_group, visible);
        }
    }

    public void showPinFragment() {
        showPinFragment(mScanController);
    }

    public void showPinFragment(ScanController controller) {
        // Adopts the given controller, so later screens and stop calls use it.
        if (mScanController != controller) {
            mScanController = controller;
        }
        PinFragment pinFragment = new PinFragment();
        pinFragment.setEventListener(controller);

        // do not add this one to back stack!
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, pinFragment).commit();
        // The menu is shown again for PIN entry.
        toggleMenu(true);
    }

    public void showScanningFragment(String messageTitle) {
        // The scanning screen is not put on the back stack either. Any exception while building or
        // committing it, such as a commit after the state is saved, restarts the app.
        try {
            mScanFragment = new ScanningFragment().setTitle(messageTitle);

            getFragmentManager().beginTransaction().replace(R.id.fragment_container, mScanFragment).commit();

            toggleMenu(false);
        } catch (Exception e) {
            Log.d("huohuo", "4444");
            AppManager.restartApp(getApplicationContext());
        }
    }

    public void showCloudLogin() {
        // Cloud login goes through the caller: the download-config result makes HbMainActivity
        // enter restore mode.
        finishActivityWithDownloadConfig();
    }

    public void showErrorFragment(String message, View.OnClickListener retryListener) {
        // The error screen gets the current controller, the message and the retry listener; any
        // exception restarts the app.
        try {
            ErrorFragment errorFragment = new ErrorFragment();
            errorFragment.setEventListener(mScanController);
            errorFragment.setMessage(message);
            errorFragment.setOnRetryClick(retryListener);
            swapFragment(errorFragment, errorFragment.TAG, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("huohuo", "33333");
            AppManager.restartApp(this);
        }
    }

    public void finishActivityWithResult(ArrayList<LightBulbs> lights, int scanId) {
        toggleMenu(true);
        // The reference is stored as it is, so the caller reads the same list object. A null list
        // is passed on too, and the caller handles it like an empty one.
        mFoundBulbs = lights;
        setResult(scanId);
        finish();
    }

    public void finishActivityWithDownloadConfig() {
        mFoundBulbs = new ArrayList<LightBulbs>();
        setResult(SCAN_ACTIVITY_DOWNLOAD_CONFIG);
        finish();
    }

    public void finishActivityWithNoDevicesAssociated() {
        mFoundBulbs = new ArrayList<LightBulbs>();
        setResult(SCAN_ACTIVITY_DEVICES_NOT_ASSOCIATED);
        finish();
    }

    private void checkAndRequestBLE() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = btManager.getAdapter();
        // A prompt appears only when an adapter exists and is disabled. The dialog cannot be
        // dismissed, and its button enables Bluetooth and then starts the controller 1000 ms
        // later.
        if (adapter != null && !adapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.enable_bluetooth)
                    .setMessage(R.string.enable_bluetooth_text)
                    .setPositiveButton(R.string.enable_bluetooth_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.enable();
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_SCAN_CONTROLLER, 1000);
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
        }

        if (mDoneVisible) {
            showDone();
        }
    }

    private void requestInitScanController() {
        Log.d("huohuo","requestInitScanController init...");
        // Reached only through the delayed message sent after Bluetooth is enabled.
        mScanController.start(false);
    }

    void bleCheck() {
        // Hides the menu and posts the check 100 ms later on the handler.
        toggleMenu(false);
        Log.d("huohuo", "bleCheck postDelayed....");
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_BLE, 100);
    }

    @Override
    protected void onDestroy() {
        // Pending BLE check and scan start messages are dropped, and the controller's retries
        // end, so they cannot run after the activity is destroyed.
        mHandler.removeMessages(MSG_CHECK_BLE);
        mHandler.removeMessages(MSG_INIT_SCAN_CONTROLLER);
        mScanController.stop();
        super.onDestroy();
    }
}
