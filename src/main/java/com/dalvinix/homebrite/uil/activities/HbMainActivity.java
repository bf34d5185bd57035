/*
 * Hosts the main screen and routes the outcome of a scan into the app's navigation. onCreate opens
 * the database and builds the MainActivityController and photo picker. On KitKat or later it then
 * asks the controller to start a scan. onActivityResult reads the bulbs from ScanActivity's static
 * list and, by result code, does one of these: unlocks the menu and opens a page, syncs bulb info
 * and shows the success screen, enters restore mode, or finishes. Two flags are shared by these
 * methods: mIsMenuLocked, which is mirrored into the sliding menu, and mIsInRestoreMode, which
 * changes how Back and scan start behave.
 */
package com.dalvinix.homebrite.uil.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.data.LightTargetListAdapter;
import com.dalvinix.homebrite.uil.fragments.main.LoginRegisterFragment;
import com.dalvinix.homebrite.uil.fragments.main.SettingsFragment;
import com.dalvinix.homebrite.uil.fragments.main.SuccessFragment;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Logger;
import unnamed.AppManager;
import unnamed.EventBus;
import unnamed.PhotoIconPicker;

public class HbMainActivity extends ActivityBase implements SuccessFragment.SuccessFragmentListener {

    public static final String TAG = HbMainActivity.class.getSimpleName();
    public static final String EXTRA_RTC_ALARM = "EXTRA_RTC_ALARM";
    public static final String EXTRA_NAVIGATION = "EXTRA_NAVIGATION";
    /**
     * Request code that onActivityResult matches to tell the scan result apart from results that
     * are passed on to the photo picker.
     */
    public static final int SCAN_ACTIVITY_RESULT = 10001;
    private MainActivityController mController;
    private PhotoIconPicker mImageController;
    /**
     * Changed only through setIsMenuLocked, so the sliding menu's bulb entries are disabled
     * exactly while it is true; isLocked reads it.
     */
    private boolean mIsMenuLocked = false;
    /**
     * True after a scan reports devices that are not associated or a config download; while set,
     * Back goes to the controller first and then back to scanning.
     */
    private boolean mIsInRestoreMode = false;

    public HbMainActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The database is opened first, even when the intent asks the app to exit.
        openDB();
        Intent i = getIntent();
        if (i != null) {
            // finish() only schedules the close. The rest of onCreate still runs, but it returns
            // before the scan start below.
            boolean shouldExit = i.getBooleanExtra("EXIT", false);
            if (shouldExit) {
                Logger.error(TAG, "=========++++++++++++++++++++++++");
                Logger.info(TAG, "  STOPPING APPLICATION BY REQUEST");
                Logger.error(TAG, "=========++++++++++++++++++++++++");
                finish();
            }
        }

        if (i != null) {
            boolean rtcAlarmExpired = i.getBooleanExtra(EXTRA_RTC_ALARM, false);
            if (rtcAlarmExpired) {
            }
        }

        // mSlidingMenuFragment, used by the menu methods below, is a base-class field.
        setMenu(R.id.menu_container);

        // Outside tablet landscape the screen is held in portrait with rotation off; tablets in
        // landscape keep the default.
        if (!mIsTabletLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // The controller and picker are built even when finishing, because onStart registers
        // mController on the bus and onActivityResult uses the picker.
        mController = new MainActivityController(this);
        mImageController = new PhotoIconPicker(this);
        setActivityController(mController);
        if (isFinishing()) {
            return;
        }

        // Scanning needs KitKat or later; older versions get a dialog whose button closes the
        // activity.
        if (AppManager.isKitKatOrLater()) {
            Log.d("huohuo","startScanActivity 333333 ");
            startScanActivity();
        } else {
            alert(getString(R.string.version_error_title), getString(R.string.version_error_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the controller is on the bus only while the
        // activity is started.
        EventBus.getBus().register(mController);

        // A time sync is sent on each start, but only when a device is already connected.
        if (DeviceController.getInstance().isConnected()) {
            DeviceController.getInstance().sendTimeSync();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(mController);
    }

    @Override
    public void onBackPressed() {
        Log.d("huohuo", "HbMain onBackPressed.... mIsInRestoreMode " + mIsInRestoreMode);
        // Outside restore mode Back behaves as in the base class. In restore mode the controller
        // handles it first; if it declines, a new scan starts, and that also leaves restore mode.
        if (!mIsInRestoreMode) {
            super.onBackPressed();
        } else {
            if (!getActivityController().handleBackPressed()) {
                Log.d("huohuo", "HbMain onBackPressed.... startScanActivity.... " + mIsInRestoreMode);
                startScanActivity();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Device services are released before the base teardown.
        DeviceController.getInstance().releaseServices();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("huohuo", "HbMain onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        if (SCAN_ACTIVITY_RESULT == requestCode) {
            // Read before setInitialScan(false) below, so the listener still knows whether this
            // was the first scan.
            final boolean initialScan = DeviceController.getInstance().isInitialScan();
            final ArrayList<LightBulbs> foundBulbs = ScanActivity.getFoundBulbs();

            // The bulbs decide the outer branch. Codes 100 and 200 are handled only with a
            // non-empty list, and the other codes only with a null or empty one.
            if (foundBulbs != null && !foundBulbs.isEmpty()) {
                // prevent repeat of initial scan
                DeviceController.getInstance().setInitialScan(false);

                // A time sync is sent as soon as any bulbs are known.
                DeviceController.getInstance().sendTimeSync();

                // found bulbs but do not update info
                if (ScanActivity.SCAN_ACTIVITY_DEVICES_FOUND == resultCode) {
                    Log.d("huohuo", "HbMain onActivityResult SCAN_ACTIVITY_DEVICES_FOUND... ");
                    setIsMenuLocked(false);
                    selectMenuItem(1, false);
                }
                // found bulbs and update info
                else if (ScanActivity.SCAN_ACTIVITY_DEVICES_ASSOCIATED == resultCode) {
                    Log.d("huohuo", "HbMain onActivityResult SCAN_ACTIVITY_DEVICES_ASSOCIATED... ");
                    // The bulb info sync reports back through a listener. Because it may run off
                    // the UI thread, the menu and fragment work is posted with runOnUiThread.
                    mController.requestBulbInfoSync(new MainActivityController.OnBulbInfoSyncedListener() {
                        @Override
                        public void onBulbInfoSycned(ArrayList<LightBulbs> result, boolean complete) {
                            DeviceController.getInstance().sendTimeSync();

                            // Hardware and firmware are copied from the matching entry. Only
                            // bulbs that also appear in result (by equals) are updated, from the
                            // result entry equal to them, whatever its position.
                            for (LightBulbs foundBulb : foundBulbs) {
                                if (result != null) {
                                    // Example: foundBulbs is [A, B] and result is [B', C] with
                                    // B'.equals(B). A gives idx -1 and is left as it is; B gets
                                    // idx 0 and takes its hardware and firmware from B'.
                                    int idx = result.indexOf(foundBulb);
                                    if (idx >= 0) {
                                        foundBulb.setHardware(result.get(idx).getHardware());
                                        foundBulb.setFirmware(result.get(idx).getFirmware());
                                    }
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setIsMenuLocked(false);
                                    // On the initial scan the success screen lists the found
                                    // bulbs; later scans go straight to page 1.
                                    if (initialScan) {
                                        showSuccessFragment(foundBulbs);
                                    } else {
                                        selectMenuItem(1, false);
                                    }
                                }
                            });
                        }
                    });
                }
            }
            // no bulbs found
            else if (ScanActivity.SCAN_ACTIVITY_NO_DEVICES == resultCode) {
                Log.d("huohuo", "HbMain onActivityResult SCAN_ACTIVITY_NO_DEVICES... ");
                // With no bulbs, page 1 opens but the menu stays locked, and a toast about restore
                // is shown.
                selectMenuItem(1, false);
                setIsMenuLocked(true);

                Toast.makeText(this, R.string.restore_toast, Toast.LENGTH_LONG).show();
            }
            // devices discovered but not associated
            else if (ScanActivity.SCAN_ACTIVITY_DEVICES_NOT_ASSOCIATED == resultCode
                    || ScanActivity.SCAN_ACTIVITY_DOWNLOAD_CONFIG == resultCode) {
                Log.d("huohuo", "HbMain onActivityResult SCAN_ACTIVITY_DEVICES_NOT_ASSOCIATED || SCAN_ACTIVITY_DOWNLOAD_CONFIG... ");
                // Restore mode locks the menu and hides the home button. While offline, the login
                // screen comes first; its login opens the restore-mode settings.
                setIsInRestoreMode(true);
                if (MTOneApiController.isOnline()) {
                    // load SettingsFragment if already signed on
                    SettingsFragment settingsFragment = new SettingsFragment();
                    getActivityController().replaceFragmentWithBackstack(settingsFragment.TAG, settingsFragment);
                } else {
                    getActivityController().replaceWithFragmentBase(new LoginRegisterFragment());
                }
            }
            else if (ScanActivity.SCAN_ACTIVITY_EXIST == resultCode) {
                // ScanActivity sends this when the user backs out with nothing on its back stack,
                // so the main activity closes too.
                Log.d("huohuo", "HbMain onActivityResult SCAN_ACTIVITY_EXIST... ");
                finish();
            }
            // safety net
            else {
                // This also catches the platform's cancel code 0, and codes 100 or 200 that arrive
                // with an empty list.
                Log.d("huohuo", "HbMain onActivityResult finish。。... ");
                finish();
            }
        } else if (mImageController != null) {
            mImageController.handleActivityResult(requestCode, resultCode, data);
        }
        // The base class is called for every result, whether it comes from the scan or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public MainActivityController getActivityController() {
        return mController;
    }

    @Override
    public void onMenuBackClicked() {
    }

    @Override
    public void onSuccessNext(ArrayList<LightBulbs> bulbs) {
        setSelectedNavigation(null);
    }

    @Override
    public void onBulbSelected(ArrayList<LightBulbs> bulbs, int idx) {
        setSelectedNavigation(idx);
    }

    /**
     * A null index means there is no target and page 1 opens; any other index opens page 0 with
     * the index wrapped in a one-element array.
     */
    private void setSelectedNavigation(Integer preselectedIndex) {
        if (preselectedIndex != null) {
            selectMenuItem(0, false, new int[]{preselectedIndex.intValue()});
        } else {
            selectMenuItem(1, false);
        }
    }

    /**
     * This activity is set as the screen's listener, so onSuccessNext and onBulbSelected receive
     * the user's choice.
     */
    private void showSuccessFragment(final ArrayList<LightBulbs> bulbs) {
        final SuccessFragment successFragment = new SuccessFragment()
                .setDiscoveredBulbs(bulbs)
                .setEventListener(this);
        getActivityController().showTaggedFragment(successFragment, successFragment.TAG);
    }

    public void showRestoreModeSettingsFragment() {
        // The home icon hidden by restore mode is shown again before a new settings screen is
        // shown through the controller's clearing call.
        toggleMenuButton(true);
        SettingsFragment settingsFragment = new SettingsFragment();
        getActivityController().showTaggedFragmentClearing(settingsFragment,
                settingsFragment.TAG,
                true);
    }

    public boolean isLocked() {
        return mIsMenuLocked;
    }

    public void toggleMenuButton(boolean showMenuButton) {
        // Shows or hides the action bar's home icon; restore mode hides it.
        getActionBar().setDisplayShowHomeEnabled(showMenuButton);
    }

    public void setIsInRestoreMode(boolean isInRestoreMode) {
        this.mIsInRestoreMode = isInRestoreMode;

        // Entering restore mode locks the menu and hides the icon at once. Leaving it shows the
        // icon after 200 ms but leaves the lock as it is; onActivityResult sets the lock for the
        // next scan result.
        if (mIsInRestoreMode) {
            setIsMenuLocked(true);
            toggleMenuButton(false);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleMenuButton(true);
                }
            }, 200);
        }
    }

    public boolean isInRestoreMode() {
        return mIsInRestoreMode;
    }

    public void setIsMenuLocked(boolean locked) {
        mIsMenuLocked = locked;
        // The flag is pushed into the menu on every call, so mSlidingMenuFragment must exist by
        // then.
        mSlidingMenuFragment.disableMenuBulbs(mIsMenuLocked);
    }

    public void resetApp() {
        getActivityController().prepareMeshClear();
    }

    public void resetAllBulbs() {
        getActivityController().clearMesh();
    }

    public void resetAllBulbs(int timeDelay) {
        // Runs the mesh clear after timeDelay milliseconds on the base handler.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetAllBulbs();
            }
        }, timeDelay);
    }

    public void changePIN() {
        getActivityController().factoryReset();
    }

    public void showImageController(ImageView holder) {
        // Does nothing without a picker or a target view. Otherwise the picker fills holder, and
        // its activity results come back through onActivityResult.
        if (mImageController != null && holder != null) {
            mImageController.setImageView(holder);
            mImageController.chooseImageSource();
        }
    }

    public PhotoIconPicker getImageController() {
        return mImageController;
    }

    public void startScanActivity() {
        Log.d("huohuo", "startScanActivity mIsInRestoreMode " + mIsInRestoreMode);
        // Leaving restore mode shows the window progress for 250 ms before the scan starts;
        // otherwise the scan starts at once. Both paths pass devicesOnly as false.
        if (mIsInRestoreMode) {
            setIsInRestoreMode(false);

            // add some artificial "thinking" time
            toggleWindowProgress(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleWindowProgress(false);
                    startScanActivity(false);
                }
            }, 250);
        } else {
            startScanActivity(false);
        }
    }

    public void startTestActivity() {
        final Intent i = new Intent(HbMainActivity.this, TestActivity.class);
        startActivity(i);
    }

    public void startScanActivity(boolean devicesOnly) {
        getActivityController().startScan(devicesOnly);
    }

    public void selectMenuItem(int page, boolean keepPreviousSelection, int[] navigation) {
        // The target is set before selection, so the menu already has it when the page opens.
        mSlidingMenuFragment.setNavigationTarget(navigation);
        selectMenuItem(page, keepPreviousSelection);
    }

    public void selectMenuItem(int page, boolean keepPreviousSelection) {
        mSlidingMenuFragment.selectMenuItem(page, false);
    }

    public void selectMenuItem(int page) {
        selectMenuItem(page, false);
    }

    public void showWebView(String url, String pageTitle) {
        getActivityController().showWebView(url, pageTitle);
    }

    public void showWebView(String url, String pageTitle, HashMap<String, String> replacements) {
        getActivityController().showWebViewWithReplacements(url, pageTitle, replacements);
    }

    public void showTagsListFragment(LightBulbs bulb, WheelFragment wheel) {
        getActivityController().showTagSelection(bulb, wheel);
    }

    public void showLightTargetList(final LightTargetListAdapter.TargetType listType, List<? extends DataObjectBase> refs) {
        getActivityController().showTargetList(listType, refs);
    }

}
