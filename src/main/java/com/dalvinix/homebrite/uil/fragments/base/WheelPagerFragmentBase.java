/*
 * Runs a ViewPager of wheel pages bound to a list of data objects provided by a subclass. The data
 * may arrive before or after the view exists. setAdapterData stores it, and once mView exists
 * initView builds the adapter through obtainAdapter the first time and afterwards only replaces
 * its data. A navigation target is stored and applied 250 ms after onStart by moving to its first
 * index. A page-change listener records the current index, toggles tag menu items and hides a
 * page's members when a drag begins.
 */
package com.dalvinix.homebrite.uil.fragments.base;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.data.WheelAdapterBase;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;

import java.util.List;

/**
 * Base class for a page of wheels
 *
 */
public abstract class WheelPagerFragmentBase extends FragmentBase implements FragmentBase.Navigable {
    /** View pager */
    protected ViewPager mViewPager;
    /** Current page index */
    protected int mCurrentView = 0;
    /** Pager adapter */
    protected WheelAdapterBase mAdapter;
    /** List to bind to the adapter */
    protected List<? extends DataObjectBase> mAdapterData;
    /** The navigation target */
    protected int[] mNavigation;

    /**
     * @see android.app.Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       
        // Added before super.onCreate so FragmentBase.onCreate finds menu resources and enables
        // the options menu; the wheel menu inflates before the base menu.
        this.addOptionsMenu(R.menu.adapter_wheel_options);
        this.addOptionsMenu(R.menu.adapter_base_options);
        super.onCreate(savedInstanceState);
    }

    /**
     * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup,
     *      Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root itself must be the ViewPager, because initView casts mView directly.
        this.mView = inflater.inflate(R.layout.fragment_pager, container, false);
        initView();
        return this.mView;
    }
    
    /**
     * Set the navigation target
     * @param n {@link int[]} targets
     */
    @Override
    public void setNavigationTarget(int[] n) {
    	// A null or empty array is ignored and any earlier target is kept.
    	if(n!= null && n.length > 0)
    		mNavigation = n;
    }
    
    /**
     * Navigate to the watched target
     */
    public void navigate() {
    	if(mNavigation != null && mNavigation.length > 0) {
    		// Only the first element is used, as a page index.
    		int index = mNavigation[0];
    		setCurrentItem(index);
    	}
    }
    
	/** @see android.app.Fragment#onStart() */
	@Override
	public void onStart() {
		super.onStart();
		if(mNavigation != null && mNavigation.length > 0) {
			// The Handler is bound to the thread running onStart, so navigate runs on that thread
			// 250 ms later.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					navigate();
				}
				
			}, 250);
		} //end if
	}

    /**
     * For a Tags page, id 0 hides the edit, delete and rename items and any other id shows them;
     * pages with other targets leave the items unchanged.
     */
    public void toggleMenuItemsForAllGroup(WheelFragment currentItem) {
        if (mContextMenu != null) {
            if(currentItem != null && currentItem.getTarget() != null && 
                    currentItem.getTarget() instanceof Tags){
                
                boolean visibility = currentItem.getTarget().getId() != 0;
                
                MenuItem item = mContextMenu.findItem(R.id.om_edit_group);
                if (item != null) 
                    item.setVisible(visibility);
                item = mContextMenu.findItem(R.id.om_delete);
                if (item != null) 
                    item.setVisible(visibility);  
                item = mContextMenu.findItem(R.id.om_rename);
                if (item != null) 
                    item.setVisible(visibility);              
            }
        }
    }
    
    /**
     * Without a view, the data is only stored until onCreateView calls initView; with a view, the
     * adapter is rebuilt or updated immediately.
     */
    public FragmentBase setAdapterData(List<? extends DataObjectBase> data) {
        mAdapterData = data;
        if(mView != null){
            initView();
            mAdapter.setData(mAdapterData);
        }//end if
        return this;
    }
    
    public WheelAdapterBase getAdapter() {
        return mAdapter;
    }
    
    /**
     * Looks up the pager again through findViewById, so mView must already exist.
     */
    public int getCurrentItemId() {
        ViewPager pager = (ViewPager)mView.findViewById(R.id.pager);
        return pager.getCurrentItem();
    }
    
    public void setCurrentItem(int index) {
    	try {
            getViewPager().setCurrentItem(index);
            // Cleared only after setCurrentItem returns without throwing, so a failed attempt
            // leaves the target for the next onStart.
            mNavigation = null;
    	} catch(IllegalStateException e) {
    		e.printStackTrace();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public ViewPager getViewPager() {
        return (ViewPager)mView.findViewById(R.id.pager);
    }
    

    /**
     * Get the list adapter for this pager.
     * @param fragmentManager
     * @param adapterData
     * @return {@link WheelAdapterBase} adapter
     */
    public abstract WheelAdapterBase obtainAdapter(FragmentManager fragmentManager, List<? extends DataObjectBase> adapterData);
                                                   
    /**
     * Initialize the pager view
     */
    private void initView() {
        // The adapter is obtained once and reused afterwards, with only its data replaced on later
        // calls.
        if(this.mView != null){
            this.mViewPager = (ViewPager) this.mView;
            // obtain the adapter for this pager
            if(this.mAdapter == null)
                this.mAdapter = this.obtainAdapter(this.getChildFragmentManager(), this.mAdapterData);
            else 
                this.mAdapter.setData(this.mAdapterData);
            
            if(this.mAdapter != null)
                this.mViewPager.setAdapter(this.mAdapter);
            
            // Restores the last recorded page index, which starts at 0.
            this.mViewPager.setCurrentItem(mCurrentView);
            
            // setup the page scroll
            this.mViewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener(){
                            
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                            int positionOffsetPixels) {
                        // Scroll callbacks keep mCurrentView in step with the reported position,
                        // and the menu items follow the page at that position.
                        mCurrentView = position;
                        try {
                        	WheelFragment currentItem = (WheelFragment)mAdapter.getItem(mCurrentView);
                            toggleMenuItemsForAllGroup(currentItem); 
                        } catch (ClassCastException ex){
                            ex.printStackTrace();
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onPageSelected(int position) {}
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // When a drag starts, the members of the page being left are hidden.
                        if(state == ViewPager.SCROLL_STATE_DRAGGING) {
                            WheelFragment wheelFragment = (WheelFragment)mAdapter.getItem(mCurrentView);
                            wheelFragment.hideMembers();
                        }//end if
                    }
                            
                 });
            } // end if
        }
    
}
