/*
 * Drives the main screen of a lighting app. It opens list, tag-selection, schedule, web and login
 * fragments, and turns edits of tags, schedules, bulb names and the stored configuration into
 * database writes plus command batches queued on the shared mesh command queue. Each mesh job is
 * an inner ResultTracker subclass that builds its command holders in its constructor and reacts to
 * acks through isSaveSuccessful, isSaveFailed and the log and complete callbacks; most of them
 * queue their commands straight away. Tag edits flow from the selection fragment's done listener
 * through selectTagsForBulb and applyTagChanges into TagAssignTask, which can chain a
 * TagUnassignTask, and both tasks feed the bulb's reloaded tags back into that same listener. The
 * fields currentBulb, selectedTags, scheduleFragment and bulbInfoSyncedListener are shared between
 * the public methods and these tasks, so each must be set before the task that reads it runs.
 */
package com.dalvinix.homebrite.bll.colleagues;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.app.CommandQueueService;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.Actions;
import com.dalvinix.homebrite.dal.models.Config;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Locations;
import com.dalvinix.homebrite.dal.models.ScheduleDevices;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.TagStates;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.uil.activities.ActivityBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.data.LightTargetListAdapter;
import com.dalvinix.homebrite.uil.fragments.base.DeviceListFragmentBase;
import com.dalvinix.homebrite.uil.fragments.main.LightTargetListFragment;
import com.dalvinix.homebrite.uil.fragments.main.LoginRegisterFragment;
import com.dalvinix.homebrite.uil.fragments.main.NewTagFragment;
import com.dalvinix.homebrite.uil.fragments.main.ScheduleListFragment;
import com.dalvinix.homebrite.uil.fragments.main.TargetSelectListFragment;
import com.dalvinix.homebrite.uil.fragments.main.WebViewFragment;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityNavigator;
import unnamed.Logger;
import unnamed.AppManager;
import unnamed.MeshControllerEvent;
import unnamed.PowerEvent;

public class MainActivityController extends ActivityNavigator {
    public static final String LOG_TAG = MainActivityController.class.getSimpleName();

    private boolean busy = false;
    private boolean renaming = false;
    /**
     * factoryReset, clearMesh and onResetAllBulbs set this flag to true. While it is true, a
     * status-52 mesh event does not show the lost-connection toast and does not start a new scan.
     */
    private boolean resetting = false;
    /**
     * Volatile because it is written through setInOtaUpdateMode and read in onMeshControllerEvent,
     * which may run on another thread. While it is true, status-52 events are ignored just as they
     * are during a reset.
     */
    private volatile boolean inOtaUpdateMode = false;

    /**
     * tagSelectFragment is the list that receives the loaded and appended targets for currentBulb.
     * newTagSelectFragment is the entry screen opened from row 0 of that list.
     */
    private TargetSelectListFragment tagSelectFragment, newTagSelectFragment;
    private LightTargetListFragment targetListFragment;
    private WheelFragment wheelFragment;
    private ScheduleListFragment scheduleFragment;
    /**
     * The bulb whose tags are being edited. TagUnassignTask and TagAssignTask address their
     * commands to it and reload its tags when they finish, so it has to be non-null before either
     * task runs. applyBulbRename also overwrites it.
     */
    private LightBulbs currentBulb;
    /**
     * Shared tag list with two meanings. saveNewTags fills it with only the tags it has just
     * stored, while applyTagChanges replaces it with the full selection.
     * TagAssignTask.onTransferComplete passes it to currentBulb.replaceTags, so it must hold the
     * full selection when an assignment completes.
     */
    private ArrayList<TargetBase> selectedTags;
    private ArrayList<TargetBase> pendingTags;
    /**
     * Receives the result of one bulk info sync. finishSync calls it once and then clears it, so a
     * listener has to be set again before every sync.
     */
    private OnBulbInfoSyncedListener bulbInfoSyncedListener;




    /**
     * Runs when the user finishes picking targets for a bulb, and again whenever an assign or
     * unassign task reloads the bulb's stored tags. It pushes the selection to the bulb and writes
     * the joined names to the wheel fragment's tag label. wheelFragment must have been set by
     * showTagSelection before this is called.
     */
    private TargetSelectListFragment.OnTargetSelectionDoneListener targetSelectionDoneListener = new TargetSelectListFragment.OnTargetSelectionDoneListener() {
        @Override
        public void onTargetSelectionDone(LightBulbs bulb, ArrayList<TargetBase> selectedTargets) {
            notifyError();

            // A null or empty selection only resets the label to the add-tag text. In that case
            // selectTagsForBulb is not called, so no tag commands are sent.
            if (null != selectedTargets && selectedTargets.size() > 0) {
                selectTagsForBulb(bulb, selectedTargets);
                // Joins the names with a comma and a space, with no separator after the last name.
                // For example, the targets Kitchen and Desk give "Kitchen, Desk", because the
                // counter reaches the list size only on the last element.
                String tags = "";
                int i = 0;
                for (TargetBase t : selectedTargets) {
                    tags += t.getName();
                    if (++i < selectedTargets.size()) {
                        tags += ", ";
                    }
                }

                wheelFragment.setTags(tags);
            } else {
                wheelFragment.setTags(getString(R.string.add_tag));
            }
        }
    };


    /**
     * Fragment tags used when fragments are shown or put on the back stack. getTag returns the
     * string passed to each constant.
     */
    public enum FragTags {
        BULBS("LightBulbsListFrag"),
        TARGETS("TargetListFrag"),
        TAGS("TagsListFrag"),
        NEW_TAGS("NewTagFrag"),
        SCENES("ScenesFrag"),
        SCHEDULES("SchedulesFrag"),
        LOCATIONS("LocationsFrag"),
        SETTINGS("SettingsFrag");


        /**
         * Caches the result of values(), because Java builds a new array on each call to values().
         */
        public static final FragTags[] values = FragTags.values();

        private String tag = "";
        FragTags(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

    }
    
    public MainActivityController( HbMainActivity activity) {
        super(activity);
    }

    public void setInOtaUpdateMode(boolean isInOtaUpdateMode) {
        inOtaUpdateMode = isInOtaUpdateMode;
    }


    public void setBulbInfoSyncedListener(OnBulbInfoSyncedListener listener) {
        this.bulbInfoSyncedListener = listener;
    }

    /**
     * Opens the tag picker for one bulb. The bulb and the wheel fragment are stored so that the
     * done listener can update the label later. A null bulb does nothing. Both listeners are
     * attached before the fragment is shown, so clicks on row 0 and the done action are handled
     * from the first frame.
     */
    public void showTagSelection(LightBulbs selectedBulb, WheelFragment wh) {
        if (selectedBulb != null) {
            this.currentBulb = selectedBulb;
            wheelFragment = wh;
            tagSelectFragment = new TargetSelectListFragment();
            tagSelectFragment.setSelectedBulb(selectedBulb);
            tagSelectFragment.TAG = FragTags.TAGS.getTag();
            tagSelectFragment.setOnListItemClickedListener(listItemClickedListener);
            tagSelectFragment.setOnTagListDoneEditingListener(targetSelectionDoneListener);
            // Starts the asynchronous tag query before the fragment is shown. The callback later
            // fills the fragment's selection with the bulb's stored tags, converted to targets.
            loadSelectedTargets();
            showFragment(tagSelectFragment);
        }
    }

    /**
     * Does nothing unless both a tag picker and a current bulb exist. The fragment is read again
     * inside the callback, so if showTagSelection has replaced it meanwhile, the newest fragment
     * receives the result.
     */
    public void loadSelectedTargets() {
        if (tagSelectFragment != null && currentBulb != null) {
            currentBulb.getTags(new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
                @Override
                public void onDataObjectResult(ArrayList<Tags> results) {
                    ArrayList<TargetBase> targets = TargetBase.tagsToTargets(results);
                    tagSelectFragment.setSelectedTargets(targets);
                }
            });
        }
    }
    /**
     * Adds newly created tags to the open picker's selection. Without a picker it does nothing.
     */
    public void appendTargets(ArrayList<TargetBase> additionalTags) {
        if (tagSelectFragment != null) {
            tagSelectFragment.appendSelectedTargets(additionalTags);
        }
    }



    /**
     * A null data list opens nothing. A ClassCastException raised while the fragment is configured
     * or shown is printed and swallowed, so in that case no list appears and the caller is not
     * told.
     */
    public void showTargetList(LightTargetListAdapter.TargetType type, List<? extends DataObjectBase> data) {
        if (data != null) {
            try {

                targetListFragment = new LightTargetListFragment().setTargetType(type);
                targetListFragment.TAG = FragTags.TARGETS.getTag();
                targetListFragment.setAdapterData(data);
                    showTaggedFragment(targetListFragment, targetListFragment.TAG);

            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Click handler for the tag picker. Row 0 of a picker that has a selected bulb opens a second
     * picker in target mode, where new tags are entered. True is returned only in that case, to
     * mark the click as consumed; every other row, and any fragment that is not a
     * TargetSelectListFragment, gets false.
     */
    private DeviceListFragmentBase.OnListItemClickedListener listItemClickedListener = new DeviceListFragmentBase.OnListItemClickedListener() {
        @Override
        public boolean onListItemClicked(DeviceListFragmentBase fragment, AdapterView<?> adapterView, View view, int position, long id) {
            try {
                TargetSelectListFragment tagList = (TargetSelectListFragment)fragment;
                LightBulbs currentBulb = tagList.getSelectedBulb();
                if (null != currentBulb && position == 0) {
                    newTagSelectFragment = new TargetSelectListFragment();
                    newTagSelectFragment.setTargetMode(true);
                    newTagSelectFragment.TAG = FragTags.NEW_TAGS.getTag();
                    newTagSelectFragment.setSelectedBulb(currentBulb);
                    newTagSelectFragment.setOnTagEditingDoneListener(tagEditingDoneListener);
                    // Row clicks in the new-tag picker are not consumed, so the fragment's own
                    // handling applies.
                    newTagSelectFragment.setOnListItemClickedListener(new DeviceListFragmentBase.OnListItemClickedListener() {
                        @Override
                        public boolean onListItemClicked(DeviceListFragmentBase fragment, AdapterView<?> adapterView, View view, int position, long id) {
                            return false;
                        }
                    });
                    // The new-tag picker goes on the back stack, so back returns to the bulb's tag
                    // picker. That picker's appendSelectedTargets then receives the tags saved by
                    // saveNewTags.
                    replaceFragmentWithBackstack(newTagSelectFragment.TAG, newTagSelectFragment);
                    return true;
                }
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };



    /**
     * Locations entered in NewTagFragment are saved as Locations rows. The bulb argument is
     * ignored.
     */
    private NewTagFragment.OnTagEditingDoneListener newTagEditingDoneListener = new NewTagFragment.OnTagEditingDoneListener() {
        @Override
        public void onTagsEntered(LightBulbs bulbs, ArrayList<String> selectedTags) {
            saveNewLocations(selectedTags);
        }
    };

    public void showNewLocationFragment() {
        // The fragment is given the location suggestion list and its heading. It uses the NEW_TAGS
        // tag, like the new-tag picker.
        NewTagFragment newLocationFrag = new NewTagFragment().setArguments(R.array.location_suggestions_list, R.string.suggested_locations);
        newLocationFrag.TAG = FragTags.NEW_TAGS.getTag();
        newLocationFrag.setOnTagEditingDoneListener(newTagEditingDoneListener);
        showFragment(newLocationFrag);
    }
    /**
     * Tag names typed in the new-tag picker are stored through saveNewTags and then appended to
     * the bulb's picker.
     */
    private TargetSelectListFragment.OnTagEditingDoneListener tagEditingDoneListener = new TargetSelectListFragment.OnTagEditingDoneListener() {
        @Override
        public void onTagEditingDone(LightBulbs bulb, ArrayList<String> selectedTags) {
            saveNewTags(bulb, selectedTags);
        }
    };


    public void showWebView(String url, String title) {
        WebViewFragment webView = new WebViewFragment().setArguments(url, title);
        showFragment(webView);
    }

    public void showWebViewWithReplacements(String url, String title, HashMap<String, String> replacements) {
        WebViewFragment webView = new WebViewFragment().setArguments(url, title, replacements);
        showFragment(webView);
    }
    /**
     * Starts ScanActivity for a result that HbMainActivity receives under SCAN_ACTIVITY_RESULT.
     * The SCAN_MODE extra, with value 0, is added only for a bulbs-only scan; otherwise no mode
     * extra is sent.
     */
    public void startScan(boolean scanForBulbsOnly) {
        Intent intent = new Intent(activity, ScanActivity.class);

        if (scanForBulbsOnly) {
            intent.putExtra("com.dalvinix.homebrite.uil.activities.ScanActivity.SCAN_MODE", 0);
        }

        activity.startActivityForResult(intent, HbMainActivity.SCAN_ACTIVITY_RESULT);
    }
    /**
     * Clears the stored config, marks a reset so that the connection-lost handling stays quiet,
     * disconnects from the mesh and opens a full scan. clearMesh runs this last, after its delayed
     * mesh reset.
     */
    public void factoryReset() {
        Config.clearConfig();
        resetting = true;
        DeviceController.getInstance().disconnect();
        startScan(false);
    }
    /**
     * Wipes the mesh. It logs out, shows a progress window, loads every bulb, removes the bulbs
     * and their schedules locally and sends reset commands to them, or resets the mesh at once
     * when there are no bulbs. After a delay that grows with the bulb count it resets the mesh
     * again, releases services and runs factoryReset.
     */
    public void clearMesh() {
        resetting = true;
        DeviceController.getInstance().setInitialScan(true);
        MTOneApiController.logout();
        getHbMainActivity().toggleWindowProgress(true);
        getHbMainActivity().showProgress(activity.getString(R.string.clearing_mesh));
        LightBulbs.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
            @Override
            public void onDataObjectResult(final ArrayList<LightBulbs> results) {
                // wait starts at 1 so that even an empty mesh gets a delay. With bulbs it becomes
                // the bulb count, which makes room for the 270 ms steps that removeBulbs uses.
                int wait = 1;
                if (null != results && results.size() > 0) {
                    wait = results.size();
                    LightBulbs.clearBulbs();
                    Schedules.clearSchedules();
                    removeBulbs(results);
                } else {
                    DeviceController.getInstance().resetMesh();
                }
                AnalyticsController.startSession();
                AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.APP_MESH_RESET);
                // The delay is (wait + 10) * 270 ms. For 3 bulbs that is 13 * 270 = 3510 ms. With
                // no bulbs, wait stays 1 and the delay is 11 * 270 = 2970 ms.
                getHbMainActivity().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceController.getInstance().resetMesh();
                        getHbMainActivity().hideProgress();
                        DeviceController.getInstance().releaseServices();
                        factoryReset();
                    }
                }, (wait + 10) * 270);
            }
        });
    }
    /**
     * Resets the login and power-cycle bookkeeping before clearing the mesh, so that the next scan
     * behaves like a first scan and the login prompt can appear again.
     */
    public void prepareMeshClear() {
        onResetAllBulbs();
        clearMesh();
    }
    /**
     * Sets the reset flag, marks the next scan as initial, allows the login prompt again and sets
     * the power-cycle counter back, so checkForLoginPrompt counts from its reset value.
     */
    public void onResetAllBulbs() {
        resetting = true;
        DeviceController.getInstance().setInitialScan(true);
        DeviceController.getInstance().setPromptedForLogin(false);
        DeviceController.getInstance().resetPowerCycleCount();
    }
    /**
     * Status 52 leads to the lost-connection toast, a service release, hiding of the progress
     * window and a new full scan, but only outside a reset and outside OTA mode. Status -1 does
     * the same in every case. Every other status is ignored.
     */
    @Subscribe
    public void onMeshControllerEvent(MeshControllerEvent event) {
        switch (event.status) {
            case 52:
                if (!resetting && !inOtaUpdateMode) {
                    Toast.makeText(activity, R.string.error_mesh_connection_lost, Toast.LENGTH_LONG).show();
                    DeviceController.getInstance().releaseServices();
                    getHbMainActivity().hideProgress();
                    startScan(false);
                }
                break;
            case -1:
                Toast.makeText(activity, R.string.error_mesh_connection_lost, Toast.LENGTH_LONG).show();
                DeviceController.getInstance().releaseServices();
                getHbMainActivity().hideProgress();
                startScan(false);
                break;
            default:
                break;
        }
    }

    /**
     * Each power event raises the power-cycle count by way of checkForLoginPrompt, which may
     * replace the screen with the login fragment.
     */
    @Subscribe
    public void onPowerCycleEvent(PowerEvent event) {
        Log.e("MainKestrel", "onPowerCycleEvent "+ event);

        checkForLoginPrompt();
    }

    /**
     * Saves each name as a Locations row and counts only the saves that return true. A null list
     * saves nothing. notifyError is called in every case, even when nothing was added.
     */
    private void saveNewLocations(ArrayList<String> locations) {
        if (locations != null) {
            int added = 0;
            for (String loc : locations) {
                Locations locObj = new Locations(loc);
                if (locObj.saveLocation()) {
                    added++;
                }
            }
            Logger.info(LOG_TAG, "Added %d tags to database", added);
        }
        notifyError();
    }
    /**
     * Stores each typed name as a Tags row. Only the tags that saved are kept in selectedTags and
     * appended to the open picker, which is then marked dirty. A null bulb or list skips all of
     * this, but notifyError still runs.
     */
    private void saveNewTags(LightBulbs bulb, ArrayList<String> selectedTags) {
        if (bulb != null && null != selectedTags) {
            int added = 0;
             this.selectedTags = new ArrayList<>();
            for (String tag : selectedTags) {
                Tags tagObj = new Tags(tag);
                if (tagObj.saveTag()) {
                    added++;
                    this.selectedTags.add(tagObj);
                }
            }
            if (this.selectedTags.size() > 0) {
                appendTargets(this.selectedTags);
                if (tagSelectFragment != null) {
                    tagSelectFragment.setIsDirty(true);
                }
            }
        }
        notifyError();
    }
    /**
     * currentBulb is set first because the assign and unassign tasks read it, not the bulb passed
     * to them.
     */
    private void selectTagsForBulb(LightBulbs bulb, ArrayList<TargetBase> selectedTags) {
        this.currentBulb = bulb;
        applyTagChanges(bulb, selectedTags);
    }

    /**
     * Compares the selection with the bulb's stored tags and sends only the differences. Selected
     * tags that are not stored receive free tag indexes and are assigned; stored tags that are not
     * selected are unassigned. Targets that are not Tags are skipped. The work runs inside the
     * getTags callback, so it finishes after this method has returned.
     */
    private void applyTagChanges(final LightBulbs bulb, final ArrayList<TargetBase> selectedTags) {
        if (null != bulb && null != selectedTags) {
            this.selectedTags = selectedTags;

            bulb.getTags(new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
                @Override
                public void onDataObjectResult(ArrayList<Tags> results) {
                    // With stored tags, count starts at the number of stored tags, so stored tags
                    // use up the per-bulb limit. For example, with 18 stored tags, 4 new ones and
                    // a limit of 20, the first new tag brings count to 19 and the second brings it
                    // to 20, which breaks the loop, so only two are assigned.
                    if (null != results && results.size() > 0) {
                        ArrayList<TargetBase> newTags = new ArrayList<>();
                        int count = results.size();
                        // Asks TagStates for the first free index on this bulb. Each later call
                        // passes the previous index, so every new tag gets a different slot. The
                        // next index is fetched only after the limit check, so the last tag added
                        // never reserves one it does not use.
                        int nextIndex = TagStates.getNextTagIndex(bulb.getId());
                        for (TargetBase target : selectedTags) {
                            if (!(target instanceof Tags)) continue;
                            Tags tag = (Tags)target;
                            // Membership is decided by Tags.equals as the ArrayList contains
                            // method uses it, so a selected tag counts as new only when no stored
                            // tag is equal to it.
                            if (!results.contains(tag)) {
                                tag.setTagindex(nextIndex);
                                newTags.add(tag);
                                ++count;
                                // a bulb holds at most 20 tags
                                if (count >= DataObjectBase.MAX_TAGS) {
                                    break;
                                }
                                nextIndex = TagStates.getNextTagIndex(bulb.getId(), nextIndex);
                            }
                        }

                        ArrayList<TargetBase> removeTags = new ArrayList<>();
                        int i = 0;
                        int targetId = bulb.getTargetId();
                        for (Tags tag : results) {
                            if (!selectedTags.contains(tag)) {
                                // The tag's stored index on this bulb is loaded before the tag is
                                // queued, because TagUnassignTask builds its delete commands from
                                // getTagIndex.
                                tag.populateTagIndex(targetId);
                                removeTags.add(tag);
                                i++;
                            }
                        }

                        // When there are both additions and removals, the unassign task is only
                        // built here. It is handed to TagAssignTask, which sends it once the
                        // assignment completes, mixes results or fails completely. Removals alone
                        // are sent at once through removeTagsFromBulb.
                        if (newTags.size() > 0 && removeTags.size() > 0) {
                            pendingTags = newTags;
                            TagUnassignTask removeTask = new TagUnassignTask(bulb.getTargetId(),TargetBase.targetsToTags(removeTags));
                            pushTagChanges(bulb, newTags, removeTask);
                        } else if (newTags.size() > 0) {
                            pendingTags = newTags;
                            pushTagChanges(bulb, newTags, null);
                        } else if (removeTags.size() > 0) {
                            pendingTags = removeTags;
                            removeTagsFromBulb(bulb, removeTags);
                        }
                    } else {
                        // With no stored tags, every selected Tags entry is new and count starts
                        // at zero. For example, with a limit of 20 and 25 selected tags, the
                        // twentieth tag added brings count to 20, so the last five are dropped.
                        int count = 0;
                        ArrayList<TargetBase> newTags = new ArrayList<>();
                        int nextIndex = TagStates.getNextTagIndex(bulb.getId());
                        for (TargetBase target : selectedTags) {
                            if (!(target instanceof Tags)) continue;
                            Tags tag = (Tags)target;
                            tag.setTagindex(nextIndex);
                            newTags.add(tag);
                            ++count;
                            if (count >= DataObjectBase.MAX_TAGS) {
                                break;
                            }
                            nextIndex = TagStates.getNextTagIndex(bulb.getId(), nextIndex);
                        }
                        pendingTags = newTags;
                        if (newTags.size() > 0) {
                            pushTagChanges(bulb, newTags, null);
                        }
                    }
                }
            });

        }
    }
    /**
     * Creating the TagAssignTask builds and queues the assign commands, and stores the optional
     * removal task for use after the assignment. The local variable is not read again.
     */
    private void pushTagChanges(LightBulbs bulb, final ArrayList<TargetBase> selectedTags, final TagUnassignTask removeTask) {
        TagAssignTask assignTask = new TagAssignTask(bulb.getTargetId(),TargetBase.targetsToTags(selectedTags),removeTask);
    }



    /**
     * Builds the delete commands for the bulb and queues them right away, because TagUnassignTask
     * does not send anything from its constructor.
     */
    private void removeTagsFromBulb(LightBulbs bulb, ArrayList<TargetBase> removeTags) {
        if (bulb != null && removeTags != null) {
            TagUnassignTask removeTask = new TagUnassignTask(bulb.getTargetId(), TargetBase.targetsToTags(removeTags));
            removeTask.sendUnassignCommands();
        }
    }

    public boolean setTargetIcon(TargetBase target, String iconPath) {
        // A null target yields false without calling updateIcon.
        return target != null ? target.updateIcon(iconPath) : false;
    }
    /**
     * Creating the task pushes the given tag states to their bulbs at once. The map is keyed by
     * target id.
     */
    public void saveTagStates(SparseArray<Tags> tagMap) {
        new TagSaveTask(tagMap);
    }
    /**
     * A null tag does nothing. Otherwise, creating TagRemoveTask sends one delete command for each
     * tag state and reports back through the listener.
     */
    public void removeTagGroup(Tags tag, OnGroupRemovedListener l) {
        if (null != tag) {
            new TagRemoveTask(tag, l);
        }
    }

    /**
     * The schedule is written to the database first and pushed to the bulbs only when that write
     * succeeds. If it fails, a toast appears. The schedule list is shown in both cases. Any
     * exception along the way is printed and swallowed, and the list is then not shown.
     */
    public void saveSchedule(TargetBase target, Schedules schedule) {
        try {
            if (schedule.save(target)) {
                new ScheduleSaveTask(target, schedule);
            } else {
                Toast.makeText(activity, getString(R.string.schedule_save_failed), Toast.LENGTH_LONG).show();
            }
            showScheduleList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void showScheduleList() {
        // Keeps the new list fragment in scheduleFragment, where ScheduleDeleteTask reports delete
        // failures.
        scheduleFragment = new ScheduleListFragment();
        getHbMainActivity().getActivityController().showFragment(scheduleFragment);
    }

    /**
     * Sets every action's enabled flag and writes each action, then sets the schedule's in-effect
     * state. The schedule is pushed to the mesh only if saving it succeeds. A null target or
     * schedule does nothing. A scene schedule reads isInEffect when its flags are built, so the
     * order of these steps matters.
     */
    public void setScheduleEnabled(TargetBase target, Schedules schedule, boolean enabled) {
        if (null != target && null != schedule) {
            ArrayList<Actions> actions = schedule.getActions();
            if (null != actions && actions.size() > 0) {
                for (Actions action : actions) {
                    action.setEnabled(enabled);
                    action.update();
                }
            }
            schedule.setInEffect(enabled);
            if (schedule.save(target)) {
                new ScheduleSaveTask(target, schedule);
            }
        }
    }

    /**
     * Stores the given list fragment so that the delete task can report failures to it. A schedule
     * whose target cannot be found even after populateTarget is only logged, and nothing is sent.
     */
    public void deleteSchedule(Schedules schedule, ScheduleListFragment scheduleListFragment) {
        scheduleFragment = scheduleListFragment;
        if (null != schedule) {
            TargetBase target = schedule.getTarget();
            if (null == target) {
                schedule.populateTarget();
            }
            if (schedule.getTarget() != null) {
                new ScheduleDeleteTask(schedule);
            } else {
                Logger.error(LOG_TAG, "A schedule always needs to have a target association.");
            }
        }
    }

    /**
     * Renaming is offered only when a listener is given and the tag has a positive target id. On
     * confirm, the old name is captured before setName so that schedules can be renamed from the
     * old name to the new one, and the new name is pushed to every bulb that holds the tag. The
     * caller's listener is called only when the database update succeeds.
     */
    public void renameTag(final Tags tag, final ActivityBase.OnPromptDismissedListener l) {
        if (null != l && null != tag && tag.getTargetId() > 0) {
            getHbMainActivity().prompt(true, getString(R.string.rename), "", tag.getName(),new ActivityBase.OnPromptDismissedListener() {
                @Override
                public void onPromptDismissed(final String selectedValue) {
                if (null != tag) {
                    String oldName = tag.getName();
                    tag.setName(selectedValue);
                    if (tag.update()) {
                        AnalyticsController.logTargetRenamed(tag);
                        Schedules.renameSchedulesForTarget(oldName, tag.getName());
                        new TagSaveTask(tag);
                        if (null != l) {
                            l.onPromptDismissed(selectedValue);
                        }
                    }
                }
                }
            });
        }
    }

    /**
     * Prompts for a new bulb name. The caller's listener receives the entered value after
     * applyBulbRename runs, whether or not the rename succeeded.
     */
    public void renameBulb(final LightBulbs bulb, final ActivityBase.OnPromptDismissedListener l) {
        if ( null != l && null != bulb) {
            getHbMainActivity().prompt(true, getString(R.string.rename), "", bulb.getName(),new ActivityBase.OnPromptDismissedListener() {
                @Override
                public void onPromptDismissed(final String selectedValue) {
                    if (null != bulb) {
                        applyBulbRename(bulb, selectedValue);
                        l.onPromptDismissed(selectedValue);
                    }
                }
            });
        }
    }
    /**
     * Renames the bulb in storage, renames its schedules from the old name, and sends a named
     * color command with the bulb's current level and color. The ack listener handles only tag
     * packets: an enabled packet brings a success toast and a disabled one a failure toast. Both a
     * tag packet and a timeout clear the command listener and the renaming flag.
     */
    public void applyBulbRename(LightBulbs bulb, String bulbNameNew) {
        currentBulb = bulb;
        String oldName = bulb.getName();
        if (bulb.rename(bulbNameNew)) {
            AnalyticsController.logTargetRenamed(bulb);
            Schedules.renameSchedulesForTarget(oldName, bulb.getName());
            try {
                DeviceController.getInstance().sendNamedColorCommand(bulb.getTargetId(), bulb.getName(),
                        bulb.getLevel(), bulb.getRed(), bulb.getGreen(), bulb.getBlue(), new CommandQueueService.OnCommandQueueTransferListener() {
                    @Override
                    public void onDataAck(int targetId, byte[] data) {
                        if (MeshCommands.isTagPacket(data)) {
                            renaming = false;
                            if (MeshCommands.isTagPacketEnabled(data)) {
                                Toast.makeText(getHbMainActivity(), getString(R.string.bulb_rename_success), Toast.LENGTH_LONG).show();
                            } else if (MeshCommands.isTagPacketDisabled(data)) {
                                Toast.makeText(getHbMainActivity(), getString(R.string.bulb_rename_failure), Toast.LENGTH_LONG).show();
                            }
                            DeviceController.getInstance().clearCommandListener();
                        }
                    }

                    @Override
                    public void onMeshMessage(int msgType, byte[] lastDataReceived, int lastTargetId, MeshCommands.ReceivedDataHolder dataHolder) {


                    }

                    @Override
                    public void onTransferTimeout() {
                        renaming = false;
                        DeviceController.getInstance().clearCommandListener();
                    }
                });
            } catch (Exception ex) {
                Logger.error(LOG_TAG, "Error sending bulb name: ", ex);
                ex.printStackTrace();
                Toast.makeText(getHbMainActivity(), getString(R.string.bulb_rename_failure), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * target must not be null. The packet is built for the target's mesh id and only returned, not
     * sent.
     */
    public byte[] buildBrightnessCommand(TargetBase target, int brightness) {
        return DeviceController.getInstance().buildBrightnessPacket(target.getTargetId(), brightness);
    }

    public void removeBulb(LightBulbs lightBulb) {
        removeTarget(lightBulb.getTargetId());
    }

    public void removeTarget(int targetId) {
        DeviceController.getInstance().sendResetCommand(targetId);
    }
    /**
     * Sends each bulb a reset command at once, then again at index * 270 ms, with the first repeat
     * at 1 ms. One more step later it resets the mesh. For 3 bulbs the repeats run at 1, 270 and
     * 540 ms, and the mesh reset at 810 ms. An empty list only resets the mesh after 1 ms.
     */
    public void removeBulbs(ArrayList<LightBulbs> bulbs) {
        int index = 0;
        for (LightBulbs bulb : bulbs) {
            final int targetId = bulb.getTargetId();
            DeviceController.getInstance().sendResetCommand(bulb.getTargetId());
            getHbMainActivity().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeTarget(targetId);
                }
            }, index == 0 ? 1L : index * 270);
            index++;
        }

        getHbMainActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceController.getInstance().resetMesh();
            }
        }, index != 0 ? index * 270 : 1L);
    }

    /**
     * Loads every stored bulb and starts the info sync. The listener is called once, when the sync
     * ends.
     */
    public void requestBulbInfoSync(final OnBulbInfoSyncedListener l) {
        DataObjectBase.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
            @Override
            public void onDataObjectResult(ArrayList<LightBulbs> results) {
                startBulbInfoSync(results, l);
            }
        });

    }
    /**
     * The listener is stored first so that finishSync can reach it. With no bulbs it is called
     * straight away with null and false, and no commands are sent.
     */
    public void startBulbInfoSync(ArrayList<LightBulbs> bulbs, final OnBulbInfoSyncedListener l) {
        setBulbInfoSyncedListener(l);
        if (null != bulbs && bulbs.size() > 0) {
            new BulkInfoSyncTask(bulbs);
        } else if (null != l) {
            l.onBulbInfoSycned(null, false);
        }
    }

    public interface OnBulbInfoSyncedListener {
        void onBulbInfoSycned(ArrayList<LightBulbs> syncedBulbs, boolean allSynced);
    }

    public interface OnGroupRemovedListener {
        void onGroupRemoved(boolean removed);
    }

    public ActivityBase getActivityBase() {
        // Assumes the activity is an ActivityBase; any other type throws ClassCastException.
        return (ActivityBase)this.activity;
    }

    /**
     * Backs up the database file and uploads the copy, hiding the progress window when the upload
     * reports back. A missing backup path or file hides the progress and shows the failure toast
     * without uploading. The success branch also calls notifyError.
     */
    public void shareConfiguration() {
        getActivityBase().showProgress(R.string.share_uploading_configuration, R.string.share_uploading_configuration_msg);
        String configPath = DB.backupDatabase(activity, "homebrite.sqlite");
        if (configPath != null && FILES.fileExists(configPath)) {
            MTOneApiController.uploadConfig(getActivityBase(), new File(configPath), new MTOneApiController.OnConfigUploadedListener() {
                @Override
                public void onUploaded(boolean success) {
                    getActivityBase().hideProgress();
                    Toast.makeText(activity, success ? R.string.share_success : R.string.share_failure, Toast.LENGTH_LONG).show();
                    if (success) {
                        getActivityBase().getActivityController().notifyError();
                        AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CONFIGURATION_SHARED);

                    }
                }
            });
        } else {
            getActivityBase().hideProgress();
            Toast.makeText(activity, R.string.share_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads a stored configuration and imports it over the local database, then restarts the
     * app. The analytics event depends on whether the activity is in restore mode.
     */
    public void downloadConfiguration() {
        getActivityBase().showProgress(R.string.share_downloading_configuration, R.string.share_downloading_configuration_msg);
        MTOneApiController.downloadConfig(activity, new MTOneApiController.OnConfigDownloadedListener() {
            @Override
            public void onDownloaded(File databaseFile, int statusCode) {
                if (databaseFile != null && databaseFile.exists()) {
                    // The open database is closed before the import overwrites the file. The
                    // device controller is then given the app context again before the restart.
                    AppManager.closeDatabase();
                    boolean success = DB.importDatabase(activity, "homebrite.sqlite", databaseFile);
                    Toast.makeText(activity, success ? R.string.download_success : R.string.download_failure, Toast.LENGTH_LONG).show();
                    if (success) {
                        DeviceController.getInstance().setContext(AppManager.getAppContext());
                        if (!getHbMainActivity().isInRestoreMode()) {
                            AnalyticsController.startSession();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CONFIGURATION_RESTORED_FROM_SETTINGS);
                        }
                        else {
                            AnalyticsController.startSession();
                            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.CONFIGURATION_RESTORED_FROM_PIN);

                        }
                        // On success the restart waits 1000 ms, so that the result toast is posted
                        // before the app restarts. On a failed import the app restarts
                        // immediately.
                        getActivityBase().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivityBase().hideProgress(true);
                                AppManager.restartAppDefault();
                            }
                        }, 1000);
                    } else {
                        getActivityBase().hideProgress(true);
                        AppManager.restartAppDefault();
                    }
                } else {
                    // No file means the download failed. HTTP status 404 selects the expired
                    // message instead of the generic failure. In restore mode the scan activity
                    // opens next, since there is no configuration to return to.
                    int msg = R.string.download_failure;
                    if (404 == statusCode) {
                        msg = R.string.download_expired;
                    }
                    getActivityBase().hideProgress(true);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    if (getHbMainActivity().isInRestoreMode()) {
                        Log.d("kestrel", "startScanActivity 66666 ");
                        getHbMainActivity().startScanActivity();
                    }
                }
            }
        });

    }



    public void checkForLoginPrompt() {
        // Every power event raises the count. From the fifth event on, when no prompt has been
        // shown and the app is offline, the login screen is shown once.
        int cycleCount = DeviceController.getInstance().incrementPowerCycleCount();
        if (cycleCount >= 5 && !DeviceController.getInstance().isPromptedForLogin() && !MTOneApiController.isOnline()) {
            DeviceController.getInstance().setPromptedForLogin(true);
            replaceWithFragmentBase(new LoginRegisterFragment());
        }
    }


    /**
     * Writes tag settings, meaning name, level and color, to every bulb that holds the tag, and
     * then stores each bulb's tag state. The map constructor sends at once. The single-tag
     * constructor first gathers, for each bulb, a copy of the tag carrying that bulb's index and
     * settings.
     */
    class TagSaveTask extends CommandQueueService.ResultTracker {
        private SparseArray<Tags> tagsByTarget;


        public TagSaveTask(SparseArray<Tags> map) {
            super(0);
            tagsByTarget = map;
            saveTags();
        }

        /**
         * Only bulbs that have a tag state for the tag are included. If none do, no commands are
         * queued. The map is filled inside the asynchronous callback, so tagsByTarget stays null
         * until then.
         */
        public TagSaveTask(final Tags tag) {
            super(0);

            tag.getBulbs(new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
                @Override
                public void onDataObjectResult(ArrayList<LightBulbs> results) {
                    if (null != results) {
                        SparseArray<Tags> tags = new SparseArray<>();
                        for (LightBulbs bulb : results) {
                            Tags t = new Tags(tag);
                            TagStates ts = bulb.getTagState(tag.getId());
                            if (null != ts) {
                                t.setTagindex(ts.getTagIndex());
                                t.copyTargetSettingsFromTagState(ts);
                                tags.put(bulb.getTargetId(), t);
                            }
                        }
                        if (tags.size() > 0) {
                            tagsByTarget = tags;
                            saveTags();
                        }
                    }
                }
            });
        }


        public void sendTagCommands() {
            getHbMainActivity().showProgress(getString(R.string.saving), getString(R.string.tag_saving_message));
            DeviceController.getInstance().getQueueService().setListener(this).queCommands(commandHolders);
        }
        /**
         * Compares every pair of entries with different target ids and returns true at the first
         * pair whose settings differ. One entry, or settings that are all equal, gives false. Each
         * pair is checked twice, once from each side.
         */
        protected boolean hasMismatchedSettings() {
            boolean _isScene = false;
            int len = tagsByTarget.size();
            if (len > 0) {
                for (int i = 0; i < len; ++i) {

                    int targetId = tagsByTarget.keyAt(i);
                    Tags tag = tagsByTarget.valueAt(i);
                    for (int x = 0; x < len; ++x) {
                        int innerTargetId = tagsByTarget.keyAt(x);
                        Tags innerTag = tagsByTarget.valueAt(x);
                        if (innerTargetId != targetId) {
                            if (!tag.targetSettingsMatch(innerTag)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return _isScene;
        }


        /**
         * Needs a non-empty map with a non-null first value. Mismatched settings produce one
         * holder per bulb, each with its own create data and save command. Equal settings produce
         * a single holder built from the first tag, carrying one save command per bulb. Each save
         * command uses that bulb's tag index.
         */
        protected void saveTags() {
            if (null != tagsByTarget && tagsByTarget.size() > 0 && null != tagsByTarget.valueAt(0)) {
                int targetId;
                Tags tag = tagsByTarget.valueAt(0);

                if (hasMismatchedSettings()) {
                    // settings differ per bulb: one create command per bulb
                    for (int i = 0, l = tagsByTarget.size(); i < l; ++i) {
                        targetId = tagsByTarget.keyAt(i);
                        tag = tagsByTarget.valueAt(i);
                        Logger.debug(LOG_TAG, "tag values: " + tag.toString());
                        MeshCommands.BulkDataHolder bh = buildTagHolder(tag);

                        if (null != bh) {
                            byte[] saveCmdData = MeshCommands.buildTagRequest(tag.getTagIndex(), 0);
                            MeshCommands.CommandHolder saveCmd = new MeshCommands.CommandHolder(targetId, saveCmdData, true);
                            bh.addSaveCommand(saveCmd);
                            commandHolders.add(bh);
                        }
                    }
                } else {
                    // same settings everywhere: one create command shared by all bulbs
                    MeshCommands.BulkDataHolder bh = buildTagHolder(tag);
                    if (null != bh) {
                        for (int i = 0, l = tagsByTarget.size(); i < l; ++i) {

                            targetId = tagsByTarget.keyAt(i);
                            tag = tagsByTarget.valueAt(i);
                            byte[] saveCmdData = MeshCommands.buildTagRequest(tag.getTagIndex(), 0);
                            MeshCommands.CommandHolder saveCmd = new MeshCommands.CommandHolder(targetId, saveCmdData, true);
                            bh.addSaveCommand(saveCmd);
                        }
                        commandHolders.add(bh);
                    }
                }
                sendTagCommands();
            }
        }


        /**
         * The holder's create payload carries the tag id, name, level and RGB. A null tag returns
         * null, and callers skip null holders.
         */
        protected MeshCommands.BulkDataHolder buildTagHolder(Tags tag) {
            MeshCommands.BulkDataHolder holder = null;
            if (null != tag) {
                byte[] createCmd = MeshCommands.buildTagData(tag.getId(), tag.getName(),
                        tag.getLevel(), tag.getRed(), tag.getGreen(), tag.getBlue());

                holder = new MeshCommands.BulkDataHolder(0, 0, tag.getId(), createCmd);
            }
            return holder;
        }

        /**
         * A tag packet with the enabled status counts as saved, and one with the disabled status
         * counts as failed. Packets that are neither are not decided by these two methods.
         */
        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isTagPacketEnabled(data);
        }

        @Override
        protected boolean isSaveFailed(byte[] data) {
            return MeshCommands.isTagPacketDisabled(data);
        }

        @Override
        protected void logSuccess() {
            // Shows progress as the current command index out of the number of bulbs in the map.
            Toast.makeText(activity, String.format(getString(R.string.tags_group_saved_progress), currentCommandIndex(), tagsByTarget.size()), Toast.LENGTH_SHORT).show();
        }
        @Override
        protected void logFailure() {
            Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
        }

        /**
         * Writes each bulb's tag state to the database and refreshes the tag's scene flag for each
         * one that succeeds. The result toast reports success only when every bulb's state was
         * updated.
         */
        @Override
        protected void onTransferComplete() {
            int idx = 0;
            for (int i = 0, l = tagsByTarget.size(); i < l; ++i) {
                int targetId = tagsByTarget.keyAt(i);
                Tags tag = tagsByTarget.valueAt(i);
                if (LightBulbs.updateTagState(targetId, tag)) {
                    ++idx;
                    if (null != tag) {
                        tag.updateIsScene();
                    }
                }
            }
            boolean success = idx == tagsByTarget.size();
            getHbMainActivity().hideProgress();
            if (success) {
                Toast.makeText(activity, getString(R.string.tags_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void logTimeout() {
            Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
        }

    }

    /**
     * Deletes a tag group from the mesh and the database. It sends one delete command for each
     * stored tag state, to the device that holds it. If getTagStates returns null, nothing is sent
     * and the listener is not called.
     */
    class TagRemoveTask extends CommandQueueService.ResultTracker {
        private Tags tag;
        private ArrayList<TagStates> tagStates;
        private OnGroupRemovedListener listener;

        public TagRemoveTask(Tags tag, OnGroupRemovedListener l) {
            super(tag.getTargetId(), false);
            this.tag = tag;
            this.tagStates = tag.getTagStates();
            this.listener = l;
            buildRemoveCommands();
        }


        public void sendRemoveCommands() {
            // With no tag states, commandHolders stays empty and nothing is queued, so the
            // listener is not called.
            if (commandHolders.size() > 0) {
                getHbMainActivity().showProgress(getString(R.string.saving), getString(R.string.tag_saving_message));
                DeviceController.getInstance().getQueueService().setListener(this).queCommands(commandHolders);
            }
        }


        protected void buildRemoveCommands() {
            if (null != tagStates) {
                for (TagStates state : tagStates) {
                    byte[] deleteCmd = MeshCommands.buildTagDataRequest(state.getTagIndex());
                    MeshCommands.CommandHolder holder = new MeshCommands.CommandHolder(state.getDeviceId(), deleteCmd, true);
                    commandHolders.add(holder);
                }
                sendRemoveCommands();
            }
        }



        /**
         * Any packet that is a tag data packet counts as success, and any other packet counts as
         * failure.
         */
        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isTagDataPacket(data);
        }



        @Override
        protected boolean isSaveFailed(byte[] data) {
            return !MeshCommands.isTagDataPacket(data);
        }


        @Override
        protected void logFailure() {
            Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            if (listener != null) {
                listener.onGroupRemoved(false);
            }
        }

        @Override
        protected void logSuccess() {
            // Shows progress as the current command index out of the tag-state count, formatted
            // with Locale.US.
            Toast.makeText(activity, String.format(Locale.US,
                    getString(R.string.tags_removed_progress), currentCommandIndex(), tagStates.size()), Toast.LENGTH_SHORT).show();
        }

        /**
         * After all deletes are acknowledged, the tag's schedules are removed and the tag row is
         * deleted. A schedule failure is only logged. The listener receives true even if the row
         * delete failed, and only the toast tells the user the difference.
         */
        @Override
        protected void onTransferComplete() {
            boolean removedSched = Schedules.removeScheduleForTarget(tag);
            if (!removedSched) {
                Logger.error(LOG_TAG, "Failed to remove group");
            }
            boolean deleted = tag.delete();
            getHbMainActivity().hideProgress();
            if (deleted) {
                Toast.makeText(activity, getString(R.string.tags_removed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                listener.onGroupRemoved(true);
            }
        }

        /**
         * On timeout the tag row is deleted locally anyway, while the toast and the listener both
         * report failure.
         */
        @Override
        public void logTimeout() {
            tag.delete();
            Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            if (listener != null) {
                listener.onGroupRemoved(false);
            }
        }

    }





    /**
     * Removes tags from currentBulb through one delete command per tag index. The constructor only
     * builds the commands; they are sent by removeTagsFromBulb or by TagAssignTask when its
     * assignment ends.
     */
    class TagUnassignTask extends CommandQueueService.ResultTracker {
        private ArrayList<Tags> tags;


        public TagUnassignTask(int targetId, ArrayList<Tags> tags) {
            super(targetId, false);
            this.tags = tags;
            buildUnassignCommands();
        }


        public void sendUnassignCommands() {
            if (commandHolders.size() > 0) {
                // Uses updateProgress rather than showProgress, because it can run while the
                // assign task's progress window is still open.
                getHbMainActivity().updateProgress(getString(R.string.deleting), getString(R.string.tag_removing_message));
                DeviceController.getInstance().getQueueService().setListener(this).queCommands(commandHolders);
            }
        }


        /**
         * The commands go to currentBulb's target id, not to the target id given to the
         * constructor. With no current bulb, nothing is built and sending does nothing.
         */
        protected void buildUnassignCommands() {
            if (currentBulb != null) {
                for (Tags tag : tags) {
                    byte[] deleteCmd = MeshCommands.buildTagDataRequest(tag.getTagIndex());
                    MeshCommands.CommandHolder holder = new MeshCommands.CommandHolder(currentBulb.getTargetId(), deleteCmd, true);
                    commandHolders.add(holder);
                }
            }
        }

        /**
         * Reloads currentBulb's stored tags and feeds them to the selection-done listener, so that
         * the wheel label shows the stored state. That listener calls applyTagChanges again; when
         * the stored tags match the selection, neither list gets entries and nothing is queued.
         */
        private void reloadTags() {
            currentBulb.getTags(new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
                @Override
                public void onDataObjectResult(ArrayList<Tags> results) {
                    targetSelectionDoneListener.onTargetSelectionDone(currentBulb, TargetBase.tagsToTargets(results));
                }
            });
        }


        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isTagDataPacket(data);
        }



        @Override
        protected boolean isSaveFailed(byte[] data) {
            return !MeshCommands.isTagDataPacket(data);
        }


        @Override
        protected void logFailure() {
            Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            reloadTags();
        }


        /**
         * Removes the tags from the bulb's stored list and refreshes each tag's scene flag,
         * whatever the result of the removal. The progress window closes, and the bulb's tags are
         * reloaded in every outcome.
         */
        @Override
        protected void onTransferComplete() {
            boolean success = false;
            if (null != currentBulb) {
                if (currentBulb.removeTags(tags)) {
                    success = true;
                }
            }
            for (Tags tag : tags) {
                tag.updateIsScene();
            }
            getHbMainActivity().hideProgress();
            if (success) {
                Toast.makeText(activity, getString(R.string.tags_removed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            }
            reloadTags();
        }

        @Override
        public void logTimeout() {
            Toast.makeText(activity, getString(R.string.tags_remove_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            reloadTags();
        }
    }




    /**
     * Assigns tags to one bulb. For each tag it sends the tag data with fixed level and color
     * bytes rather than the tag's own values, followed by a save command at the tag's index. When
     * it ends, it either starts a chained unassign task or closes the progress window itself.
     */
    class TagAssignTask extends CommandQueueService.ResultTracker {
        private ArrayList<Tags> tags;
        private TagUnassignTask unassignTask;

        public TagAssignTask(int targetId, ArrayList<Tags> tags) {
            super(targetId);
            this.tags = tags;
            this.unassignTask = null;
            buildAssignCommands();
        }

        /**
         * The removal task is stored only after the delegated constructor has built and queued the
         * assign commands.
         */
        public TagAssignTask(int targetId, ArrayList<Tags> tags, TagUnassignTask removeTask) {
            this(targetId, tags);
            unassignTask = removeTask;
        }


        public void sendAssignCommands() {
            if (commandHolders.size() > 0) {
                getHbMainActivity().showProgress(getString(R.string.saving), getString(R.string.tag_saving_message));
                DeviceController.getInstance().getQueueService().setListener(this).queCommands(commandHolders);
            }
        }


        /**
         * A null list queues nothing. Otherwise every tag gets its own holder with one save
         * command addressed to this task's targetId.
         */
        protected void buildAssignCommands() {
            if (null != tags) {
                for (Tags tag : tags) {
                    byte[] createCmd = MeshCommands.buildTagData(tag.getId(), tag.getName(),
                            (byte) 0xe4, (byte) 0xff, (byte) 0xff, (byte) 0xff);

                    MeshCommands.BulkDataHolder bh = new MeshCommands.BulkDataHolder(0, 0, tag.getId(), createCmd);

                    byte[] saveCmdData = MeshCommands.buildTagRequest(tag.getTagIndex(), 0);
                    MeshCommands.CommandHolder saveCmd = new MeshCommands.CommandHolder(targetId, saveCmdData, true);
                    bh.addSaveCommand(saveCmd);
                    commandHolders.add(bh);
                }
                sendAssignCommands();
            }
        }

        private void reloadTags() {
            currentBulb.getTags(new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
                @Override
                public void onDataObjectResult(ArrayList<Tags> results) {
                    targetSelectionDoneListener.onTargetSelectionDone(currentBulb, TargetBase.tagsToTargets(results));
                }
            });
        }


        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isTagPacketEnabled(data);
        }


        @Override
        protected boolean isSaveFailed(byte[] data) {
            return MeshCommands.isTagPacketDisabled(data);
        }


        @Override
        protected void logSuccess() {
            Toast.makeText(activity, String.format(getString(R.string.tags_saved_progress), currentCommandIndex(), tags.size()), Toast.LENGTH_SHORT).show();
        }


        @Override
        protected void logFailure() {
            Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            reloadTags();
        }

        /**
         * On completion the full selection in selectedTags becomes the bulb's stored tag set, and
         * the scene flag of each selected tag is refreshed. With a chained unassign task, the
         * progress window stays open for it and the tags are reloaded only when it ends.
         */
        @Override
        protected void onTransferComplete() {
            boolean success = false;
            if (null != currentBulb && null != selectedTags) {
                if (currentBulb.replaceTags(selectedTags)) {
                    success = true;
                    AnalyticsController.logAddedTags(tags);

                }
            }
            if (success) {
                for (TargetBase target : selectedTags)
                {
                    if (target instanceof Tags)
                    {
                        Tags tag = (Tags) target;
                        tag.updateIsScene();
                    }
                }
                Toast.makeText(activity, getString(R.string.tags_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            }

            if (null != this.unassignTask) {
                this.unassignTask.sendUnassignCommands();
            } else {
                getHbMainActivity().hideProgress();
                reloadTags();
            }
        }

        /**
         * Partial or complete failure still starts a chained removal. Without one, only the
         * progress window closes and the tags are not reloaded here.
         */
        @Override
        protected void logMixedResults() {
            if (null != this.unassignTask) {
                this.unassignTask.sendUnassignCommands();
            } else {
                getHbMainActivity().hideProgress();
            }
        }

        @Override
        protected void logAllFailed() {
            if (null != this.unassignTask) {
                this.unassignTask.sendUnassignCommands();
            } else {
                getHbMainActivity().hideProgress();
            }
        }
        @Override
        public void logTimeout() {
            Toast.makeText(activity, getString(R.string.tags_saved_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            reloadTags();
        }
    }


    /**
     * Pushes a schedule to every device listed in it, after a clock-set command that is queued
     * directly on the queue. A plain tag or bulb shares one schedule payload across all devices. A
     * scene gets one payload per device, derived from that device's scene state. Acks are filtered
     * against the expected target ids, and a separate handler timeout ends the job if the queue
     * never completes.
     */
    class ScheduleSaveTask extends CommandQueueService.ResultTracker {
        private TargetBase target;
        private Schedules schedule;
        private int bulbCount;

        private boolean isScene = false;
        private volatile boolean saveDone = false;
        /**
         * ackedTargets holds the targets that have acked once, and expectedTargets holds the
         * targets that were sent a save command. Acks from any other target are only logged.
         * tagStatesByTarget caches the tag states looked up by findTagState.
         */
        private HashMap<Integer, Boolean> ackedTargets = new HashMap<>();
        private ArrayList<Integer> expectedTargets = new ArrayList<>();
        private HashMap<Integer, ArrayList<TagStates>> tagStatesByTarget = new HashMap<>();

        /**
         * Fires only if the save has not finished. It clears the queue's transfer timeout and
         * takes the failure path, which sets saveDone, so this path runs at most once.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!saveDone) {
                    DeviceController.getInstance().getQueueService().clearTransferTimeout();
                    logFailure();
                }
            }
        };

        public ScheduleSaveTask(TargetBase target, Schedules schedule) {
            super(target.getTargetId());
            this.target = target;
            this.schedule = schedule;
            if (null != this.target && this.target instanceof Tags) {
                Tags tag = (Tags)this.target;
                tag.updateIsScene();
                this.isScene = tag.isScene();
            }
            buildSaveCommands();
        }

        /**
         * The budget is the per-try timeout times the save-command count of the first holder times
         * the retries left, plus 5000 ms. For example, with 27000 ms, 3 devices and 2 retries
         * left, that is 27000 * 3 * 2 + 5000 = 167000 ms. Scene holders carry one save command
         * each, so their factor is 1. commandHolders must not be empty, and its first element must
         * be a BulkDataHolder.
         */
        private void startTimeout(int timeoutMs) {
            MeshCommands.BulkDataHolder holder = (MeshCommands.BulkDataHolder) commandHolders.get(0);
            int finalTimeoutMS = timeoutMs *
                    (holder != null && holder.saveCommands != null && !holder.saveCommands.isEmpty() ? holder.saveCommands.size() : 1) * retriesLeft + 5000;
            getHbMainActivity().getHandler().postDelayed(timeoutRunnable, finalTimeoutMS);

        }

        /**
         * Returns the tag state that the target tag has on the given bulb, or null. The tag's
         * states are fetched once and cached under its target id. The labeled break leaves the
         * search at the first match. Targets that are not Tags always yield null.
         */
        private TagStates findTagState(int bulbId) {
            TagStates tagState = null;
            Tags tag = null;
            if (null != target && target instanceof Tags) {
                tag = (Tags) target;
            }
            if (null != tag) {
                boolean cached = false;
                ArrayList<TagStates> tagStates;
                int targetId = tag.getTargetId();
                mainLoop:
                {
                    if (null != tagStatesByTarget.get(targetId)) {
                        tagStates = tagStatesByTarget.get(targetId);
                        cached = true;
                    } else {
                        tagStates = tag.getTagStates();
                    }
                    if (null != tagStates) {
                        if (!cached) {
                            tagStatesByTarget.put(targetId, tagStates);
                        }
                        for (TagStates state : tagStates) {
                            if (state.getDeviceId() == bulbId) {
                                tagState = state;
                                break mainLoop;
                            }
                        }
                    }
                }
            }
            return tagState;
        }
        /**
         * Needs both a target and a schedule, and sends nothing unless the schedule has at least
         * one device and one action. bulbCount is the device count, which the progress toast uses.
         * sendSaveCommands runs even when nothing was built, and then does nothing.
         */
        public void buildSaveCommands() {
            if (null != target && schedule != null) {
                ArrayList<ScheduleDevices> scheduleBulbs = schedule.getScheduleDevices();
                ArrayList<Actions> scheduleActions = schedule.getActions();
                if (null != scheduleBulbs && !scheduleBulbs.isEmpty() && null != scheduleActions && !scheduleActions.isEmpty()) {
                    byte[] timeSync = MeshCommands.buildClockSetCommand();
                    MeshCommands.CommandHolder timeSyncCmd = new MeshCommands.CommandHolder(0, timeSync, false);
                    // The clock command goes onto the queue before the listener is attached and
                    // before the schedule holders are queued.
                    DeviceController.getInstance().getQueueService().queCommand(timeSyncCmd);
                    bulbCount = scheduleBulbs.size();
                    if (!isScene) {
                        byte[] createCmd = MeshCommands.buildScheduleData(schedule);
                        MeshCommands.BulkDataHolder bh = new MeshCommands.BulkDataHolder(createCmd, 0);
                        for (ScheduleDevices dvc : scheduleBulbs) {
                            byte[] saveCmdData;
                            int schedIdx = dvc.getScheduleIndex();
                            int targetId = dvc.getTargetId();
                            saveCmdData = MeshCommands.buildScheduleRequest(schedIdx, 0);
                            Logger.info(LOG_TAG, "ATTEMPTING TO SAVE SCHEDULE TO DEVICES - command: %s %s to target: %d - at index: %d", MeshCommands.commandName(saveCmdData[0]), MeshCommands.commandName(saveCmdData[1]), targetId, schedIdx);
                            MeshCommands.CommandHolder saveCmd = new MeshCommands.CommandHolder(targetId, saveCmdData, true);
                            expectedTargets.add(saveCmd.getTargetId());
                            bh.addSaveCommand(saveCmd);
                        }
                        commandHolders.add(bh);
                    } else {
                        // scenes: each bulb gets its own schedule built from its scene state
                        for (ScheduleDevices dvc : scheduleBulbs) {
                            byte[] saveCmdData;
                            int schedIdx = dvc.getScheduleIndex();
                            int targetId = dvc.getTargetId();
                            // Devices without a scene state on this tag get no command and are not
                            // expected to ack.
                            TagStates dvcSceneState = findTagState(targetId);

                            if (null != dvcSceneState) {
                                int flags;
                                int szActions = scheduleActions.size();
                                int deviceSceneLevel = MeshCommands.getLevelBits(dvcSceneState.getLevel());
                                // The bulb counts as on in its scene only when its power value is
                                // nonzero and its level bits are above zero.
                                boolean bulbPoweredInScene = (0 != dvcSceneState.getPower() && deviceSceneLevel > 0);
                                ArrayList<Actions> newActions = new ArrayList<>(szActions);
                                for (Actions actionTemplate: scheduleActions) {
                                    // Each action is copied from the original list, so every
                                    // device starts from the same templates. Only on-actions take
                                    // the device's scene level and color; other actions keep their
                                    // template values.
                                    Actions sceneAction = new Actions(actionTemplate);
                                    int level;
                                    if (actionTemplate.isOnAction()) {
                                        // In both flags and level, 0x2000 is set only when the
                                        // bulb is on in its scene state. FLAG_ENABLE is set in flags
                                        // only while the schedule is in effect.
                                        flags = (schedule.isInEffect() ? Actions.FLAG_ENABLE : 0);
                                        if (bulbPoweredInScene) {
                                            flags |= Actions.FLAG_POWER;
                                            level = deviceSceneLevel;
                                            level |= 0x2000;
                                        } else {
                                            level = deviceSceneLevel;
                                        }
                                        String hexColor = MeshCommands.brightnessToHex(deviceSceneLevel);
                                        sceneAction.setFlags(flags);
                                        sceneAction.setLevel(level);
                                        sceneAction.setRgb(hexColor);
                                    }
                                    newActions.add(sceneAction);
                                }
                                saveCmdData = MeshCommands.buildScheduleRequest(schedIdx, 0);
                                MeshCommands.CommandHolder saveCmd = new MeshCommands.CommandHolder(targetId, saveCmdData, true);
                                MeshCommands.CommandHolder[] saveCommands = new MeshCommands.CommandHolder[1];
                                saveCommands[0] = saveCmd;

                                // The schedule's actions are replaced before each payload is
                                // built. After the loop, the schedule object holds the actions
                                // derived for the last device that had a scene state.
                                schedule.setActions(newActions);
                                byte[] createCmd = MeshCommands.buildScheduleData(schedule);
                                MeshCommands.BulkDataHolder bh = new MeshCommands.BulkDataHolder(0, createCmd, saveCommands);
                                expectedTargets.add(saveCmd.getTargetId());
                                commandHolders.add(bh);

                                Logger.verbose(LOG_TAG, "ATTEMPTING TO BULK-SAVE SCHEDULE TO DEVICE - command: %s %s to target: %d - at index: %d", MeshCommands.commandName(saveCmdData[0]), MeshCommands.commandName(saveCmdData[1]), targetId, schedIdx);
                            }
                        }
                        // Builds a verbose log entry holding each holder's target id and payload
                        // in hex. It has no effect on what is sent.
                        if (!commandHolders.isEmpty()) {
                            StringBuilder sbuf = new StringBuilder("SAVE COMMANDS FOR SCHEDULE:\n\n=============================\n\n");
                            for (MeshCommands.DataHolder hd : commandHolders) {
                                if (hd instanceof MeshCommands.BulkDataHolder) {
                                    MeshCommands.BulkDataHolder bhd = (MeshCommands.BulkDataHolder) hd;
                                    if (!bhd.getSaveCommands().isEmpty()) {
                                        int tid = bhd.getSaveCommands().get(0).getTargetId();
                                        sbuf.append(String.format("SCHEDULE FOR TARGET: %d", tid));
                                        sbuf.append(MeshCommands.toBracketedHex(bhd.getData()));
                                        sbuf.append("\n\n=============================\n\n");
                                    }
                                }
                            }
                            sbuf.append("\n\n=============================\n\n");
                            Logger.verbose(LOG_TAG, sbuf.toString());
                        }
                    }
                }
                sendSaveCommands();
            }
        }

        /**
         * Shows progress, arms the handler timeout and clears earlier acks, then sets a 27000 ms
         * mesh timeout on the queue before queuing. Both success and failure put that mesh timeout
         * back through resetMeshTimeout.
         */
        public void sendSaveCommands() {
            if (commandHolders.size() > 0) {
                getHbMainActivity().showProgress(getString(R.string.saving), getString(R.string.schedule_saving));
                startTimeout(27000);
                ackedTargets.clear();
                DeviceController.getInstance().getQueueService().setMeshTimeout(27000).setListener(this).queCommands(commandHolders);
            }
        }

        /**
         * A success packet is passed to the base class only once per target, and only from an
         * expected target. Failure packets are always passed on. For example, a second ack from
         * target 5 is only logged, so it cannot advance the base class's progress twice.
         */
        @Override
        public void onDataAck(int targetId, byte[] data) {
            // Data that is neither a success nor a failure packet is never forwarded to the base
            // class from here.
            boolean shouldCallSuper = false;
            if (isSaveSuccessful(data)) {
                boolean isDuplicateAck = ackedTargets.containsKey(targetId);
                boolean isValidAckTarget = expectedTargets.contains(targetId);
                if (!isDuplicateAck && isValidAckTarget) {
                    ackedTargets.put(targetId, true);
                    Logger.debug(LOG_TAG, "SCHEDULE SAVED FOR: %s", ackedTargets);
                    shouldCallSuper = true;
                } else {
                    if (isDuplicateAck) {
                        Logger.debug(LOG_TAG, "LOGGING ADDITIONAL ACK FROM BULB: %d - %s", targetId, Arrays.toString(data));
                    }
                    if (!isValidAckTarget) {
                        Logger.error(LOG_TAG, "RECEIVING ACK (%s) FROM UNKOWN TARGET: %d - Expected one of these targets: %s", Arrays.toString(data), targetId, expectedTargets.toString());
                    }
                }
            } else if (isSaveFailed(data)) {
                shouldCallSuper = true;
            }
            if (shouldCallSuper) {
                super.onDataAck(targetId, data);
            }
        }

        /**
         * Before a retry, shows the number of retries that will remain after this one, read from
         * the inherited retriesLeft. Nothing is requeued once the save is done.
         */
        @Override
        protected void requeueCommand() {
            if (!saveDone) {
                MeshCommands.CommandHolder saveHolder = findSaveCommand();
                if (saveHolder != null) {
                    int remaining = retriesLeft - 1;
                    String msg = String.format(getString(R.string.schedule_saving_retry_msg), remaining);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    getHbMainActivity().updateProgress(getString(R.string.schedule_save_retry), msg);
                }
                super.requeueCommand();
            }
        }

        /**
         * Success and failure both require a schedule packet. Any other packet is neither, and
         * onDataAck drops it.
         */
        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isSchedulePacket(data) && MeshCommands.isSchedulePacketEnabled(data);
        }

        /**
         * Marks the save as done and removes the pending timeout, so that a later timeout cannot
         * report failure.
         */
        @Override
        protected void onTransferComplete() {
            getHbMainActivity().hideProgress();
            saveDone = true;
            getHbMainActivity().getHandler().removeCallbacks(timeoutRunnable);
            Toast.makeText(activity, getString(R.string.schedule_saved), Toast.LENGTH_LONG).show();
            DeviceController.getInstance().getQueueService().resetMeshTimeout();
            AnalyticsController.logEvent(AnalyticsController.AnalyticsEvent.SCHEDULE_SAVED);
        }

        @Override
        protected void logSuccess() {
            super.logSuccess();
            String msg = String.format(getString(R.string.schedule_save_progress), currentCommandIndex(), bulbCount);
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected boolean isSaveFailed(byte[] data) {
            return MeshCommands.isSchedulePacket(data) && MeshCommands.isSchedulePacketDisabled(data);
        }

        /**
         * The base failure handling always runs. The cleanup, meaning progress, timeout removal,
         * toast and mesh-timeout reset, runs only once, because saveDone is set at the end.
         */
        @Override
        protected void logFailure() {
            super.logFailure();
            if (!saveDone) {
                getHbMainActivity().hideProgress();
                getHbMainActivity().getHandler().removeCallbacks(timeoutRunnable);
                getHbMainActivity().toastFor(getString(R.string.schedule_save_failed), 10);
                DeviceController.getInstance().getQueueService().resetMeshTimeout();
                saveDone = true;
            }
        }

        @Override
        protected void logTimeout() {
            super.logTimeout();
            logFailure();
        }
    }



    /**
     * Removes a schedule from each of its devices with one schedule-info request per device and a
     * 10000 ms mesh timeout. The database row is deleted only after the transfer completes. Delete
     * failures are reported to scheduleFragment, which must be set first by deleteSchedule or
     * showScheduleList.
     */
    class ScheduleDeleteTask extends CommandQueueService.ResultTracker {
        private TargetBase target;
        private Schedules schedule;

        public ScheduleDeleteTask(Schedules schedule) {
            super(schedule.getTargetDeviceId(), false);
            target = schedule.getTarget();
            this.schedule = schedule;
            queueDeleteCommands();
        }


        /**
         * A schedule without devices queues nothing, so neither the completion nor the timeout
         * callback runs, and the row stays in the database.
         */
        public void queueDeleteCommands() {
            if (null != target && schedule != null) {
                ArrayList<ScheduleDevices> bulbs = schedule.getScheduleDevices();
                if (null != bulbs && bulbs.size() > 0) {
                    for (ScheduleDevices dvc: bulbs) {
                        byte[] deleteCmd = MeshCommands.buildScheduleInfoRequest(dvc.getScheduleIndex());
                        MeshCommands.CommandHolder delCmd = new MeshCommands.CommandHolder(dvc.getTargetId(), deleteCmd, true);
                        commandHolders.add(delCmd);
                    }
                }
                sendDeleteCommands();
            }
        }


        public void sendDeleteCommands() {
            if (commandHolders.size() > 0) {
                getHbMainActivity().showProgress(getString(R.string.saving), getString(R.string.schedule_deleting));
                DeviceController.getInstance().getQueueService().setMeshTimeout(10000).setListener(this).queCommands(commandHolders);
            }
        }

        /**
         * Any schedule-info packet counts as success, and any other packet as failure.
         */
        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            return MeshCommands.isScheduleInfoPacket(data);
        }


        @Override
        protected boolean isSaveFailed(byte[] data) {
            return !MeshCommands.isScheduleInfoPacket(data);
        }


        @Override
        protected void logSuccess() {
            Toast.makeText(activity, getString(R.string.schedule_delete_success), Toast.LENGTH_SHORT).show();
            super.logSuccess();
        }


        @Override
        protected void logFailure() {
            Toast.makeText(activity, getString(R.string.schedule_delete_failed), Toast.LENGTH_SHORT).show();
        }


        /**
         * The success toast appears before the row is deleted. If deleting the row fails, the
         * error is logged and the fragment is told, so it can keep or restore the item.
         */
        @Override
        protected void onTransferComplete() {
            getHbMainActivity().hideProgress();
            Toast.makeText(activity, getString(R.string.schedule_delete_success), Toast.LENGTH_SHORT).show();
            DeviceController.getInstance().getQueueService().resetMeshTimeout();
            if (schedule != null && !schedule.delete()) {
                Logger.error(LOG_TAG, "Failed to delete: %s", DB.getLastError());
                scheduleFragment.onScheduleDeleteFailed(schedule);
            }
        }

        /**
         * On timeout the database row is kept and the fragment is told about the failure.
         */
        @Override
        protected void logTimeout() {
            Toast.makeText(activity, getString(R.string.schedule_delete_failed), Toast.LENGTH_SHORT).show();
            getHbMainActivity().hideProgress();
            DeviceController.getInstance().getQueueService().resetMeshTimeout();
            scheduleFragment.onScheduleDeleteFailed(schedule);
        }

    }

    /**
     * Asks every given bulb for its system info and stores firmware, hardware version and known
     * state for each bulb that answers with a full info packet. The bulbs that were stored are
     * reported to bulbInfoSyncedListener through finishSync.
     */
    class BulkInfoSyncTask extends CommandQueueService.ResultTracker {
        private final int timeoutMs = 5000;
        private byte[] lastResponse;
        private ArrayList<LightBulbs> bulbs = null;
        private ArrayList<LightBulbs> syncedBulbs = new ArrayList<>();
        private HashMap<Integer, String> namesByTarget = new HashMap<>();
        private volatile boolean done = false;
        /**
         * Safety timeout. If the sync has not finished, it takes the all-failed path, which also
         * ends in finishSync.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!done) {
                    logAllFailed();
                }
            }
        };

        public BulkInfoSyncTask(ArrayList<LightBulbs> bulbs) {
            super(0, false);
            this.bulbs = bulbs;
            queueInfoRequests();
        }

        private void queueInfoRequests() {
            for (LightBulbs b1 : bulbs) {
                MeshCommands.CommandHolder ch = new MeshCommands.CommandHolder(b1.getTargetId(), MeshCommands.buildDefaultInfoRequest(), true);
                commandHolders.add(ch);
            }
            sendInfoRequests(commandHolders);
        }

        /**
         * The overall timeout is the command count times 5000 ms times 4, plus 1000 ms. For 3
         * bulbs that is 3 * 5000 * 4 + 1000 = 61000 ms. The queue itself waits 5000 ms per
         * command.
         */
        private void sendInfoRequests(ArrayList<MeshCommands.DataHolder> commands) {
            int finalTimeoutMS = commandHolders.size() * timeoutMs * 4 + 1000;
            getHbMainActivity().getHandler().postDelayed(timeoutRunnable, finalTimeoutMS);
            getHbMainActivity().updateProgress(R.string.syncing, R.string.bulb_info_spinner);
            DeviceController.getInstance().getQueueService().setMeshTimeout(timeoutMs).setListener(this).queCommands(commands);
        }

        /**
         * Sets done first so that the safety timeout becomes a no-op, then removes it. The
         * listener's second argument is true only when every bulb was stored. Any exception from
         * resetting the queue timeout is printed and does not stop the sync from finishing.
         */
        private void finishSync() {
            done = true;
            getHbMainActivity().getHandler().removeCallbacks(timeoutRunnable);
            getHbMainActivity().hideProgress();
            if (bulbInfoSyncedListener != null) {
                bulbInfoSyncedListener.onBulbInfoSycned(syncedBulbs, syncedBulbs.size() == bulbs.size());
                bulbInfoSyncedListener = null;
            }
            try {
                if (DeviceController.getInstance().getQueueService() != null) {
                    DeviceController.getInstance().getQueueService().resetMeshTimeout();
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        /**
         * Returns the first command addressed to the target, or null. The same search over the
         * bulbs is done by findBulbById.
         */
        private MeshCommands.DataHolder findCommandForTarget(int targetId) {
            MeshCommands.DataHolder found = null;
            for (MeshCommands.DataHolder command : commandHolders) {
                if (command.getTargetId() == targetId) {
                    found = command;
                    break;
                }
            }
            return found;
        }



        private LightBulbs findBulbById(int targetId) {
            LightBulbs found = null;
            for (LightBulbs bulb : bulbs) {
                if (bulb.getTargetId() == targetId) {
                    found = bulb;
                    break;
                }
            }
            return found;
        }

        @Override
        public void onMeshMessage(int msgId, byte[] data, int deviceId, MeshCommands.ReceivedDataHolder dataHolder) {
            // The info replies come as acks (onDataAck); other data received meanwhile is not this task's.
        }

        /**
         * Stores the packet whenever it is an info packet, so that logSuccess can parse it. Other
         * packets are not treated as success here.
         */
        @Override
        protected boolean isSaveSuccessful(byte[] data) {
            boolean wasSuccess = false;
            if (MeshCommands.isInfoPacket(data)) {
                wasSuccess = true;
                lastResponse = data;
            }
            return wasSuccess;
        }

        /**
         * Parses lastResponse for the target that last answered, as given by the inherited
         * lastTargetId. Only full info packets are parsed. The bulb is added to syncedBulbs only
         * when its database update succeeds.
         */
        @Override
        protected void logSuccess() {
            if (lastResponse != null && lastResponse.length > 0) {
                MeshCommands.DataHolder currentCommand = findCommandForTarget(lastTargetId);
                if (null != currentCommand) {
                    int targetId = currentCommand.getTargetId();
                    if (MeshCommands.isFullInfoPacket(lastResponse)) {
                        Logger.info(LOG_TAG, "Received system info: %s", MeshCommands.toBracketedHex(lastResponse));
                        // Temperature is the little-endian value in bytes 6 and 7. For example,
                        // byte 6 = 25 and byte 7 = 0 give 25 °C, and ceil(25 * 1.8 + 32) = 77 °F.
                        // Both values are only logged.
                        int celsius = (lastResponse[7] << 8) | lastResponse[6];
                        // convert celsius to fahrenheit
                        int fahrenheit = (int)(Math.ceil(celsius * 1.8 + 32));
                        // Byte 2 is the minor and byte 3 the major firmware number, each read
                        // unsigned. For example, 5 and 3 give the version 3.05 in the log.
                        int fwMinor = lastResponse[2] & 0xFF;
                        int fwMajor = lastResponse[3] & 0xFF;
                        // For example, bytes 4 and 5 of 0x10 and 0x02 give (2 << 8) | 16 = 528.
                        int hardwareVersion = ((lastResponse[5] & 0xFF) << 8) | (lastResponse[4] & 0x00FF);

                        // A bulb is updated only when its target id equals the responding target
                        // id and the id on the matching request. Responses that
                        // match neither are dropped without counting toward the synced list.
                        LightBulbs bulb = findBulbById(lastTargetId);
                        if (null != bulb && bulb.getTargetId() == targetId) {
                            Logger.verbose(LOG_TAG, "Bulb #%d - Temperature: c: %d f: %d, Fw version: %d.%02d, Hw version: %d", bulb.getTargetId(), celsius, fahrenheit, fwMajor, fwMinor, hardwareVersion);
                            bulb.setFirmware(fwMajor, fwMinor);
                            bulb.setHardware(hardwareVersion);
                            bulb.setStateKnown(true);
                            if (bulb.update()) {
                                syncedBulbs.add(bulb);
                                Logger.info(LOG_TAG, "Successfully updated bulb with system info: %s", bulb);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onTransferComplete() {
            Logger.info(LOG_TAG, "Successfully updated system info for all bulbs: %s", bulbs);
            finishSync();
        }

        /**
         * Timeouts and mixed results run the inherited failure handling after the base handling.
         * Only the all-failed path and full completion call finishSync here.
         */
        @Override
        protected void logTimeout() {
            super.logTimeout();
            logFailure();
        }

        @Override
        protected void logMixedResults() {
            super.logMixedResults();
            logFailure();
        }

        @Override
        protected void logAllFailed() {
            super.logAllFailed();
            finishSync();
        }
    }

}
