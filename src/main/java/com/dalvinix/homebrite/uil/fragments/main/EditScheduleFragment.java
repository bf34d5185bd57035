/*
 * Provides the screen for creating or editing one timed schedule for a target: an expandable list
 * of rows for start and end dates, one to four on/off time intervals, add and remove buttons, a
 * fade duration and the repeat days, beside a clock wheel that draws the intervals.
 * ScheduleDataHolder keeps every edited value and decides the row layout, and ScheduleListAdapter
 * asks it for the row count, titles, values and which editor each row expands to: a time picker,
 * seek bar, day buttons or date dialog. Editor callbacks in the fragment write back into the
 * holder, which marks the fragment dirty and refreshes the list and the clock wheel. A target must
 * be supplied through setTarget or an existing schedule before the view is created. The done item,
 * or leaving the screen with changes, turns the holder into a Schedules object handed to the
 * activity controller.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.dal.models.Actions;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.feitlib.CheckableButton;
import com.dalvinix.homebrite.feitlib.ClockWheel;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import unnamed.Logger;

/**
 * Acts as its own listener for the done menu item, the fade seek bar, the time pickers and the day
 * buttons, so each editor in the list reports back here and is routed by its view tag into the
 * shared ScheduleDataHolder.
 */
public class EditScheduleFragment extends FragmentBase
		implements
			MenuItem.OnMenuItemClickListener,
			SeekBar.OnSeekBarChangeListener,
			TimePicker.OnTimeChangedListener,
			CheckableButton.OnCheckedChangeListener
{
	public static final String TAG = MainActivityController.class.getSimpleName();
	public static final boolean DEBUG = true;

	public static final int DEFAULT_END_DATE_YEARS = 5;
	/**
	 * Hours of day used for the start and end of each newly added interval, so a fresh interval
	 * runs from 17:00 to 23:00.
	 */
	public static final int DEFAULT_START_HOUR = 17, DEFAULT_END_HOUR = 23;

	private ClockWheel mClockWheel;
	private ScheduleListAdapter mScheduleListAdapter;
	private ExpandableListView mListView;
	/**
	 * Device or group the schedule applies to; its name fills the header and the saved schedule's
	 * name, so it must be non-null by the time onCreateView runs.
	 */
	private TargetBase mTarget;
	/**
	 * Existing schedule being edited, or null when creating a new one; buildSchedule writes into
	 * this same object when it is present.
	 */
	private Schedules mSchedule = null;
	/**
	 * Action bar title captured the first time the view is built and restored on later rebuilds.
	 */
	private String mTitle;
	/**
	 * Holds every edited value; a new holder is built from mSchedule on each onCreateView.
	 */
	private ScheduleDataHolder mScheduleDataHolder = null;
    private ArrayList<Actions> mActions;

	public EditScheduleFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The done item is registered here and handled in onMenuItemClick.
		addOptionsMenu(R.menu.menuitem_done);
		addMenuListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		mView = inflater.inflate(
				R.layout.fragment_schedule_event, container, false);
		mClockWheel = (ClockWheel) mView.findViewById(
				R.id.schedule_clockwheel);
		mListView = (ExpandableListView) mView.findViewById(
				R.id.schedule_keyboard);

		// Without an existing schedule the holder starts at now, ends five years later, covers all
		// days and gets one default interval; otherwise it is loaded from the schedule, whose
		// target replaces the one given by setTarget.
		if (mSchedule == null)
		{
			mScheduleDataHolder = new ScheduleDataHolder();
			mScheduleDataHolder.addInterval();
		}
		else
		{
			mScheduleDataHolder = new ScheduleDataHolder(mSchedule);
			TargetBase target = mSchedule.getTarget();
			if (target != null)
			{
				mTarget = target;
			}
		}

		mScheduleListAdapter = new ScheduleListAdapter();

		mListView.setAdapter(mScheduleListAdapter);

		// The first pass records the current action bar title; later passes, after the view is
		// recreated, put that same title back.
		if (mTitle == null)
		{
			mTitle = (String) getActivity().getActionBar().getTitle();
		}
		else
		{
			getActivity().getActionBar().setTitle(mTitle);
		}

		// mTarget must be set by now, through setTarget or the schedule, since its name fills the
		// header.
		TextView name = (TextView) mView.findViewById(R.id.name);
		name.setText(mTarget.getName());

		return mView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// Only the done item saves; returning false leaves the click unconsumed.
		if (menuItem.getItemId() == R.id.done)
		{
			saveSchedule();
		}
		return false;
	}

	/**
	 * Sets the active days on which this schedule will run
	 * @param button The button that triggered the event
	 * @param isChecked True if it's being selected; False if deselected.
	 */
	@Override
	public void onCheckedChanged(CheckableButton button, boolean isChecked)
	{
		// Each day button's tag is one bit, from Sunday 0x0100 up to Saturday 0x4000, so checking
		// ORs the bit into daysOfWeek and unchecking ANDs with its complement. For example, with
		// Sunday and Monday set (0x0300), unchecking Monday gives 0x0300 & ~0x0200 = 0x0100. An
		// empty mask takes the checked button's bit directly, and unchecking against an empty mask
		// changes nothing.
		int data = mScheduleDataHolder.daysOfWeek;
		if (data == 0x00)
		{
			if (isChecked)
			{
				data = (Integer) button.getTag();
				mScheduleDataHolder.setDaysOfWeek(data);
			}
		}
		else
		{
			int iData = data;
			int bData = (Integer) button.getTag();
			if (!isChecked)
			{
				bData = ~bData;
				iData = iData & bData;
			}
			else
			{
				iData |= bData;
			}

			mScheduleDataHolder.setDaysOfWeek(iData);
		}
	}

	/**
	 * Sets the start & end times for various schedule events.
	 * @param timePicker The TimePicker sending the event
	 * @param h The new time's hours
	 * @param m The new time's minutes
	 */
	@Override
	public void onTimeChanged(TimePicker timePicker, int h, int m)
	{
		// The picker's tag is the list row it edits. The calendar starts from the current instant,
		// so only its hour and minute carry the choice; rows that are not interval time rows are
		// ignored.
		int pos = (Integer) timePicker.getTag();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, h);
		cal.set(Calendar.MINUTE, m);

		if (isAction(pos))
		{
			mScheduleDataHolder.setTime(pos, cal);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar,
								  int progress,
								  boolean fromUser)
	{
		// Only user drags count; the programmatic setProgress in getFaderView would otherwise mark
		// the schedule dirty just by showing the row.
		if (fromUser)
		{
            mScheduleDataHolder.setRampMinutes(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// The fade row's summary text is refreshed once, when the drag ends, rather than on each
		// progress step.
		mScheduleListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onSaveBeforeBackstack()
	{
		boolean result;

		// Unsaved changes are saved here and true is returned instead of deferring to the base
		// class; with no changes the base behaviour decides.
		if (isDirty())
		{
			saveSchedule();
			result = true;
		}
		else
		{
			result = super.onSaveBeforeBackstack();
		}

		return result;
	}

	private void saveSchedule()
	{
		// With nothing changed there is nothing to save, so done just returns to the schedule
		// list.
		if (isDirty())
		{
			// The dirty flag is cleared before the controller call, so a later back press does not
			// save the same schedule again; an invalid schedule keeps its flag and shows an alert
			// instead.
			if (isScheduleValid() && mTarget != null && mScheduleDataHolder != null)
			{
				setIsDirty(false);
				getMainActivity().getActivityController()
						.saveSchedule(mTarget, mScheduleDataHolder.buildSchedule());
			}
			else
			{
				getMainActivity().alert(getString(R.string.cannot_save_schedule),
										getString(R.string.invalid_values));
			}
		}
		else
		{
			getMainActivity().getActivityController().
					showScheduleList();
		}
	}

	private boolean isScheduleValid()
	{
		// Valid means at least one repeat day bit is set; dates and times are not checked.
		return (mScheduleDataHolder != null && mScheduleDataHolder.daysOfWeek > 0);
	}

	private boolean isAction(int groupPosition)
	{
		return mScheduleDataHolder.isActionRow(groupPosition);
	}

	private String dateToString(Calendar cal)
	{
		// Formats with the device's long date format for the fragment's context.
		return DateFormat.getLongDateFormat(mContext).format(cal.getTime());
	}

	private String timeToString(Calendar cal)
	{
		Date time = cal.getTime();
		return DateFormat.getTimeFormat(mContext).format(time);
	}

	private String rampToString(long fade)
	{
		// Takes seconds and prints whole minutes with any remainder dropped; 300 gives 5 followed
		// by the localized minutes word.
		return String.format(Locale.US, "%d %s",
							 fade / 60,
							 getString(R.string.minutes));
	}

	private String daysToString(int days)
	{
		String sDays = "";
		String[] daysArray = mContext.getResources()
				.getStringArray(R.array.days_of_week);

		// The days_of_week array is expected to hold seven day names at indexes 0 to 6 followed by
		// three summary labels at 7 to 9; any other length yields an empty string.
		if (daysArray.length != 10)
		{
			return "";
		}

        // 0x7F00 masks the seven day bits. All seven set uses entry 7, exactly the
        // Monday-to-Friday bits (0x3E00) entry 8, exactly Sunday and Saturday (0x4100) entry 9;
        // any other set lists the day names in week order, each followed by a comma and space.
        if ((days & 0x7F00) == 0x7F00)
		{
			sDays = daysArray[7];
		}
		else if ((days & 0x7F00) == 0x3E00)
		{
			sDays = daysArray[8];
		}
		else if ((days & 0x7F00) == 0x4100)
		{
			sDays = daysArray[9];
		}
		else
		{
			if ((days & 0x100) != 0x00)
			{
				sDays += daysArray[0] + ", ";
			}

			if ((days & 0x200) != 0x00)
			{
				sDays += daysArray[1] + ", ";
			}

			if ((days & 0x400) != 0x00)
			{
				sDays += daysArray[2] + ", ";
			}

			if ((days & 0x800) != 0x00)
			{
				sDays += daysArray[3] + ", ";
			}

			if ((days & 0x1000) != 0x00)
			{
				sDays += daysArray[4] + ", ";
			}

			if ((days & 0x2000) != 0x00)
			{
				sDays += daysArray[5] + ", ";
			}

			if ((days & 0x4000) != 0x00)
			{
				sDays += daysArray[6] + ", ";
			}

			// The trailing space is trimmed and then the final comma dropped, so for two days A
			// and B the text "A, B, " becomes "A, B".
			sDays = sDays.trim().substring(0, sDays.length() - 2);
		}

		return sDays;
	}

	private String keyboardDataToString(Object data)
	{
		String result;

		// Chooses the format by runtime type: text as is, Calendar as a time, Long as fade
		// seconds, Integer as a day mask; anything else shows "Error".
		if (data instanceof String)
		{
			result = (String) data;
		}
		else if (data instanceof Calendar)
		{
			result = timeToString((Calendar) data);
		}
		else if (data instanceof Long)
		{
			result = rampToString((Long) data);
		}
		else if (data instanceof Integer)
		{
			result = daysToString((Integer) data);
		}
		else
		{
			result = "Error";
		}

		return result;
	}

	private void updateClockWheel()
	{
		if (mClockWheel != null)
		{
			// Segments are cleared first and then redrawn for every interval, so after each call
			// the wheel matches the holder's intervals.
			mClockWheel.clearSegments();
			if (mScheduleDataHolder != null)
			{
				if (mScheduleDataHolder.intervals.size() > 0)
				{
					int sh, sm, eh, em;
					for (ScheduleAction action : mScheduleDataHolder.intervals)
					{
						sh = action.startTime.get(Calendar.HOUR_OF_DAY);
						sm = action.startTime.get(Calendar.MINUTE);

						eh = action.endTime.get(Calendar.HOUR_OF_DAY);
						em = action.endTime.get(Calendar.MINUTE);

						mClockWheel.addSegmentFromTimes(sh, sm, eh, em);
					}
				}
			}
		}
	}

	public HbMainActivity getMainActivity()
	{
		// Assumes the hosting activity is an HbMainActivity; any other host fails on the cast.
		return (HbMainActivity) getActivity();
	}

	public EditScheduleFragment setTarget(TargetBase target)
	{
		// A null target is ignored so an earlier target is kept; returns this so it can be chained
		// with setSchedule.
		if (target != null)
		{
			mTarget = target;
		}

		return this;
	}

	public EditScheduleFragment setSchedule(Schedules schedule)
	{
		// When the schedule has no target, populateData is called on it before it is kept;
		// onCreateView later reads its target and the holder its actions.
		if(schedule != null )
		{
			mSchedule = schedule;

			if( mSchedule.getTarget() == null )
				mSchedule.populateData();
		}

		return this;
	}

	/**
	 * Maps each row position to a title, a value and at most one child editor, all derived from
	 * the holder's interval count; no row objects or ids are kept, so everything is recomputed
	 * whenever the list redraws.
	 */
	class ScheduleListAdapter extends BaseExpandableListAdapter
	{
		private ScheduleListAdapter()
		{
		}

		@Override
		public int getGroupCount()
		{
			return mScheduleDataHolder.getRowCount();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// Every row except the add and remove button rows has one child editor; button rows
			// get none.
			return (mScheduleDataHolder.getRowCount() >= groupPosition &&
					!mScheduleDataHolder.isAddPosition(groupPosition))
					   ? 1
					   : 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return null;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition,
								 boolean isExpanded,
								 View convertView,
								 ViewGroup parent)
		{
			// A recycled view is reused only if it has the name field; otherwise a fresh row is
			// inflated.
			if (convertView == null || convertView.findViewById(R.id.list_schedules_name) == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.listitem_schedule_edit, parent, false);
			}

            TextView name = (TextView) convertView.findViewById(R.id.list_schedules_name);
            TextView data = (TextView) convertView.findViewById(R.id.data);

			if (name != null)
			{
				name.setText(mScheduleDataHolder.getRowTitle(groupPosition));
			}

			if (data != null)
			{
				data.setText(mScheduleDataHolder.getRowValue(groupPosition));
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition,
								 int childPosition,
								 boolean isLastChild,
								 View convertView,
								 ViewGroup parent)
		{
			// Time rows get a picker, and the last two rows get the fade seek bar or the day
			// buttons; time rows end before the button rows, so the checks do not overlap.
			if (hasTimePicker(groupPosition))
			{
				convertView = getTimePickerView(groupPosition, childPosition, isLastChild, convertView, parent);
			}

			if (isFaderGroup(groupPosition))
			{
				convertView = getFaderView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
			else if (isDaysGroup(groupPosition))
			{
				convertView = getDaysView(groupPosition, childPosition, isLastChild, convertView, parent);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}

		@Override
		public void onGroupExpanded(int groupPosition)
		{
			// Expansion doubles as a click handler: the add and remove rows change the interval
			// count, the date rows open a dialog and collapse at once, and any other row collapses
			// the rest so only one editor is open.
			if (isAddGroup(groupPosition))
			{
				addIntervalGroup(groupPosition);
			}
			else if (isRemoveGroup(groupPosition))
			{
				removeIntervalGroup(groupPosition);
			}
			else if (isDateGroup(groupPosition))
			{
				DatePickerFragment.DateType type;
				// Row 0 edits the start date and row 1 the end date.
				type = (groupPosition == 0)
							   ? DatePickerFragment.DateType.StartDate
							   : DatePickerFragment.DateType.EndDate;
				showDatePicker(type, groupPosition);
				mListView.collapseGroup(groupPosition);
			}
			else
			{
				// Collapse all but the current group
				for (int i = 0; i < mScheduleDataHolder.getRowCount(); i++)
				{
					if (i != groupPosition)
					{
						mListView.collapseGroup(i);
					}
				}
			}
		}

		@Override
		public void onGroupCollapsed(int groupPosition)
		{
			// Refreshing on collapse redraws the row's summary text with any value changed in its
			// editor.
			notifyDataSetChanged();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public long getCombinedChildId(long groupId, long childId)
		{
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId)
		{
			return 0;
		}

		private boolean hasTimePicker(int groupPosition)
		{
			// True for the rows from 2 up to 2 + 2 × interval count, the on and off times.
			return (mScheduleDataHolder.isValidActionRow(groupPosition));
		}

		private View getTimePickerView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// A recycled picker is retagged before its hour and minute are set, so any change it
			// reports goes to this row's interval.
			if (convertView != null && convertView instanceof TimePicker)
			{
				convertView.setTag(groupPosition);
				TimePicker picker = (TimePicker) convertView;

				Calendar time = mScheduleDataHolder.getTime(groupPosition);
				int hr = time.get(Calendar.HOUR_OF_DAY);
				int min = time.get(Calendar.MINUTE);

				Logger.warn(TAG, "Setting time to: %d:%02d", hr, min);

				picker.setCurrentHour(hr);
				picker.setCurrentMinute(min);
			}
			else
			{
				TimePicker picker = new TimePicker(getActivity());
				// Fixed height of 115 dp converted to pixels for the current screen density.
				int height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						115,
						getResources().getDisplayMetrics()
				);
				picker.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						height));

				// Blocking descendant focus keeps the picker's inner fields from taking focus
				// inside the list row.
				picker.setDescendantFocusability(
						ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				// Follows the device's 12 or 24 hour setting.
				boolean is24hr = DateFormat.is24HourFormat(mContext);
				picker.setIs24HourView(is24hr);

				Calendar time = mScheduleDataHolder.getTime(groupPosition);
				picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
				picker.setCurrentMinute(time.get(Calendar.MINUTE));

				// The listener is attached after the initial time is set, so filling in the picker
				// does not mark the schedule dirty.
				picker.setOnTimeChangedListener(EditScheduleFragment.this);

				picker.setTag(groupPosition);

				convertView = picker;
			}

			return convertView;
		}

		private boolean isDateGroup(int groupPosition)
		{
			// Rows 0 and 1 are the start and end date rows in every layout.
			return groupPosition == 0 || 1 == groupPosition;
		}

		private void showDatePicker(DatePickerFragment.DateType type, int pos)
		{
			DatePickerFragment newFragment = new DatePickerFragment();
			// The dialog reads the current date from the holder, so its arguments must be set
			// before show.
			newFragment.setArguments(type, mScheduleDataHolder, pos);
			newFragment.show(getFragmentManager(), "datePicker");
		}

		private boolean isFaderGroup(int groupPosition)
		{
			// The fade row is second to last: row 5 with one interval, row 11 with four.
			int faderPosition = mScheduleDataHolder.getRowCount() - 2;
			return groupPosition == faderPosition;
		}

		private View getFaderView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// Only a freshly inflated row is wired and given the current fade; a recycled seek bar
			// keeps its own progress and tag.
			if (convertView == null || convertView.findViewById(R.id.seekBar) == null)
			{
				convertView = View.inflate(getActivity(), R.layout.listitem_fade, null);

				SeekBar sb = (SeekBar) convertView.findViewById(R.id.seekBar);
				sb.setOnSeekBarChangeListener(EditScheduleFragment.this);
				sb.setTag(groupPosition);

				sb.setProgress( mScheduleDataHolder.getRampMinutes() );
			}

			return convertView;
		}

		private boolean isDaysGroup(int groupPosition)
		{
			// The repeat-days row is the last row in every layout.
			return (groupPosition == mScheduleDataHolder.getRowCount() - 1);
		}

		private View getDaysView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null || convertView.findViewById(R.id.sun) == null)
			{
				convertView = View.inflate(parent.getContext(), R.layout.listitem_daypicker, null);
				CheckableButton sun = (CheckableButton) convertView.findViewById(R.id.sun);
				CheckableButton mon = (CheckableButton) convertView.findViewById(R.id.mon);
				CheckableButton tue = (CheckableButton) convertView.findViewById(R.id.tue);
				CheckableButton wed = (CheckableButton) convertView.findViewById(R.id.wed);
				CheckableButton thu = (CheckableButton) convertView.findViewById(R.id.thu);
				CheckableButton fri = (CheckableButton) convertView.findViewById(R.id.fri);
				CheckableButton sat = (CheckableButton) convertView.findViewById(R.id.sat);

				sun.setOnCheckedChangedListener(EditScheduleFragment.this);
				// Tags are single bits, one per day from Sunday at 0x0100 to Saturday at 0x4000;
				// onCheckedChanged and daysToString rely on these values.
				sun.setTag(0x0100);

				mon.setOnCheckedChangedListener(EditScheduleFragment.this);
				mon.setTag(0x0200);

				tue.setOnCheckedChangedListener(EditScheduleFragment.this);
				tue.setTag(0x0400);

				wed.setOnCheckedChangedListener(EditScheduleFragment.this);
				wed.setTag(0x0800);

				thu.setOnCheckedChangedListener(EditScheduleFragment.this);
				thu.setTag(0x1000);

				fri.setOnCheckedChangedListener(EditScheduleFragment.this);
				fri.setTag(0x2000);

				sat.setOnCheckedChangedListener(EditScheduleFragment.this);
				sat.setTag(0x4000);

				// Each button starts checked when its bit is set in the current mask; for example
				// 0x3E00 checks Monday through Friday.
				int iData = mScheduleDataHolder.daysOfWeek;
				sun.setChecked((iData & 0x0100) != 0x00);
				mon.setChecked((iData & 0x0200) != 0x00);
				tue.setChecked((iData & 0x0400) != 0x00);
				wed.setChecked((iData & 0x0800) != 0x00);
				thu.setChecked((iData & 0x1000) != 0x00);
				fri.setChecked((iData & 0x2000) != 0x00);
				sat.setChecked((iData & 0x4000) != 0x00);

				convertView.setTag(groupPosition);
			}

			return convertView;
		}

		private boolean isAddGroup(int groupPosition)
		{
			// The add row is absent at four intervals, is row 4 with one interval, and otherwise
			// sits just before the remove row: row 6 with two intervals, row 8 with three.
			boolean result = true;

			if (4 == mScheduleDataHolder.intervals.size())
			{
				result = false;
			}
			else if (1 == mScheduleDataHolder.intervals.size())
			{
				int addPosition = mScheduleDataHolder.getRowCount() - 3;
				result = (groupPosition == addPosition);
			}
			else
			{
				result = (groupPosition == mScheduleDataHolder.getRowCount() - 4);
			}

			return result;
		}

		private void addIntervalGroup(int groupPosition)
		{
			// The new interval adds two rows, so the tapped row is collapsed and the list is
			// rebuilt.
			mScheduleDataHolder.addInterval();
			mListView.collapseGroup(groupPosition);
			notifyDataSetChanged();
		}

		private boolean isRemoveGroup(int groupPosition)
		{
			// The remove row exists only with two or more intervals and is third from the end: row
			// 7, 9 or 10 for two, three or four intervals.
			return (1 != mScheduleDataHolder.intervals.size()) &&
						   (groupPosition ==
								   mScheduleDataHolder.getRowCount() - 3);
		}

		private void removeIntervalGroup(int groupPosition)
		{
			// Removing shifts the later rows up by two, so every group is collapsed afterwards to
			// avoid an editor left open on a row that now means something else.
			mScheduleDataHolder.removeInterval();
			notifyDataSetChanged();

			for (int i = 0; i < mScheduleDataHolder.getRowCount(); i++)
			{
				mListView.collapseGroup(i);
			}
		}
	}

	/**
	 * Holds one on/off interval as two Calendars whose hour and minute matter; the setters also
	 * refresh the millis copies used by compareWith and the text copies used by toString.
	 */
	public class ScheduleAction implements Comparable
	{
		public final int startIndex = 0;
		public final int endIndex = 1;
		/**
		 * Selects the ordering in compareWith: 0 orders by start time, any other value by end hour
		 * with later ends first.
		 */
		public int compareMode = 0;
		private Calendar startTime;
		private Calendar endTime;
		private long startMillis, endMillis;
		private String startTimeString, endTimeString;

		@Override
		public int compareTo(Object o)
		{
			return compareWith((ScheduleAction) o);
		}

		public ScheduleAction(Actions startAction, Actions endAction)
		{
			// Each action's start time is converted through
			// ClockWheel.calendarMinutesFromMidnight, the end action's becoming this interval's
			// end; if either action is null both times stay null.
			if (startAction != null && endAction != null)
			{
				Calendar start = ClockWheel.calendarMinutesFromMidnight(startAction.getStartTime());
				Calendar end = ClockWheel.calendarMinutesFromMidnight(endAction.getStartTime());
				setStartTime(start);
				setEndTime(end);
			}
		}

		public ScheduleAction(Calendar start, Calendar end)
		{
			setStartTime(start);
			setEndTime(end);
		}

		public void setStartTime(Calendar start)
		{
			startTime = start;
			startMillis = start.getTimeInMillis();
			this.startTimeString = timeToString(start);
		}

		/**
		 * Converted with ClockWheel.minutesFromMidnightFromTime; buildSchedule stores this value
		 * as the action's time.
		 */
		public int getStartMinutes()
		{
			int sh = startTime.get(Calendar.HOUR_OF_DAY);
			int sm = startTime.get(Calendar.MINUTE);

			return ClockWheel.minutesFromMidnightFromTime(sh, sm);
		}

		public void setEndTime(Calendar end)
		{
			endTime = end;
			endMillis = end.getTimeInMillis();
			endTimeString = timeToString(end);
		}

		public int getEndMinutes()
		{
			return ClockWheel.minutesFromMidnightFromTime(endTime.get(Calendar.HOUR_OF_DAY),
														  endTime.get(Calendar.MINUTE));
		}

		@Override
		public String toString()
		{
			return "ScheduleAction{" +
						   ", startTimeString='" + startTimeString +
						   '\'' +
						   ", endTimeString='" + endTimeString +
						   '\'' +
						   '}';
		}

		public int compareWith(ScheduleAction another)
		{
			int result = 0;

			// Intervals with identical start and end millis compare equal in either mode. In the
			// other mode only end hours are compared, reversed: an end at 22 orders before one at
			// 21, and ends in the same hour compare equal.
			if (startMillis != another.startMillis || endMillis != another.endMillis)
			{
				if (compareMode == 0)
				{
					result = startTime.compareTo(another.startTime);
				}
				else
					// Reverse the end time's
				{
					if (endTime.get(Calendar.HOUR_OF_DAY) < another.endTime.get(Calendar.HOUR_OF_DAY))
					{
						result = 1;
					}
					else if (endTime.get(Calendar.HOUR_OF_DAY) > another.endTime.get(Calendar.HOUR_OF_DAY))
					{
						result = -1;
					}
				}
			}

			return result;
		}
	}

	public class ScheduleDataHolder
	{
		/**
		 * Bounds the row-to-interval mapping in the time getters and setters and the number of
		 * actions buildSchedule writes.
		 */
		public final int maxIntervals = 4;

		/**
		 * Row titles by role: start date, end date, on, off, add, fade, repeats; with one interval
		 * the row position is the index directly.
		 */
		private int[] labelIds = new int[]{
				R.string.start_date,
				R.string.end_date,
				R.string.on,
				R.string.off,
				R.string.add_interval,
				R.string.fade,
				R.string.repeats };
		private String scheduleName;
		/**
		 * Fade stored in seconds, while the seek bar and setRampMinutes work in whole minutes.
		 */
		private int rampSeconds = 0;
		/**
		 * Bit mask of repeat days, one bit per day from 0x0100 for Sunday to 0x4000 for Saturday.
		 */
		private int daysOfWeek = Schedules.DAY_ALL;
		private Calendar startDate, endDate;
		/**
		 * Ordered on/off intervals; the size, one to four in the layouts handled, decides the
		 * whole row layout.
		 */
		private ArrayList<ScheduleAction> intervals = new ArrayList<>();

		public ScheduleDataHolder()
		{
			startDate = Calendar.getInstance();
			endDate = Calendar.getInstance();

			// A new schedule runs from now until the same moment five years on.
			endDate.add(Calendar.YEAR, 5);
		}

		public ScheduleDataHolder(Schedules schedule)
		{
			loadSchedule(schedule);
		}

		public void loadSchedule(Schedules schedule)
		{
			// Loading is not an edit, so the dirty flag is cleared first.
			setIsDirty(false);

			scheduleName = schedule.getName();

			startDate = Calendar.getInstance();
			// The schedule gives Unix seconds; multiplying by 1000L converts to milliseconds in
			// long arithmetic.
			startDate.setTimeInMillis(schedule.getStartTimeUnixTimestamp()*1000L );

			endDate = Calendar.getInstance();
			endDate.setTimeInMillis(schedule.getEndTimeUnixTimestamp()*1000L);

			daysOfWeek = schedule.getDaysOfWeek();

			ArrayList<Actions> actionList= schedule.getActions();
			if( actionList != null && actionList.size() > 0 )
			{
				// One fade value is kept for the whole schedule, so it is taken from the first
				// action.
				rampSeconds = actionList.get(0).getRampTime();

				int l = actionList.size();
				// Actions are read as consecutive start/end pairs, so actions 0 and 1 form the
				// first interval and 2 and 3 the second; the list must hold an even count.
				for( int i =0; i < l; i+=2 ) {
					intervals.add(
							new ScheduleAction(
									actionList.get(i),
									actionList.get(i+1)));
				}
			}

			// Draws each loaded interval on the wheel when the wheel already exists.
			if( mClockWheel != null )
			{

				for (ScheduleAction action : intervals)
				{
					int sh = action.startTime.get(Calendar.HOUR_OF_DAY);
					int sm = action.startTime.get(Calendar.MINUTE);

					int eh = action.endTime.get(Calendar.HOUR_OF_DAY);
					int em = action.endTime.get(Calendar.MINUTE);

					mClockWheel.addSegmentFromTimes(sh, sm, eh, em);
				}
			}
		}

		public Schedules buildSchedule()
		{
			Schedules schedule = null;

			if (startDate != null && endDate != null)
			{
				// Editing writes into the original schedule object, so its id is reused for the
				// actions; otherwise a new schedule is created.
				if( mSchedule != null)
					schedule = mSchedule;
				else
					schedule = new Schedules();

				schedule.setName(buildName());
				schedule.setStartTimeMillis(startDate.getTimeInMillis());
				schedule.setEndTimeMillis(endDate.getTimeInMillis());
				schedule.setDaysOfWeek(daysOfWeek);
				// Repeat is set whenever any day bit is set.
				schedule.setRepeats(daysOfWeek > 0);

				schedule.setInEffect(true);

				schedule.setTarget(mTarget);

				int i = 0;
				int scheduleId = schedule.getScheduleId();

				// Actions are numbered from 1 in order, each interval giving a start action and
				// then an end action built with an extra true argument; two intervals give ids 1
				// to 4. The loop stops once maxIntervals × 2 = 8 actions are built.
				ArrayList<Actions> scheduleActions = new ArrayList<>();

				if( intervals != null && !intervals.isEmpty() )
				{
					for (ScheduleAction action : intervals)
					{
						i++;
						Actions start = new Actions(scheduleId,
								String.valueOf(i),
								"FFFFFF",
								action.getStartMinutes(),
								rampSeconds);
						scheduleActions.add(start);

						i++;
						Actions end = new Actions(scheduleId,
								String.valueOf(i),
								"000000",
								action.getEndMinutes(),
								rampSeconds, true);
						scheduleActions.add(end);

						if( i >= maxIntervals*2 )
							break;
					}
				}

				schedule.setActions(scheduleActions);
			}

			return schedule;
		}

		public int[] getBoundaryHours()
		{
			// Uses only the first interval's start and end hours; with no intervals both are 0.
			if ( intervals != null && intervals.size() > 0)
			{
				return new int[] {
						intervals.get(0).startTime.get(Calendar.HOUR_OF_DAY),
						intervals.get(0).endTime.get(Calendar.HOUR_OF_DAY)
				};
			}
			else
			{
				return new int[] { 0, 0 };
			}
		}

		public int getRowCount()
		{
			// Two date rows and two time rows per interval, then button, fade and days rows: one
			// interval has only an add row (7 rows), four only a remove row (13 rows), and two or
			// three have both (10 or 12 rows).
			return	1 == intervals.size() ? 7 :
				 	4 == intervals.size() ? 13 :
						6 + intervals.size() * 2;
		}

		public boolean isAddPosition(int position)
		{
			boolean isButtonRow = false;

			// Button rows have no child editor: row 4 with one interval, row 10 with four, and
			// otherwise the two rows after the time rows, e.g. rows 6 and 7 with two intervals.
			if(1 == intervals.size() )
				isButtonRow = (4 == position);
			else if( 4 == intervals.size() )
				isButtonRow = (10 == position );
			else
			{
				int adjustedPosition = position - (intervals.size()*2);
				isButtonRow = (2 == adjustedPosition || 3 == adjustedPosition);
			}

			return isButtonRow;
		}

		public boolean isActionRow(int position)
		{
			return isValidActionRow(position);
		}

		public boolean isValidActionRow(int position)
		{
			boolean result;

			// Time rows lie between 2 and 9 and end before 2 + 2 × interval count; with three
			// intervals rows 2 to 7 are times and row 8 is not.
			if (position <= 1 || position >= 10)
			{
				result = false;
			}
			else
			{
				result = false; // Until proven true :)
				switch (intervals.size())
				{
					case 1:
						result = (position < 4);
						break;

					case 2:
						result = (position < 6);
						break;

					case 3:
						result = (position < 8);
						break;

					case 4:
						result = (position < 10);
						break;
				}
			}

			return result;
		}

		public void setTime(int position, Calendar time)
		{
			EditScheduleFragment.this.setIsDirty(true);

			// Even rows hold an interval's start and odd rows its end; row 5 is the end of
			// interval (5 - 2) / 2 = 1.
			boolean isStart = (position % 2 == 0);
			if (isStart)
			{
				setStartTime(position, time);
			}
			else
			{
				setEndTime(position, time);
			}

			// Redraws the wheel after each time change.
			updateClockWheel();
		}

		public Calendar getTime(int position)
		{
			boolean isStart = (position % 2 == 0);
			return (isStart) ? getStartTime(position) : getEndTime(position);
		}

		public void setStartTime(int position, Calendar time)
		{
			EditScheduleFragment.this.setIsDirty(true);

			// Rows 2 and 3 map to interval 0, 4 and 5 to interval 1; indexes at or past
			// maxIntervals are ignored.
			int pos = (position - 2) / 2;

			Logger.info(TAG, "Setting time for start time: %s", time);
			if( pos < maxIntervals )
				intervals.get(pos).setStartTime(time);
		}

		public Calendar getStartTime(int position)
		{
			int pos = (position - 2) / 2;
			// Returns null for rows that map beyond maxIntervals.
			return (pos < maxIntervals) ? intervals.get(pos).startTime : null;
		}

		public void setEndTime(int position, Calendar time)
		{
			EditScheduleFragment.this.setIsDirty(true);

			int pos = (position - 2) / 2;
			if( pos < maxIntervals )
				intervals.get(pos).setEndTime(time);
		}

		public Calendar getEndTime(int position)
		{
			int pos = (position - 2) / 2;
			return (pos < maxIntervals) ? intervals.get(pos).endTime : null;
		}

		public String getRowTitle(int position)
		{
			// The remove_interval text is the default and stays for the remove row, whose case
			// just breaks; positions outside the layout give an empty string.
			String result = getString(R.string.remove_interval);

			if (1 == intervals.size() || position < 2)
			{
				// With one interval the row position is the label index, and the two date rows
				// match it in every layout.
				result = getString(labelIds[position]);
			}
			else if (2 == intervals.size())
			{
				switch (position)
				{
					case 2:
					case 4:
						result = getString(labelIds[2]);
						break;

					case 3:
					case 5:
						result = getString(labelIds[3]);
						break;

					case 6:
						result = getString(labelIds[4]);
						break;

					case 7:
						break;

					case 8:
						result = getString(labelIds[5]);
						break;

					case 9:
						result = getString(labelIds[6]);
						break;

					default:
						result = "";
				}
			}
			else if (3 == intervals.size())
				// This is the "edit" case; allow for add & remove
			{
				switch (position)
				{
					case 2:
					case 4:
					case 6:
						result = getString(labelIds[2]);
						break;

					case 3:
					case 5:
					case 7:
						result = getString(labelIds[3]);
						break;

					case 8:
						result = getString(labelIds[4]);
						break;

					case 9:
						break;

					case 10:
						result = getString(labelIds[5]);
						break;

					case 11:
						result = getString(labelIds[6]);
						break;

					default:
						result = "";
				}
			}
			else if (4 == intervals.size())
				// This is final case; allow only for remove, no add
			{
				switch (position)
				{
					case 2:
					case 4:
					case 6:
					case 8:
						result = getString(labelIds[2]);
						break;

					case 3:
					case 5:
					case 7:
					case 9:
						result = getString(labelIds[3]);
						break;

					case 10:
						break;

					case 11:
						result = getString(labelIds[5]);
						break;

					case 12:
						result = getString(labelIds[6]);
						break;

					default:
						result = "";
				}
			}
			else
			{
				result = "";
			}

			return result;
		}

		public String getRowValue(int position)
		{
			String result = "";

			// Date rows format the stored dates; all other rows depend on the interval count
			// through the nested switch below.
			switch (position)
			{
				case 0:
					result = dateToString(startDate);
					break;

				case 1:
					result = dateToString(endDate);
					break;

				default:
					// A position not handled for the current interval count falls through
					// to the layout of the next larger count
					switch (intervals.size())
					{
						case 1:
							switch (position)
							{
								case 2:
									result = timeToString(intervals.get(0).startTime);
									break;

								case 3:
									result = timeToString(intervals.get(0).endTime);
									break;

								case 4:
									result = getString(R.string.plus);
									break;

								case 5:
                                    // A zero fade shows the none text instead of a duration, and
                                    // an empty day mask below shows the never text.
                                    result = rampSeconds > 0 ?
											rampToString(rampSeconds) :
											     getString(R.string.none);
									break;

								case 6:
                                    result = daysOfWeek > 0
											 ? daysToString(daysOfWeek)
											 : getString(R.string.never);
									break;

								default:
									// null marks a position this layout lacks, so the check below
									// falls into the next larger layout.
									result = null;
							}

							if (result != null)
							{
								break;
							}

						case 2:
							switch (position)
							{
								case 2:
									result = timeToString(intervals.get(0).startTime);
									break;

								case 3:
									result = timeToString(intervals.get(0).endTime);
									break;

								case 4:
									result = timeToString(intervals.get(1).startTime);
									break;

								case 5:
									result = timeToString(intervals.get(1).endTime);
									break;

								case 6:
									result = getString(R.string.plus);
									break;

								case 7:
									result = getString(R.string.minus);
									break;

								case 8:
                                    result = rampSeconds > 0
											 ? rampToString(rampSeconds)
											 : getString(R.string.none);
									break;

								case 9:
                                    result = daysOfWeek > 0
											 ? daysToString(daysOfWeek)
											 : getString(R.string.never);
									break;

								default:
									result = null;
							}

							if (result != null)
							{
								break;
							}

						case 3:
							switch (position)
							{
								case 2:
									result = timeToString(intervals.get(0).startTime);
									break;

								case 3:
									result = timeToString(intervals.get(0).endTime);
									break;

								case 4:
									result = timeToString(intervals.get(1).startTime);
									break;

								case 5:
									result = timeToString(intervals.get(1).endTime);
									break;

								case 6:
									result = timeToString(intervals.get(2).startTime);
									break;

								case 7:
									result = timeToString(intervals.get(2).endTime);
									break;

								case 8:
									result = getString(R.string.plus);
									break;

								case 9:
									result = getString(R.string.minus);
									break;

								case 10:
                                    result = rampSeconds > 0
											 ? rampToString(rampSeconds)
											 : getString(R.string.none);
									break;

								case 11:
                                    result = daysOfWeek > 0
											 ? daysToString(daysOfWeek)
											 : getString(R.string.never);
									break;

								default:
									result = null;
							}

							if (result != null)
							{
								break;
							}

						case 4:
							switch (position)
							{
								case 2:
									result = timeToString(intervals.get(0).startTime);
									break;

								case 3:
									result = timeToString(intervals.get(0).endTime);
									break;

								case 4:
									result = timeToString(intervals.get(1).startTime);
									break;

								case 5:
									result = timeToString(intervals.get(1).endTime);
									break;

								case 6:
									result = timeToString(intervals.get(2).startTime);
									break;

								case 7:
									result = timeToString(intervals.get(2).endTime);
									break;

								case 8:
									result = timeToString(intervals.get(3).startTime);
									break;

								case 9:
									result = timeToString(intervals.get(3).endTime);
									break;

								case 10:
									result = getString(R.string.minus);
									break;

								case 11:
                                    result = rampSeconds > 0
											 ? rampToString(rampSeconds)
											 : getString(R.string.none);
									break;

								case 12:
                                    result = daysOfWeek > 0
											 ? daysToString(daysOfWeek)
											 : getString(R.string.never);
									break;

								default:
									result = "";
							}

							break;
					}
			}

			return result;
		}

		public void addInterval()
		{
			EditScheduleFragment.this.setIsDirty(true);

			// New intervals run from 17:00 to 23:00 today and are drawn on the wheel at once.
			if( intervals.size() <= maxIntervals)
			{
				Calendar start = Calendar.getInstance();
				start.set(Calendar.HOUR_OF_DAY, DEFAULT_START_HOUR);
				start.set(Calendar.MINUTE, 0);

				Calendar end = Calendar.getInstance();
				end.set(Calendar.HOUR_OF_DAY, DEFAULT_END_HOUR);
				end.set(Calendar.MINUTE, 0);

				intervals.add(new ScheduleAction(start, end));
				updateClockWheel();
			}
		}

		public void removeInterval()
		{
			EditScheduleFragment.this.setIsDirty(true);

			// At least one interval is kept, and only the last one can be removed.
			if (intervals.size() > 1)
			{
				intervals.remove(intervals.size() - 1);
				updateClockWheel();
			}
		}

		public void setStartDate(Calendar date)
		{
			EditScheduleFragment.this.setIsDirty(true);

			startDate = date;
			// Refreshes the list so the date row shows the new value; both date setters need the
			// adapter to exist.
			mScheduleListAdapter.notifyDataSetChanged();
		}

		public void setEndDate(Calendar date)
		{
			EditScheduleFragment.this.setIsDirty(true);

			endDate = date;
			mScheduleListAdapter.notifyDataSetChanged();
		}

        public void setRampMinutes( int minutes )
        {
			EditScheduleFragment.this.setIsDirty(true);

			// Minutes from the seek bar are stored as seconds and kept only when below
			// Schedules.MAX_RAMP; 5 gives 300 seconds. An out-of-range value still marks the
			// schedule dirty but leaves the fade unchanged.
			int seconds = minutes*60;
            if(seconds >= 0 && seconds < Schedules.MAX_RAMP)
            {
				rampSeconds = seconds;
            }
        }

        public int getRampMinutes()
        {
            // Integer division drops seconds beyond whole minutes; 150 seconds reads as 2.
            return rampSeconds / 60;
        }

		public void setDaysOfWeek(int days)
		{
			EditScheduleFragment.this.setIsDirty(true);

			daysOfWeek = days;
			// Refreshes the list so the repeat row's summary text updates.
			mScheduleListAdapter.notifyDataSetChanged();
		}

		private String buildName()
		{
			if(mTarget != null )
			{
				int[] maxMinHours = getBoundaryHours();

				// With a target the name is its name plus the first interval's hours, e.g. a
				// target named Lamp with 17:00 to 23:00 gives "Lamp [17 - 23]"; without one a
				// random number from 1 to 1000 is used.
				scheduleName = String.format("%s [%d - %d]",
											 mTarget.getName(),
											 maxMinHours[0],
											 maxMinHours[1]);
			}
			else
			{
				Random generator = new Random();
				scheduleName = ("Schedule " + String.valueOf(generator.nextInt(1000) + 1));
			}

			return scheduleName;
		}

		@Override
		public String toString()
		{
			return "ScheduleDataHolder{" +
						   ", targetName='" +
						   ((mTarget != null) ? mTarget.getName() : "") +
						   '\'' +
						   ", scheduleName='" +
						   scheduleName +
						   '\'' +
						   ", startDate=" +
						   startDate +
						   ", endDate=" +
						   endDate +
						   ", ramp=" +
						   rampSeconds +
						   ", days=" +
						   daysOfWeek +
						   ", actions={" +
						   intervals +
						   "}}";
		}
	}

	/**
	 * Dialog that edits the holder's start or end date; setArguments must run before the dialog is
	 * shown, because onCreateDialog reads the current date it stores.
	 */
	public static class DatePickerFragment extends DialogFragment
			implements
			DatePickerDialog.OnDateSetListener
	{
		public enum DateType { StartDate, EndDate }
		private DateType type;
		private ScheduleDataHolder scheduleDataHolder;
		private Calendar time;
		private int pos;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			// Use the schedule's current date as the default date in the picker
			int year = time.get(Calendar.YEAR);
			int month = time.get(Calendar.MONTH);
			int day = time.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void setArguments(DateType type, ScheduleDataHolder scheduleDataHolder, int pos)
		{
			this.type = type;
			this.scheduleDataHolder = scheduleDataHolder;
			this.pos = pos;
			// The picker opens on the holder's current start or end date.
			this.time = (type.equals(DateType.StartDate))
							? scheduleDataHolder.startDate
							: scheduleDataHolder.endDate;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// DatePicker months are zero-based, as GregorianCalendar expects, and the new date's
			// time of day is midnight.
			Calendar cal = new GregorianCalendar(year, month, day);

			// Only the date matching the dialog's type is replaced; the holder setter marks the
			// schedule dirty and refreshes the list.
			if (type.equals(DateType.StartDate))
				{ scheduleDataHolder.setStartDate(cal); }

			if (type.equals(DateType.EndDate))
				{ scheduleDataHolder.setEndDate(cal); }
		}
	}
}
