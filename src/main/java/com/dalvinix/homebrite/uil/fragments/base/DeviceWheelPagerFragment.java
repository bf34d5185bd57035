/*
 * Shows light bulbs or tags as a pager of wheel pages, with a switch to a list display and menu
 * actions for the selected page. The two static factories create a pager, add its menu resource
 * and start an asynchronous load, and the callback passes any non-empty result to setAdapterData.
 * The base class then builds the adapter through the subclass's obtainAdapter, which also sets
 * mTargetType. Menu selections go first to the base listeners, then to the bulb handler, then to
 * the tag handler. Rename, tag and delete actions use the data item and page fragment at the
 * pager's current position.
 */
package com.dalvinix.homebrite.uil.fragments.base;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.MainActivityController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.ActivityBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.LightBulbWheelAdapter;
import com.dalvinix.homebrite.uil.data.LightTargetListAdapter;
import com.dalvinix.homebrite.uil.data.TagsWheelAdapter;
import com.dalvinix.homebrite.uil.data.WheelAdapterBase;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;
import com.dalvinix.homebrite.uil.fragments.main.menu.SlidingMenuFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.Preferences;

/**
 * Extension of {@link WheelPagerFragmentBase}
 */
public abstract class DeviceWheelPagerFragment extends WheelPagerFragmentBase {
	/**
	 * Assigned only inside the subclasses' obtainAdapter, so it stays null until the adapter has
	 * been built, and it is passed on to the list display.
	 */
	protected LightTargetListAdapter.TargetType mTargetType;
	/**
	 * Preference key; true means the data is shown as a list instead of as wheels.
	 */
	public static final String DISPLAY_PREF = "displayStylePreference";
	
	@Override
	public void onResume() {
		super.onResume();
		// When the list display is chosen, the current data is handed to the main activity;
		// otherwise the base onStart runs again, which schedules any pending navigation target.
		if(Preferences.getBoolean(DISPLAY_PREF, false)){
			getMainActivity().showLightTargetList(mTargetType, mAdapterData);
		} else 
			super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result from the base menu listeners comes first, and the bulb and tag handlers run
		// only when nothing has consumed the item yet, except for om_list.
		boolean result = super.onOptionsItemSelected(item);
		
		if(item.getItemId() == R.id.om_list){
			// Saving the preference makes the next onResume go straight to the list display as
			// well.
			Preferences.putBoolean(DISPLAY_PREF, true);
			getMainActivity().showLightTargetList(mTargetType, mAdapterData);
			result = true;
		
		} else {
			if(!result) {
				result = lightBulbMenuClick(item);
			}
			
			if(!result) {
				result = tagMenuClick(item);
			}
		}
		
		return result;
	}

	public HbMainActivity getMainActivity() {
		// Assumes the hosting activity is HbMainActivity; any other host makes the cast throw.
		return (HbMainActivity) getActivity();
	}

	public static WheelPagerFragmentBase createBulbsPager(HbMainActivity activity) {
		final DeviceWheelPagerFragment newContent = new BulbsPager();
		newContent.TAG = SlidingMenuFragment.MenuTags.BULBS.getTag();
		// Added before the fragment's onCreate runs, so FragmentBase.onCreate finds a menu
		// resource and enables the options menu; this menu also inflates before the wheel and base
		// menus.
		newContent.addOptionsMenu(R.menu.adapter_light_bulb_options);
        if (newContent != null) {
            // The result may arrive before or after the view exists, and setAdapterData copes with
            // both; a null or empty result leaves the pager without data.
            DataObjectBase.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>(){

				@Override
				public void onDataObjectResult(ArrayList<LightBulbs> results) {
					if(results != null && results.size() > 0){
						newContent.setAdapterData(results);
					}//end if
				}
            	
            });
        }//end if
        return newContent;
	}
	
	public static WheelPagerFragmentBase createTagsPager(HbMainActivity activity) {
		final DeviceWheelPagerFragment newContent = new TagsPager();
		newContent.TAG = SlidingMenuFragment.MenuTags.TAGS.getTag();
		newContent.addOptionsMenu(R.menu.adapter_tag_options);
        if (newContent != null) {
        	
            // Only tags that have been assigned are loaded.
            Tags.getAllAssignedTags(new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>(){

				@Override
				public void onDataObjectResult(ArrayList<Tags> results) {
					if(results != null && results.size() > 0){
						newContent.setAdapterData(results);
					}//end if
				}
        		
        	});
        }//end if
        return newContent;
	}
	
	/**
	 * Returns true only when the item was handled as a bulb action, so tagMenuClick can try the
	 * rest.
	 */
	private boolean lightBulbMenuClick(MenuItem item){
		boolean result = false;
		if (item.getItemId() == R.id.om_discover) {
			getMainActivity().startScanActivity(true);
			result = true;
		}//end if
		
		else if (item.getItemId() == R.id.om_tag_add) {
			// The current pager position indexes both the adapter's data and its page fragments.
			final LightBulbs bulb = (LightBulbs) 
					getAdapter().getDataItem(getCurrentItemId());
			Logger.debug(TAG, "Show tag list for bulb: %s", bulb);
			getMainActivity().showTagsListFragment(bulb, 
					(WheelFragment)mAdapter.getItem(getCurrentItemId()));
			result = true;
		}//end if 
		
		else if (item.getItemId() == R.id.om_rename) {
			// The action depends on the type of the current item, and after the prompt the new
			// name becomes the title of the wheel page that is current when the prompt is
			// dismissed.
			final DataObjectBase targetObj = getAdapter().getDataItem(getCurrentItemId());
			if(targetObj instanceof LightBulbs) {
				final LightBulbs bulb = (LightBulbs) targetObj;
				if(bulb == null)
					return true;
				getMainActivity().getActivityController().renameBulb(bulb, new ActivityBase.OnPromptDismissedListener() {
	
					@Override
					public void onPromptDismissed(String selectedValue) {
						getWheelFragment().setTitle(selectedValue);					
					}//end method
						
				});	
		} else if(targetObj instanceof Tags) {
				final Tags tag = (Tags) targetObj;
				if(tag == null)
					return true;
				getMainActivity().getActivityController().renameTag(tag, new ActivityBase.OnPromptDismissedListener() {
		
					@Override
					public void onPromptDismissed(String selectedValue) {
						getWheelFragment().setTitle(selectedValue);					
					}//end method
					
				});				
			}
			result = true;
			
		}//end if
		
		else if(item.getItemId() == R.id.om_delete) {
			// The position is captured when the menu item is chosen, and the confirm callback
			// later removes that index from mAdapterData.
			final int pos = getCurrentItemId();
			if(getAdapter().getDataItem(pos) instanceof LightBulbs) {
				final LightBulbs lightBulb = (LightBulbs) getAdapter().getDataItem(pos);
				if(lightBulb == null)
					return true;
				getMainActivity().confirm(getString(R.string.delete), 
							getString(R.string.delete_msg),  
							new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Order: drop the entry from the shared list, delete the bulb,
								// rebuild the pager through refresh, tell the controller, then
								// select menu entry 1.
								mAdapterData.remove(pos);
					            boolean deleted = lightBulb.delete();
					            Logger.info(TAG, "<<<<<<======= Deleted bulb: %s", deleted);
								refresh();
								getMainActivity().getActivityController().removeBulb(lightBulb);
								getMainActivity().selectMenuItem(1, false);
							} // end method
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							} // end method
						});
			// Set only when the current item is a bulb, so a delete on a tag page returns false
			// here and reaches tagMenuClick.
			result = true;
			}//end if
		}//end if
		
		else if(item.getItemId() == R.id.om_wheel) {}//end if

		return result;
	}
	
	/**
	 * Handles group editing and tag deletion for the current page and returns false for any other
	 * item.
	 */
	private boolean tagMenuClick(MenuItem item){
		if (item.getItemId() == R.id.om_edit_group) {
			getWheelFragment().showMembers();
			return true;
		}//end if
		
		else if(item.getItemId() == R.id.om_delete) {
			final int pos = getCurrentItemId();
			if(getAdapter().getDataItem(pos) instanceof Tags) 
			{
				final Tags tag = (Tags) getAdapter().getDataItem(pos);
				// A tag with id 0 is never deleted; a toast is shown instead, matching the menu
				// items the base class hides for id 0.
				if(tag == null || tag.getId() == 0){
					if(tag != null && tag.getId() == 0)
						Toast.makeText(getActivity(), R.string.cannot_delete_all, Toast.LENGTH_LONG).show();
					return true;
				}	
				getMainActivity().confirm(getString(R.string.delete), 
							getString(R.string.delete_msg),  
							new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removal is delegated to the controller, which reports success
								// through the listener.
								getMainActivity().getActivityController().removeTagGroup(tag, 
										new MainActivityController.OnGroupRemovedListener(){

	@Override
	public void onGroupRemoved(boolean success) {
		// The entry disappears from the pager only when the removal succeeded.
		if(!success)
			return;
		// Removes the index captured when the menu item was chosen, then rebuilds the pages.
		mAdapterData.remove(pos);
		refresh();
		int newPos = mAdapterData.size() > pos -1 ? pos -1 : pos;
		// After 1500 ms menu entry 0 is selected; the null check covers the fragment having been
		// detached by then.
		getMainActivity().getHandler().postDelayed(new Runnable(){
			
			@Override
			public void run() {
				if(getMainActivity() != null)
					getMainActivity().selectMenuItem(0, false);					
			}//end method
			
		}, 1500);
	}//end method
										
				});
							} // end method
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							} // end method
						});
				return true;
			}//end if
		}//end if
		
		return false;
	}
	
	public WheelFragment getWheelFragment() {
		// Assumes every page the adapter returns is a WheelFragment.
		return ((WheelFragment)getAdapter().getItem(getCurrentItemId()));
	}
	
	public void refresh() {
		// Pushes the shared list into the adapter and notifies it, then sets the adapter on the
		// pager again so the pages are recreated from the new data.
		getAdapter().setData(mAdapterData);
		getAdapter().notifyDataSetChanged();
		getViewPager().setAdapter(getAdapter());
	}
	

	// Named classes: the framework fragment manager refuses anonymous fragments.
	public static class BulbsPager extends DeviceWheelPagerFragment {
		/**
		 * Called from the base initView; besides building the adapter it records the target type.
		 * The cast requires an ArrayList, which the bulbs factory supplies.
		 */
		@Override
		public WheelAdapterBase obtainAdapter(
				FragmentManager fragmentManager, List<? extends DataObjectBase> adapterData) {
			this.mTargetType = LightTargetListAdapter.TargetType.Bulb;
			List<LightBulbs> castList = (ArrayList<LightBulbs>)adapterData;	
			// The adapter's add-tag callback opens the same tag list as the om_tag_add menu item.
			return new LightBulbWheelAdapter(fragmentManager, getMainActivity(), castList).setOnAddTagListener(new LightBulbWheelAdapter.OnAddTagListener() {
				
				@Override
				public void onAddTag(LightBulbs bulb, WheelFragment wh) {
					Logger.debug(TAG, "Show tag list for bulb: %s", bulb);
					getMainActivity().showTagsListFragment(bulb, wh);
				}//end method
				
			});
		}
	}

	public static class TagsPager extends DeviceWheelPagerFragment {
		@Override
		public WheelAdapterBase obtainAdapter(
				FragmentManager fragmentManager, List<? extends DataObjectBase> adapterData) {
			// Same pattern as BulbsPager, using the tags list and no add-tag callback.
			this.mTargetType = LightTargetListAdapter.TargetType.Tags;
			List<Tags> castList = (ArrayList<Tags>)adapterData;	
			return new TagsWheelAdapter(fragmentManager, getMainActivity(), castList);
		}
	}
}
