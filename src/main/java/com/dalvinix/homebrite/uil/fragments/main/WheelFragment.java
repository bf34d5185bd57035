/*
 * Shows one light target, a bulb or a tag group, as a touch wheel with a brightness readout,
 * title, tag label, icon, countdown-timer button and an optional sliding panel listing member
 * bulbs. Callers configure it through chained setters that store values in fields and push them to
 * views only once the views exist. onCreateView wires the views and onStart applies the stored
 * power and brightness. Wheel events are passed on to outside listeners and echoed into the
 * brightness text. The timer and member-save flows go through DeviceController and the hosting
 * HbMainActivity's controller.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.feitlib.TimerPicker;
import com.dalvinix.homebrite.feitlib.TouchWheel;
import com.dalvinix.homebrite.uil.activities.ActivityBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.LightTargetListAdapter;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Date;

import unnamed.Logger;

public class WheelFragment extends FragmentBase implements View.OnClickListener, SlidingUpPanelLayout.PanelSlideListener {
    public static final String TAG = WheelFragment.class.getSimpleName();
    /**
     * Longer names are cut by setTitle: a 21-character name keeps its first 14 characters plus
     * "...", giving 17.
     */
    protected static final int MAX_WHEEL_TITLE_LEN = 15;
    /**
     * Called from mTouchWheelSetListenerPrivate whenever the wheel reports a set value, with the
     * wheel and that percentage.
     */
    public interface OnTouchWheelSetListener{
        public void onTouchWheelSet(TouchWheel wheel, int percentage);
    }
    /**
     * Called from mTouchWheelChangedListenerPrivate for every progress change, passing the wheel's
     * power-event flag through as powerChanged.
     */
    public interface OnTouchWheelChangedListener{
        public void onTouchWheelChanged(TouchWheel wheel, int percentage, boolean powerChanged);
    }
    /**
     * Fired when the tag label is tapped, with this fragment so the handler can call setTags on
     * it.
     */
    public interface OnAddTagClickedListener {
        public void onAddTagClicked(View view, WheelFragment wheelFragment);
    }

    /**
     * Text for the tag label. onCreateView falls back to the add_tag string when it was never set,
     * and setTags ignores blank values.
     */
    private String mTags;
    private String mName = "";
    private View mView;
    private TargetBase mTarget;
    private TextView mNameText;
    private TextView mBriteText;
    private TextView mTagView;
    private ImageView mBulbIcon;
    private TouchWheel mWheel;
    private TextView mSchedButton;
    private TextView mMembersDone;
    /**
     * Object given to setViewTag. It is attached to both the wheel and the tag view, and the timer
     * and rename code read the target back from the wheel's tag.
     */
    private Object mTag;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private OnTouchWheelSetListener mTouchWheelSetListener;
    private OnTouchWheelChangedListener mTouchWheelChangedListener;
    private OnAddTagClickedListener mAddTagListener;
    private TimerPickerDialogFragment mTimerPickerDlg;
    private CountDownTimer mTimer;
    /**
     * Keeps promptSave from opening a second confirmation while one is showing. Either dialog
     * button clears it.
     */
    private boolean mPromptShown=false;
    private long mTimerStartTime = 0;
    /**
     * Set true on each countdown tick and false on finish or cancel. cancelledRunningTimer acts
     * only while it is true.
     */
    private boolean mTimerRunning = false;
    /**
     * Last known level, 0 to 100, used to restore the wheel when power is on.
     */
    private int mBrightness = 100;
    private boolean mPower = false;
    private TouchWheel.TouchWheelClass mWheelClass=TouchWheel.TouchWheelClass.BulbClass;
    /**
     * Member list as last passed to setMembers. It is reloaded into the list when the user
     * declines to save edits.
     */
    private ArrayList<LightBulbs> mMembers;
    private boolean mMemberListEnabled = false;
    private boolean mShowTags = true;
    /**
     * Replaced by a new instance on every setMembers call with a non-null list.
     */
    private LightTargetListFragment mMembersFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_wheel, container, false);

        // mTarget must already be set through setViewTag before the view is created, since it is
        // dereferenced below without a check.
        if(mTags == null){
            mTags=getString(R.string.add_tag);
        }

        mSlidingUpPanel = (SlidingUpPanelLayout)mView.findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setPanelSlideListener(this);

        mWheel = (TouchWheel)mView.findViewById(R.id.touch_wheel);
        // Wheel class comes from the field, so setWheelClass only has an effect when called before
        // the view is created.
        mWheel.setWheelClass(mWheelClass);
        mTimerPickerDlg = TimerPickerDialogFragment.newInstance();
        mBriteText = (TextView) mView.findViewById(R.id.textView);
        mTagView = (TextView) mView.findViewById(R.id.tag_text);
        mSchedButton = (TextView) mView.findViewById(R.id.schedule_button);
        mMembersDone = (TextView) mView.findViewById(R.id.done);



        mTimerPickerDlg.setOnTimerPickerSetListener(new TimerPickerDialogFragment.OnTimerPickerSetListener() {
            @Override
            public void onTimerSet(int hours, int mins, int seconds, long timerTotalMillis, Date timerEndDate) {
                Logger.debug(TAG, String.format("Timer set to: %02d:%02d:%02d - Timer ends: %s", hours, mins, seconds, timerEndDate.toString()));
                startTimer(mWheel, mSchedButton, timerTotalMillis, timerEndDate);
            }
        });

        // A running timer is cancelled and the label reset before the picker opens, so a newly
        // picked time replaces the old countdown instead of running beside it.
        mSchedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelledRunningTimer();
                mSchedButton.setText(getString(R.string.feitlib_timer_label));
                DeviceController.getInstance().sendTimeSync();
                try {
                    mTimerPickerDlg.show(getFragmentManager(), TimerPickerDialogFragment.TAG);
                } catch (Exception ex) {
                    Logger.error(TAG, "Failed to show timer dialog:", ex);
                }
            }
        });

        // Applies the member-list state chosen before the view existed. A panel height of 0 hides
        // the drag handle entirely, while an enabled list gets a handle as tall as the action bar.
        mSlidingUpPanel.setSlidingEnabled(mMemberListEnabled);
        mSlidingUpPanel.setEnabled(mMemberListEnabled);
        mSlidingUpPanel.setEnableDragViewTouchEvents(mMemberListEnabled);
        mMembersDone.setOnClickListener(this);
        if(!mMemberListEnabled) {
            mSlidingUpPanel.findViewById(R.id.members_list).setVisibility(View.INVISIBLE);
            mSlidingUpPanel.setPanelHeight(0);
        }
        else {
            mSlidingUpPanel.findViewById(R.id.members_list).setVisibility(View.VISIBLE);
            getMainActivity().findViewById(R.id.main_container).invalidate();
            mSlidingUpPanel.setPanelHeight(getMainActivity().getActionBar().getHeight());
        }

        // mBriteText is reassigned to the brightness view here; this is the view that setText and
        // the wheel listeners write to.
        mBriteText = (TextView) mView.findViewById(R.id.brightness);
        mWheel.setOnProgressChangedListener(mTouchWheelChangedListenerPrivate);
        mWheel.setOnProgressSetListener(mTouchWheelSetListenerPrivate);
        mNameText = (TextView) mView.findViewById(R.id.title);
        mNameText.setOnLongClickListener(mTouchWheelNameLongClicked);
        mBulbIcon = (ImageView) mView.findViewById(R.id.wheel_icon);
        // The icon carries the target so showImageController can read it back from the clicked
        // view.
        mBulbIcon.setTag(mTarget);

        // Icon choice order: a custom icon file, then the tag group's default resource or the
        // generic group icon, then the bulb's hardware icon when its id is positive. Any target
        // that is not a Tags is cast to LightBulbs.
        if (mTarget.getIcon() != null && !mTarget.getIcon().isEmpty()) {
            mBulbIcon.setImageDrawable(FILES.loadDrawable(mTarget.getIcon()));
        } else if (mTarget instanceof Tags) {
            int resId = Tags.getDefaultIconResourceId(getActivity(), (Tags)mTarget);
            if (resId > 0)
            {
                mBulbIcon.setImageResource(resId);
            }
            else {
                mBulbIcon.setImageResource(R.drawable.ic_groups);
            }
        } else {
            int resId = ((LightBulbs)mTarget).getBulbHardwareIconResourceId(getActivity());
            if (resId > 0) {
                mBulbIcon.setImageResource(resId);
            }
        }
        mBulbIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showImageController((ImageView) v);
            }
        });

        if(!mShowTags)mTagView.setVisibility(View.INVISIBLE);
        mTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAddTagListener != null) {
                    mAddTagListener.onAddTagClicked(view, WheelFragment.this);
                }
            }
        });

        // Attaching the target to the views lets the timer, rename and add-tag handlers recover it
        // from the view itself.
        if(mTag != null) {
            mWheel.setTag(mTag);
            mTagView.setTag(mTag);
        }
        return mView;
    }

    @Override
    public void onStart() {
        Logger.info(TAG,"Wheel Fragment Started! power: %s, Level: %d",mTarget.isPowerOn(),mBrightness);
        mBriteText.setText("0");

        // When power is off but a level is stored, the wheel is briefly set to that level so its
        // rotation can be kept as the previous rotation, then shown at 0. For example, brightness
        // 60 with power off displays 0 while remembering 60's angle.
        if (mTarget.isPowerOn())
        {
            mWheel.setPercent(mBrightness, false, false);
            mBriteText.setText(String.format("%d",mBrightness));
        }
        else if (mBrightness > 0)
        {
            mWheel.setPercent(mBrightness, false, false);
            int rotation = mWheel.percentageToDegree(mBrightness);
            mWheel.setPreviousRotation(rotation);
            mWheel.setPercent(0,false,false);
        }

        mTagView.setText(mTags);
        mNameText.setText(mName);
        super.onStart();
    }

    /**
     * Only the Done button is handled. Collapsing the panel then triggers onPanelCollapsed and its
     * save prompt.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.done) {
            mSlidingUpPanel.collapsePanel();
        }
    }

    /**
     * Rebuilds the member list fragment from the stored list on each resume. A null list leaves
     * things unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMembers(mMembers);
    }

    /**
     * Above 80% open, the panel takes over the screen: the action bar is hidden, the header shows
     * the target name and Done appears. Below that, the header and action bar are restored and
     * unsaved edits may be prompted for. The toggle turns with the offset, from 0° closed to 180°
     * fully open.
     */
    @Override
    public void onPanelSlide(View view, float slideOffset) {
        if(slideOffset > 0.80){
            getMainActivity().getActionBar().hide();
            ((TextView)mView.findViewById(R.id.list_schedules_name)).setText(mName);
            mMembersDone.setVisibility(View.VISIBLE);
        }
        else{
            getMainActivity().getActionBar().show();
            ((TextView)mView.findViewById(R.id.list_schedules_name)).setText(R.string.configure_scene);
            mMembersDone.setVisibility(View.INVISIBLE);
            // Runs on every slide callback below the threshold. mPromptShown keeps this to one
            // dialog at a time.
            promptSave();
        }
        mView.findViewById(R.id.toggle).setRotation(180*slideOffset);
    }

    @Override
    public void onPanelCollapsed(View view) {
        promptSave();
    }

    @Override
    public void onPanelExpanded(View view) {

    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelHidden(View view) {

    }

    /**
     * Asks only when no prompt is open and the member list holds edits. Saving writes them through
     * saveGroupDetails. Declining clears the dirty flag and reloads the original mMembers into the
     * list.
     */
    private void promptSave() {
        if(!mPromptShown && mMembersFragment != null && mMembersFragment.isDirty()) {
            getMainActivity().confirm(getString(R.string.save_members),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveGroupDetails();
                            mPromptShown=false;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mPromptShown=false;
                            mMembersFragment.setIsDirty(false);
                            mMembersFragment.setAdapterData(mMembers);
                        }
                    });
            mPromptShown = true;
        }
    }

    /**
     * Expects mTag to be a Tags group; a failed cast is caught and printed. Each dirty bulb gets a
     * copy of the group, indexed by the bulb's id and carrying the bulb's settings, keyed by the
     * bulb's target id, so two bulbs with the same target id leave only the later entry. The
     * finally block clears the list's dirty flag even when saving throws.
     */
    protected void saveGroupDetails() {
        if(mMembersFragment != null && mMembersFragment instanceof LightTargetListFragment) {
            if(mMembersFragment.isDirty() && mTag != null) {
                try {
                    Tags tags = (Tags) mTag;
                    ArrayList<LightBulbs> bulbs =
                            (ArrayList<LightBulbs>) mMembersFragment.getAdapterData();
                    SparseArray<Tags> tagList = new SparseArray<>();
                    for (LightBulbs eachBulb : bulbs) {
                        if (eachBulb.isDirty()) {
                            Logger.warn(TAG, "Bulb is: %s", eachBulb);
                            Tags newTags = new Tags(tags);
                            newTags.populateTagIndex(eachBulb.getId());
                            newTags.copyTargetSettings(eachBulb);

                            tagList.put(eachBulb.getTargetId(), newTags);
                            // The bulb's own dirty flag is cleared as soon as its entry is built,
                            // before the batch is handed to saveTagStates.
                            eachBulb.setIsDirty(false);
                        }
                    }
                    getMainActivity().getActivityController().saveTagStates(tagList);
                }catch (ClassCastException ex) {
                    ex.printStackTrace();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    mMembersFragment.setIsDirty(false);
                }
            }
        }
    }

    /**
     * Passes each progress change on to the outside listener, then mirrors the percentage into the
     * brightness text.
     */
    private TouchWheel.OnProgressChangedListener mTouchWheelChangedListenerPrivate = new TouchWheel.OnProgressChangedListener(){
        @Override
        public void onProgressChanged(int percentage, boolean powerEvent) {
            if(mTouchWheelChangedListener != null){
                mTouchWheelChangedListener.onTouchWheelChanged(mWheel, percentage, powerEvent);
            }
            setText(String.valueOf(percentage));
        }
    };
    private TouchWheel.OnProgressSetListener mTouchWheelSetListenerPrivate = new TouchWheel.OnProgressSetListener() {
        @Override
        public void onProgressSet(int percentage) {
            if(mTouchWheelSetListener != null) {
                mTouchWheelSetListener.onTouchWheelSet(mWheel, percentage);
            }
            setText(String.valueOf(percentage));
        }
    };

    /**
     * Returns true only when a countdown was running and got stopped. It stops the local
     * countdown, cancels the device timer for targetId and sends a time sync.
     */
    public boolean cancelledRunningTimer(int targetId) {
        boolean retVal=false;
        if (mTimer != null && mTimerRunning == true) {
            mTimer.cancel();
            DeviceController.getInstance().cancelTimer(targetId);
            DeviceController.getInstance().sendTimeSync();
            retVal = true;
            mTimerRunning = false;
        }
        return retVal;
    }

    /**
     * Resolves the target id from the wheel's tag. It returns false before the view exists or when
     * the tag is not a TargetBase.
     */
    public boolean cancelledRunningTimer() {
        boolean retVal=false;
        if(mWheel != null && mWheel.getTag() instanceof TargetBase) {
            TargetBase targetBase = (TargetBase)mWheel.getTag();
            retVal = cancelledRunningTimer(targetBase.getTargetId());
        }
        return retVal;
    }

    /**
     * When a running timer is cancelled, the same call is re-posted after 500 ms. By then
     * mTimerRunning is false, so the retry starts the new timer. The timer direction follows the
     * target's current power.
     */
    public void startTimer(final TouchWheel wheel, final TextView label, final long timerTotalMillis, Date timerEndDate) {
        if(wheel != null && wheel.getTag() instanceof TargetBase) {
            // Label text restored one second after the countdown finishes.
            final String mOrigLabel = getString(R.string.feitlib_timer_label);
            final TargetBase target = (TargetBase) wheel.getTag();
            final int targetId = target.getTargetId();
            if (cancelledRunningTimer(targetId)) {
                // Give it half a sec for the cancelled running timer to stop.
                wheel.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                startTimer(wheel, label, timerTotalMillis, timerEndDate);
                            }
                        },500);
            }
            else {
                final boolean wasPowerOn = target.isPowerOn();

                if (wasPowerOn) {
                    // The cast binds before the division: 90000 ms becomes 90 seconds sent to the
                    // device.
                    DeviceController.getInstance().startOnToOffTimer(targetId, (int)timerTotalMillis / 1000);
                }
                else {
                    DeviceController.getInstance().startOffToOnTimer(targetId, (int)timerTotalMillis / 1000);
                }
                mTimerStartTime = System.currentTimeMillis();
                // Ticks once a second, writing the remaining time, as formatted by TimerPicker,
                // into the label.
                mTimer = new CountDownTimer(timerTotalMillis, 1000) {

                    @Override
                    public void onTick(long t_millis_until_finished) {
                        mTimerRunning = true;
                        String timerTimeLeft = TimerPicker.getTimerStringFromMillis(t_millis_until_finished);
                        label.setText(timerTimeLeft);
                    }

                    @Override
                    public void onFinish() {
                        mTimerRunning = false;
                        String timerTimeLeft = TimerPicker.getTimerStringFromMillis(0);
                        label.setText(timerTimeLeft);
                        target.setPower(!wasPowerOn);
                        target.update();
                        mTarget = target;
                        if (wasPowerOn) {
                            wheel.setPreviousRotation(wheel.getProgress());
                            wheel.setPercent(0, false, false);
                            setText("0");
                        } else {
                            wheel.setProgress(360, false, false);
                            setText("100");
                            wheel.setPreviousRotation(0);
                        }
                        label.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                label.setText(mOrigLabel);
                            }
                        }, 1000);
                    }
                };

                mTimer.start();
            }
        }
    }

    /**
     * Setters return this so calls can be chained while the fragment is being built.
     */
    public WheelFragment setOnTouchWheelSetListener(OnTouchWheelSetListener listener) {
        mTouchWheelSetListener=listener;
        return this;
    }
    public WheelFragment setOnTouchWheelChangedListener(OnTouchWheelChangedListener listener) {
        mTouchWheelChangedListener=listener;
        return this;
    }
    public WheelFragment setOnAddTagClickedListener(OnAddTagClickedListener listener) {
        mAddTagListener = listener;
        return this;
    }

    public TouchWheel getWheel() {
        return mWheel;
    }

    /**
     * Stores the flag and applies it at once if the panel exists; otherwise onCreateView applies
     * it later.
     */
    public WheelFragment enableMemberList(boolean enable) {
        mMemberListEnabled = enable;
        if(mSlidingUpPanel != null) {
            mSlidingUpPanel.setSlidingEnabled(mMemberListEnabled);
            mSlidingUpPanel.setEnabled(mMemberListEnabled);
            mSlidingUpPanel.setEnableDragViewTouchEvents(mMemberListEnabled);
            if (!mMemberListEnabled) {
                mSlidingUpPanel.findViewById(R.id.members_list).setVisibility(View.INVISIBLE);
                mSlidingUpPanel.setPanelHeight(0);
            } else {
                mSlidingUpPanel.findViewById(R.id.members_list).setVisibility(View.VISIBLE);
                mSlidingUpPanel.setPanelHeight(getMainActivity().getActionBar().getHeight());
            }
        }
        return this;
    }
    /**
     * A non-null list builds a new bulb list fragment with its menu off and no padding. It is
     * placed in the scrollable layout only while this fragment is visible, and the member panel is
     * enabled. Any exception is logged and the previous panel state is left as it was.
     */
    public WheelFragment setMembers(ArrayList<LightBulbs> members) {
        mMembers = members;
        if(mMembers != null) {
            try {
                // A new list fragment is created on every call.
                mMembersFragment = new LightTargetListFragment();
                mMembersFragment.setTargetType(LightTargetListAdapter.TargetType.Bulb);
                mMembersFragment.menuEnabled(false);
                mMembersFragment.TAG = MainActivityController.FragTags.BULBS.getTag();
                mMembersFragment.setAdapterData(mMembers);
                mMembersFragment.noPadding(true);
                if(this.isVisible()) {
                    getChildFragmentManager().
                            beginTransaction().
                                    replace(R.id.scrollable_layout, mMembersFragment).
                                    commit();
                }
                enableMemberList(true);
            }
            catch(IllegalStateException ex) {
                Logger.error(TAG, "Activity has been destroyed message? " + ex.getLocalizedMessage(), ex);
            } catch (Exception ex) {
                Logger.error(TAG, "Activity has been destroyed message? " + ex.getLocalizedMessage(), ex);
            }
        }
        return this;
    }

    /**
     * Needs the view to exist, since the panel is used without a null check.
     */
    public WheelFragment showMembers() {
        mSlidingUpPanel.expandPanel();
        return this;
    }
    /**
     * Does nothing before the view is created. Otherwise it collapses the panel, restores the
     * action bar and may prompt to save member edits.
     */
    public WheelFragment hideMembers() {
        if(mSlidingUpPanel != null) {
            mSlidingUpPanel.collapsePanel();
            getMainActivity().getActionBar().show();
            promptSave();
        }
        return this;
    }

    public WheelFragment setTitle(String name) {
        // A null name stays null. For example, "Living Room Lamp Left" (21 chars) becomes "Living
        // Room La...".
        mName = (name == null || name.length() <= MAX_WHEEL_TITLE_LEN) ? name : name.substring(0, MAX_WHEEL_TITLE_LEN-1) + "...";
        if(mNameText != null) {
            mNameText.setText(mName);
        }
        return this;
    }

    /**
     * Writes the brightness text. It is ignored before the view exists.
     */
    public WheelFragment setText(String text) {
        if(mBriteText != null){
            mBriteText.setText(text);
        }
        return this;
    }

    /**
     * Read only in onCreateView, so it must be called before the view is created.
     */
    public WheelFragment showTagsList(boolean show) {
        mShowTags = show;
        return this;
    }

    /**
     * Null or whitespace-only input keeps the previous label, but the view is refreshed either
     * way.
     */
    public WheelFragment setTags(String tags) {
        if (tags != null && !tags.trim().equals("")) {
            mTags = tags;
        }
        if (mTagView != null) {
            mTagView.setText(mTags);
        }
        return this;
    }

    /**
     * When power is off the wheel and text show 0, while the stored brightness is kept for later
     * restores.
     */
    public WheelFragment setPowerAndLevel(boolean powerOn, int brightness) {
        mPower = powerOn;
        mBrightness = brightness;
        Logger.info(TAG,"Update from db power: %s, Level: %d",powerOn,mBrightness);
        if (mWheel != null) {
            if (mPower == false)
            {
                mWheel.setPercent(0,true,false);
                mBriteText.setText("0");
            }
            else
            {
                mWheel.setPercent(mBrightness,true,false);
                mBriteText.setText(String.format("%d",mBrightness));
            }
        }
        return this;
    }

    /**
     * Stores the level only. The wheel picks it up on onStart, setPowerAndLevel or setPower.
     */
    public WheelFragment setBrightness(int brightness) {
        mBrightness = brightness;
        Logger.info(TAG,"Update from db power: Level: "+mBrightness);

        return this;
    }
    /**
     * Moves the wheel to 0 or to the stored brightness but leaves the brightness text unchanged.
     */
    public WheelFragment setPower(boolean on) {
        mPower = on;
        if (mWheel != null) {
            if (on == false)
            {
                mWheel.setProgress(0);
            }
            else
            {
                mWheel.setPercent(mBrightness);
            }
        }
        return this;
    }
    /**
     * mTarget changes only when the tag is a TargetBase; otherwise the previous target stays.
     */
    public WheelFragment setViewTag(Object tag) {
        mTag = tag;
        if(mTag instanceof TargetBase) {
            mTarget = (TargetBase)mTag;
        }
        return this;
    }
    public WheelFragment setWheelClass(TouchWheel.TouchWheelClass wheelClass) {
        mWheelClass = wheelClass;
        return this;
    }

    public TargetBase getTarget() {
        return mTarget;
    }

    /**
     * Assumes the host activity is an HbMainActivity.
     */
    protected HbMainActivity getMainActivity() {
        return ((HbMainActivity) getActivity());
    }
    /**
     * A long press on the title opens the bulb or tag rename prompt and shows the chosen name
     * through setTitle, which truncates it. It returns true only when a prompt was opened, so
     * other long presses are not consumed.
     */
    private View.OnLongClickListener mTouchWheelNameLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(mWheel.getTag() instanceof LightBulbs) {
                LightBulbs bulb = null;
                try {
                    bulb = (LightBulbs) mWheel.getTag();
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
                if(bulb != null) {
                    getMainActivity().getActivityController().renameBulb(bulb, new ActivityBase.OnPromptDismissedListener() {
                        @Override
                        public void onPromptDismissed(String selectedValue) {
                            setTitle(selectedValue);
                        }
                    });
                    return true;
                }
            }
            else if(mWheel.getTag() instanceof Tags) {
                Tags tag = null;
                try {
                    tag = (Tags) mWheel.getTag();
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
                if(tag != null) {
                    getMainActivity().getActivityController().renameTag(tag, new ActivityBase.OnPromptDismissedListener() {
                        @Override
                        public void onPromptDismissed(String selectedValue) {
                            setTitle(selectedValue);
                        }
                    });
                    return true;
                }
            }
            return false;
        }
    };
}
