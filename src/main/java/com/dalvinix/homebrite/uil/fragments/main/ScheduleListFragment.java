/*
 * Shows the stored schedules in a swipe-to-dismiss list, or an empty-state panel with an add
 * button when there are none. Adding a schedule opens TargetSelectListFragment; the chosen target
 * then opens a new EditScheduleFragment, and tapping a row edits that schedule. A swipe asks for
 * confirmation and then passes the schedule to the activity controller for deletion. The
 * controller receives this fragment, and onScheduleDeleteFailed retries by target and reloads the
 * list. Enable toggles from ScheduleAdapter are forwarded to the controller. The host activity
 * must be an HbMainActivity.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.ScheduleAdapter;
import com.dalvinix.homebrite.uil.fragments.base.DeviceListFragmentBase;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

/**
 * Fragment that houses the various list view that show schedules.
 */
public class ScheduleListFragment extends FragmentBase implements View.OnClickListener, ScheduleAdapter.OnScheduleStatusToggled
{
    private static final String TAG = ScheduleListFragment.class.getSimpleName();

    /**
     * Click tags telling the add buttons apart; autoboxing makes the Integer tag compare equal to
     * these ints in onClick.
     */
    private int mTimerListTag = 0;
    private int mEventListTag = 1;
    private ScheduleAdapter mAdapter;
    private EnhancedListView mEventList;
    private View mNoData;
    /**
     * Stays null when the query returns no rows, which makeList treats as "show the empty panel".
     */
    private ArrayList<Schedules> mEventData = null;
    /**
     * Action-bar title captured on first view creation and restored later, since editing and
     * target selection change the title.
     */
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        addOptionsMenu(R.menu.fragment_schedules);
        addMenuListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                boolean handled = false;

                if (item.getItemId() == R.id.add_schedule)
                {
                    showTargetSelectionList();
                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_schedule, container, false);

        // The list is built in the result callback, so mView must already be inflated before this
        // query runs.
        DataObjectBase.selectDataObjects(new Schedules(), new DataObjectBase.OnDataObjectResultListener<ArrayList<Schedules>>()
        {
            @Override
            public void onDataObjectResult(ArrayList<Schedules> results)
            {
                if (results != null && results.size() > 0)
                {
                    mEventData = results;
                }
                makeList();
            }
        });

        // On first creation the current title is remembered; on later creations, such as returning
        // from the back stack, it is restored.
        if (mTitle == null)
        {
            mTitle = (String) getActivity().getActionBar().getTitle();
        }
        else
        {
            getActivity().getActionBar().setTitle(mTitle);
        }

        return mView;
    }

    @Override
    public void onClick(View v)
    {
        // Both checks run separately, but a tag can match at most one of them.
        if (v.getTag().equals(mTimerListTag))
        {
            makeNewTimer();
        }
        if (v.getTag().equals(mEventListTag))
        {
            showTargetSelectionList();
        }
    }

    protected void makeList()
    {
        // The empty panel is always inflated first; when data exists the list is inflated into the
        // same container and the panel is hidden.
        View.inflate(mContext, R.layout.fragment_schedule_empty,
                (FrameLayout) mView.findViewById(R.id.events_container));

        mNoData = mView.findViewById(R.id.empty);
        // Tagging the add button with mEventListTag sends its click to showTargetSelectionList via
        // onClick.
        mNoData.findViewById(R.id.add_button).setTag(mEventListTag);
        mNoData.findViewById(R.id.add_button).setOnClickListener(this);

        if (mEventData != null && mEventData.size() > 0 && mView != null)
        {
            View.inflate(mContext, R.layout.fragment_list,
                    (FrameLayout) mView.findViewById(R.id.events_container));

            mEventList = (EnhancedListView) mView.findViewById(R.id.listView);
            mAdapter = new ScheduleAdapter(mEventData, mContext).setOnScheduleStatusToggled(this);
            mEventList.setAdapter(mAdapter);
            mEventList.setPadding(0, 0, 0, 0);

            mEventList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The position indexes mEventData directly, so it assumes the adapter shows
                    // rows in that list's order.
                    editEvent(mEventData.get(position));
                }
            });

            mEventList.setDismissCallback(mSwipeListener);
            mEventList.enableSwipeToDismiss();
            // Swipes dismiss without a prior touch-down requirement; each swipe still goes through
            // the confirmation dialog.
            mEventList.setRequireTouchBeforeDismiss(false);

            if (mNoData != null)
            {
                mNoData.setVisibility(View.GONE);
            }

            mView.invalidate();
        }
        else if (mEventData == null)
        {
            mNoData.setVisibility(View.VISIBLE);
            mView.invalidate();
        }
    }

    EnhancedListView.OnDismissCallback mSwipeListener = new EnhancedListView.OnDismissCallback()
    {
        @Override
        public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position)
        {
            // Deletion happens only after confirmation; no undo is offered.
            getMainActivity().confirm(getString(R.string.schedule_delete), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The schedule is read before removeScheduleRow, while position still points
                    // at it.
                    deleteSchedule(mEventData.get(position));
                    mAdapter.removeScheduleRow(position);
                    // Once the data is empty the list is swapped for the empty panel and its add
                    // button.
                    if (mEventData.size() < 1)
                    {
                        mNoData.setVisibility(View.VISIBLE);
                        mEventList.setVisibility(View.GONE);
                    }
                }
            });

            return null;
        }
    };

    @Override
    public void onScheduleStatusToggled(Schedules schedule, boolean enabled, int position)
    {
        // The row position is not needed; only the schedule and its new state are forwarded.
        toggleScheduleStatus(schedule, enabled);
    }

    public void onScheduleDeleteFailed(final Schedules schedule)
    {
        if(schedule != null && schedule.getTarget() != null)
        {
            // Retries removal by the schedule's target and shows a success toast only when that
            // returns true.
            if(Schedules.removeScheduleForTarget(schedule.getTarget()))
            {
                Toast.makeText(getActivity(), R.string.schedule_delete_success, Toast.LENGTH_LONG).show();
            }
        }

        DataObjectBase.selectDataObjects(new Schedules(), new DataObjectBase.OnDataObjectResultListener<ArrayList<Schedules>>()
        {
            @Override
            public void onDataObjectResult(ArrayList<Schedules> results)
            {
                if (results != null && results.size() > 0)
                {
                    mEventData = results;

                    // The adapter is refreshed only while the fragment is visible, and on the UI
                    // thread because the result callback may arrive on another thread.
                    if(isVisible())
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mAdapter.setData(mEventData);
                                mAdapter.notifyDataSetChanged();
                                if (mEventData.size() < 1)
                                {
                                    mNoData.setVisibility(View.VISIBLE);
                                    mEventList.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                else
                {
                    // An empty or null reload leaves mEventData unchanged and shows the empty
                    // panel.
                    mNoData.setVisibility(View.VISIBLE);
                    mEventList.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void deleteSchedule(Schedules schedule)
    {
        if (schedule != null)
        {
            getMainActivity().getActivityController().deleteSchedule(schedule, this);
        }
    }

    protected void toggleScheduleStatus(Schedules schedule, boolean enabled)
    {
        if (schedule != null)
        {
            // populateData is called to fill in a missing target; if the target is still null
            // afterwards, nothing is sent to the controller.
            if (schedule.getTarget() == null)
            {
                schedule.populateData();
            }

            TargetBase target = schedule.getTarget();

            if (target != null)
            {
                getMainActivity().getActivityController().setScheduleEnabled(target, schedule, enabled);
            }
        }
    }

    public HbMainActivity getMainActivity()
    {
        // The cast throws ClassCastException if the host activity is not an HbMainActivity.
        return (HbMainActivity) getActivity();
    }

    public void makeNewTimer()
    {
        viewTimer();
    }

    public void editEvent(Schedules schedule)
    {
        EditScheduleFragment scheduleFragment = new EditScheduleFragment().setSchedule(schedule);
        getActivity().getActionBar().setTitle(R.string.edit_schedule);
        getMainActivity().getActivityController().replaceFragmentWithBackstack(EditScheduleFragment.TAG, scheduleFragment);
    }

    public void showTargetSelectionList()
    {
        // Targets whose IDs come from getScheduleFullTargetIds are listed as unselectable, the
        // create option is hidden, and only one target can be chosen.
        TargetSelectListFragment listFragment = new TargetSelectListFragment()
                .setUnselectableTargetIds(TargetBase.getScheduleFullTargetIds())
                .setShowCreateOption(false)
                .setSelectionType(TargetSelectListFragment.SelectionType.Targets);
        listFragment.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listFragment.setOnListItemClickedListener(new DeviceListFragmentBase.OnListItemClickedListener()
        {
            @Override
            public boolean onListItemClicked(DeviceListFragmentBase parent, AdapterView<?> listView, View view, int position, long id)
            {
                // Returning false leaves click handling to the list fragment itself.
                return false;
            }
        });

        listFragment.setMenu(R.menu.menuitem_next);
        listFragment.setOnTagListDoneEditingListener(new TargetSelectListFragment.OnTargetSelectionDoneListener()
        {
            @Override
            public void onTargetSelectionDone(LightBulbs selectedBulb, ArrayList<TargetBase> selectedTarget)
            {
                // Only the first selected target is used; the new editor is marked dirty, and an
                // empty selection shows a toast instead.
                if (selectedTarget != null && selectedTarget.size() > 0)
                {
                    TargetBase target = selectedTarget.get(0);
                    EditScheduleFragment scheduleFragment = new EditScheduleFragment().setTarget(target);
                    scheduleFragment.setIsDirty(true);
                    getActivity().getActionBar().setTitle(R.string.no_schedules_sub);
                    getMainActivity().getActivityController().replaceFragmentWithBackstack(EditScheduleFragment.TAG, scheduleFragment);
                }
                else
                {
                    Toast.makeText(getActivity(), ScheduleListFragment.this.getString(R.string.schedule_selection_msg), Toast.LENGTH_LONG).show();
                }
            }
        });

        getActivity().getActionBar().setTitle(R.string.choose_target);
        getMainActivity().getActivityController().replaceFragmentWithBackstack(listFragment.TAG, listFragment);
    }

    /**
     * The root view is treated as a ViewAnimator, and child index 2 is shown.
     */
    public void viewTimer()
    {
        ((ViewAnimator) mView).setDisplayedChild(2);
    }

    /**
     * Shows child index 1 of the same ViewAnimator root.
     */
    public void viewEvent()
    {
        ((ViewAnimator) mView).setDisplayedChild(1);
    }

}
