/*
 * Shows the side navigation menu as a list of entries, builds the content fragment for the chosen
 * entry and hands it to the hosting HbMainActivity. refreshMenu rebuilds the whole adapter from
 * the menu_list string array, pairing each label with an icon and a disabled flag driven by the
 * bulbs lock; it runs on activity creation, on resume, on lock changes and before each successful
 * switch. A navigation path given to setNavigationTarget waits until onStart, where navigate picks
 * the menu position from its first element and selectMenuItem forwards a copy of the whole path to
 * a Navigable target fragment. selectMenuItem reads resources and the activity, so it needs the
 * fragment attached.
 */
package com.dalvinix.homebrite.uil.fragments.main.menu;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.DeviceWheelPagerFragment;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;
import com.dalvinix.homebrite.uil.fragments.main.ScheduleListFragment;
import com.dalvinix.homebrite.uil.fragments.main.SettingsFragment;

import java.util.List;

public class SlidingMenuFragment extends ListFragment implements FragmentBase.Navigable
{
	public final static String TAG = SlidingMenuFragment.class.getSimpleName();
	
	/**
	 * Positions in the menu_list array; selectMenuItem switches on them, and refreshMenu's icon
	 * and disabled arrays follow the same order.
	 */
	public static final int
			MENU_ITEM_BULBS      = 0,
			MENU_ITEM_TAGS       = 1,
			MENU_ITEM_SCHEDULES  = 2,
			MENU_ITEM_SETTINGS   = 3
            ;

    public enum MenuTags
    {
        BULBS       ("LightBulbWheels"),
        TAGS        ("TagsWheels"),
        SCHEDULES   ("SchedulesFrag"),
        SETTINGS    ("SettingsFrag")
        ;

        /**
         * Cached copy of values(), which returns a new array on every call.
         */
        public static final MenuTags[] values = MenuTags.values();

        private String tag;
        MenuTags(String tag){ this.tag = tag; }
        public String getTag(){ return tag; }
    }

	
	/**
	 * Fragment built by the latest selectMenuItem call; reset to null at its start, so an unknown
	 * position leaves it null and nothing is switched.
	 */
	private FragmentBase mNewContent = null;
	private List<? extends DataObjectBase> mCurrentDataSet;
	private View mView;
	/**
	 * Pending navigation path: element 0 picks the menu position, and the full array is passed on
	 * to the new fragment; null means no pending target.
	 */
	private int[] mNavigation;
	/**
	 * When true, the bulbs and schedules entries are rendered disabled; kept so every later menu
	 * rebuild preserves the lock.
	 */
	private boolean mNoBulbsLock = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_menu_list, null);
	
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		refreshMenu(mNoBulbsLock);
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		// Together with the row's enabled flag set in MenuAdapter, this keeps a locked entry from
		// opening when tapped.
		if(v.isEnabled())
		{
			selectMenuItem(position);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The pending target is cleared only after it is forwarded to a Navigable fragment, so
		// while it stays set, each onStart navigates again.
		if(mNavigation != null) navigate();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onResume()
	{
		// Rebuilt before super.onResume so the list reflects the current lock as soon as it shows.
		refreshMenu(mNoBulbsLock);
		
		super.onResume();
	}
	
	public void navigate()
	{
		// With no path, falls back to the bulbs entry; navigation selections pass toggle false,
		// unlike user taps.
		if(mNavigation != null && mNavigation.length > 0)
		{
			selectMenuItem(mNavigation[0], false);
		}
		else
		{
			selectMenuItem(MENU_ITEM_BULBS, false);
		}
	}

	@Override
	public void setNavigationTarget(int[] n)
	{
		// Null or empty arrays are ignored and keep any earlier target; for example, passing new
		// int[0] leaves mNavigation unchanged.
		if(n != null && n.length > 0) mNavigation = n;
	}
	
	public void disableMenuBulbs(boolean noBulbsLock)
	{
		mNoBulbsLock = noBulbsLock;
		refreshMenu(mNoBulbsLock);
	}
	
	public void selectMenuItem(int position)
	{
		selectMenuItem(position, true);
	}

    public HbMainActivity getMainActivity()
    {
        return ((HbMainActivity)getActivity());
    }

	/**
	 * position must index menu_list, otherwise items[position] throws; toggle is passed unchanged
	 * to HbMainActivity.switchContent, and tag stays null for every entry.
	 */
	public void selectMenuItem(int position, boolean toggle)
	{
		String[] items = getResources().getStringArray(R.array.menu_list);
		String tag = null;
		final String title = items[position];
		
		mNewContent = null;
        switch(position)
        {
        case MENU_ITEM_BULBS:
            mNewContent = DeviceWheelPagerFragment.createBulbsPager(getMainActivity());
            break;

        case MENU_ITEM_TAGS:
            mNewContent = DeviceWheelPagerFragment.createTagsPager(getMainActivity());
            break;

        case MENU_ITEM_SCHEDULES:
            mNewContent = new ScheduleListFragment();
            break;

        case MENU_ITEM_SETTINGS:
            mNewContent = new SettingsFragment();
            break;

		default: break;
        }
		
		if(mNewContent != null)
		{
			if(mNewContent instanceof FragmentBase.Navigable && mNavigation != null)
			{
				// The fragment gets its own copy, and the pending path is then dropped so it is
				// not applied twice.
				int[] n = new int[mNavigation.length];
				System.arraycopy(mNavigation, 0, n, 0, mNavigation.length);
				((FragmentBase.Navigable)mNewContent).setNavigationTarget(n);
				
				mNavigation = null;
			}

            refreshMenu(mNoBulbsLock);

            switchFragment(mNewContent, title, tag, toggle);

			getActivity().getActionBar().setDisplayShowTitleEnabled(true);
			// The title is set 555 ms later through the activity's handler; the null check covers
			// the fragment having been detached during the delay.
			getMainActivity().getHandler().postDelayed
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(getActivity() != null) getActivity().getActionBar().setTitle(title);
                    }
                },
                555
            );
		}
	}

    public void refreshMenu(boolean locked)
	{
        String[] items = getResources().getStringArray(R.array.menu_list);

        int[] icons = { R.drawable.ic_bulbs, R.drawable.ic_groups, R.drawable.ic_schedules, R.drawable.ic_settings };
		// Indexed by menu position: a lock disables position 0 (bulbs) and position 2 (schedules)
		// only.
		boolean[] disabled = { locked, false, locked, false };

		MenuAdapter menuAdapter = new MenuAdapter(getActivity());
		// The loop runs over items.length, so menu_list must not have more than the four entries
		// that icons and disabled provide.
		int l = items.length;
		
		for(int i = 0; i < l; i++)
		{
			menuAdapter.add(new MenuEntry(items[i], icons[i], disabled[i]));
		}
		
		setListAdapter(menuAdapter);
	}

    public void switchFragment(FragmentBase newContent, String title, String tag)
    {
        switchFragment(newContent, title, tag, true);
    }
	
	public void switchFragment(FragmentBase newContent, String title, String tag, boolean toggle)
	{
		// Switching is silently skipped when the fragment is detached or hosted by another
		// activity type.
		if (getActivity() == null || !(getActivity() instanceof HbMainActivity)) return;

		HbMainActivity hbMainActivity = (HbMainActivity) getActivity();
		hbMainActivity.switchContent(newContent, title, tag, toggle);
	}
	
	/**
	 * Display row; enabled is stored as the inverse of the disabled argument, and tag holds the
	 * visible label.
	 */
	class MenuEntry
	{
		public String tag;
		public int iconResId;
		public boolean enabled = true;
		
		public MenuEntry(String tag, int iconRes, boolean disabled)
		{
			this.tag = tag;
			this.iconResId = iconRes; 
			this.enabled = !disabled;
		}
	}
	
	public class MenuAdapter extends ArrayAdapter<MenuEntry> 
	{
		public MenuAdapter(Context context)
		{
			// Resource id 0 is harmless because getView inflates its own row layout.
			super(context, 0);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, so each field is set again for every position.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_menu, null);
			}
	
			ImageView icon = (ImageView)convertView.findViewById(R.id.list_schedules_icon);
			icon.setImageResource(getItem(position).iconResId);

			TextView title = (TextView) convertView.findViewById(R.id.item_label);
			title.setText(getItem(position).tag);
			
			convertView.setEnabled(getItem(position).enabled);
			// Clickable is set to the opposite of enabled, while onListItemClick separately checks
			// isEnabled before selecting.
			convertView.setClickable(!getItem(position).enabled);
			
			// Unselectable text and background colors are applied only to disabled rows.
			if(!getItem(position).enabled)
			{
				title.setTextColor(getResources().getColor(R.color.list_text_unselectable));
				convertView.setBackgroundColor(getResources().getColor(R.color.list_background_unselectable));
			}
	
			return convertView;
		}
	}
}
