/*
 * Shows the settings menu as a list whose labels come from a string array and turns each tapped
 * row's position into an action: save or restore configuration, firmware update, bulb reset, help
 * and about pages, a database copy, or account screens. loadMenu builds the adapter and decides
 * which rows are grayed out from the lock and online state. onItemClick reads that state back from
 * the tapped row's view holder to choose between running the action and showing an alert. When the
 * main activity is in restore mode, the restore prompt opens as soon as the view exists.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MTOneApiController;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SettingsFragment extends FragmentBase implements AdapterView.OnItemClickListener {

	private static final boolean DEBUG = false;

	// at the top of the app activity, store last title used so it can be applied to the action
	// bar when returning to the app activity fragment from another fragment of the app activity
	private String mTitle;

	/**
	 * Keys looked for in the help and about HTML pages; onItemClick maps each one to its
	 * replacement value.
	 */
	private static final String APP_VER_REPLACE_KEY = "<span id=\"appversion\">1.0.0</span>";
	private static final String APP_EMAIL_KEY = "[[EMAIL_ADDRESS]]";
	private static final String APP_PHONE_NUMBER_KEY = "[[PHONE_NUMBER]]";

	/**
	 * Row positions in the list; onItemClick switches on position, so these must follow the order
	 * of the settings_menu_list string array.
	 */
	private static final int MENU_SAVE_CONFIG = 0;
	private static final int MENU_RESTORE_CONFIG = 1;
	private static final int MENU_UPDATE_FIRMWARE = 2;
	private static final int MENU_RESET = 3;
	private static final int MENU_HELP = 4;
	private static final int MENU_ABOUT = 5;
	private static final int MENU_COPY_DB = 6;
	private static final int MENU_MY_ACCOUNT = 7;

	private ListView mSettingsMenu;
	private List<String> mMenuItems;
	private SettingsMenuAdapter mAdapter;

	/**
	 * Positions of rows drawn as disabled; every loadMenu call rebuilds it.
	 */
	private HashSet<Integer> mDisabledRows = null;

	/**
	 * Help uses entries 0 and 1 and about uses entries 2 and 3, so the settings_html_list array
	 * needs at least four entries.
	 */
	private String[] mHtmlFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mHtmlFiles = getResources().getStringArray(R.array.settings_html_list);

		mView = inflater.inflate(R.layout.fragment_settings, container, false);

		mSettingsMenu = (ListView) mView.findViewById(R.id.settingsMenu);
		mSettingsMenu.setOnItemClickListener(this); // this is needed to fire the actions.

		loadMenu(inflater);

		// The first time the view is built, the current action bar title is captured; when the
		// same instance builds its view again, that title is put back.
		if (mTitle == null) {
			mTitle = (String) getActivity().getActionBar().getTitle();
		}
		else {
			getActivity().getActionBar().setTitle(mTitle);
		}

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore mode passes false, so an offline user gets no login warning here.
		if (getMainActivity().isInRestoreMode()) {
			showRestoreConfig(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long rowId) {

		// SettingsMenuAdapter.getView set the TextView's enabled state from mDisabledRows, so this
		// check matches how the row is drawn.
		MenuItemHolder holder = (MenuItemHolder) arg1.getTag();
		boolean disabled = holder.text.isEnabled() ? false : true;

		// The alert names the likely cause: offline rows need a login, while rows disabled for an
		// online user (the locked case in loadMenu) need bulbs.
		boolean loggedIn = MTOneApiController.isOnline();
		int title = loggedIn ? R.string.bulbs_required : R.string.login_required;
		int errorMsg = loggedIn ? R.string.bulbs_required_msg : R.string.settings_menu_not_logged_in;

		switch (position) {
			case MENU_SAVE_CONFIG:
				if (disabled) {
					getMainActivity().alert(title, errorMsg);
					return;
				}
				getMainActivity().confirm(
					getString(R.string.save_config),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							getMainActivity().getActivityController().shareConfiguration();
						}

					}
				);
				break;

			// No disabled check here because showRestoreConfig checks the login itself and warns
			// when offline.
			case MENU_RESTORE_CONFIG:
				showRestoreConfig(true);
				break;

			case MENU_UPDATE_FIRMWARE:
				if (disabled) {
					getMainActivity().alert(title, errorMsg);
					return;
				}
				getMainActivity().getActivityController().showFragment(new FirmwareFragment());
				break;

			case MENU_RESET:
				getMainActivity().confirm(
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							getMainActivity().resetAllBulbs(
								555
							);
							getMainActivity().getActivityController().onResetAllBulbs();
						}

					}
				);
				break;

			case MENU_HELP:
				// Double-brace initialisation creates an anonymous HashMap subclass that fills in
				// the phone number and email for their keys in the help page.
				HashMap<String, String> replacements =
					new HashMap<String, String>() {
						{
							put(APP_PHONE_NUMBER_KEY,
								getString(R.string.app_phone_number));
							put(APP_EMAIL_KEY,
								getString(R.string.app_email_address));
						}
					};
				getMainActivity().showWebView(
					mHtmlFiles[0],
					mHtmlFiles[1],
					replacements);
				break;

			case MENU_ABOUT:
				HashMap<String, String> aboutReplacements =
					new HashMap<String, String>() {
						{
							put(APP_VER_REPLACE_KEY, getMainActivity().getVersionName());
						}
					};
				getMainActivity().showWebView(
					mHtmlFiles[2],
					mHtmlFiles[3],
					aboutReplacements);
				break;

			case MENU_COPY_DB:
				// A toast appears only when backupDatabase returns a path and a file exists there;
				// otherwise the tap shows nothing.
				String path = DB.backupDatabase(getActivity(), "homebrite.sqlite");
				if (path != null && FILES.fileExists(path)) {
					String msg = String.format("Saved DB to external storage: %s", path);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
				break;

			case MENU_MY_ACCOUNT: // offline: log in or register; online: log out, change email or password
				getMainActivity().getActivityController().replaceWithFragmentBase(
					loggedIn ? new MyAccountFragment() : new LoginRegisterFragment());
				break;
		}
	}

	public HbMainActivity getMainActivity() {
		return (HbMainActivity)getActivity();
	}

	/**
	 * Used by the menu row and by restore mode. Offline, it alerts only when asked to; online, it
	 * asks for confirmation and then has the controller download the configuration.
	 */
	public void showRestoreConfig(boolean displayWarnIfNotLoggedIn) {
		boolean loggedIn = MTOneApiController.isOnline();
		if (!loggedIn) {
			if (displayWarnIfNotLoggedIn) {
				int title = R.string.login_required;
				int msg = R.string.settings_menu_not_logged_in;
				getMainActivity().alert(title, msg);
			}
		}
		else {
			getMainActivity().confirm(
				getString(R.string.restore_config),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						getMainActivity().getActivityController().downloadConfiguration();
					}

				}
			);
		}

	}

    /**
     * The offline check runs after the locked check and replaces its result. Locked and online
     * disables rows 0 and 2, offline disables rows 0, 1 and 2 whether locked or not, and otherwise
     * no row is disabled.
     */
    private void loadMenu(LayoutInflater inflater) {
		String[] ar = getResources().getStringArray(R.array.settings_menu_list);
        mMenuItems = new ArrayList<String>();
        for (String s : ar) mMenuItems.add(s);

        // disable corresponding rows below
		int[] offline = { MENU_SAVE_CONFIG, MENU_RESTORE_CONFIG, MENU_UPDATE_FIRMWARE };
		int[] locked = { MENU_SAVE_CONFIG, MENU_UPDATE_FIRMWARE };
		int[] rows = new int[0];
     	if (getMainActivity().isLocked()) {
     		rows = locked;
     	}
     	if (!MTOneApiController.isOnline()) {
     		rows = offline;
     	}

		mDisabledRows = new HashSet<Integer>();
		for (int i : rows) {
			mDisabledRows.add(i);
		}

        mAdapter = new SettingsMenuAdapter(inflater, mDisabledRows);
        mSettingsMenu.setAdapter(mAdapter);
    }

    /**
     * Lists the fragment's mMenuItems and shows rows from the given set as disabled and gray.
     */
    class SettingsMenuAdapter extends BaseAdapter {

			LayoutInflater inflater;
			HashSet<Integer> disabledRows;
			boolean hasDisabledRows = false;

      public SettingsMenuAdapter(LayoutInflater inflater, HashSet<Integer> disabledRows) {
          this.inflater = inflater;
          this.disabledRows = disabledRows;
          // A null or empty set counts as no disabled rows, which lets getView skip the lookup.
          this.hasDisabledRows = disabledRows != null && disabledRows.size() > 0;
      }

      /**
       * Ids come from the label's hashCode, so two identical labels share an id.
       */
      @Override public long getItemId(int position) {
          return mMenuItems.get(position).hashCode();
      }
      @Override public Object getItem(int position) {
          return getEntry(position);
      }
      public String getEntry(int position) {
          return mMenuItems.get(position);
      }
      @Override
      public int getCount() {
          return mMenuItems.size();
      }

      @Override
      public View getView(int position, View contentView, ViewGroup parent) {
				MenuItemHolder holder = null;
          if (contentView == null) {
              holder = new MenuItemHolder();
              contentView = inflater.inflate(R.layout.listitem_settings, parent, false);
              holder.text = (TextView) contentView.findViewById(R.id.settings_list_item_text);
              contentView.setTag(holder);
          }
          else {
              holder = (MenuItemHolder) contentView.getTag();
          }

          // Every row is reset to enabled and white first because convertView is recycled; without
          // this reset, a reused view from a disabled row would stay gray on an enabled row.
          holder.text.setEnabled(true);
          holder.text.setBackgroundResource(android.R.color.white);
          if (this.hasDisabledRows && this.disabledRows.contains(position)) {
              holder.text.setEnabled(false);
              holder.text.setBackgroundResource(android.R.color.darker_gray);
          }

          holder.text.setText(mMenuItems.get(position));
          return contentView;
      }

  }

	/**
	 * Stored in the row's tag so recycled rows skip findViewById; onItemClick also reads it to get
	 * the row's enabled state.
	 */
	class MenuItemHolder {
	  TextView text;
  }
}
