package com.dalvinix.homebrite.uil.fragments.base;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.dalvinix.homebrite.R;

import java.util.ArrayList;

/**
 * Base class for all {@link android.app.Fragment}s in this library.
 */
public abstract class FragmentBase extends Fragment {
	/** Texual representation of this fragment. */
	public String TAG = FragmentBase.class.getSimpleName();
	/** OptionMenu resource id */
	protected ArrayList<Integer> mMenuRes = new ArrayList<Integer>();
	/** MenuListener */
	protected ArrayList<MenuItem.OnMenuItemClickListener> mMenuListener = new ArrayList<MenuItem.OnMenuItemClickListener>();
	/** Show the logo background */
	protected boolean mShowLogo = false;
	/** View */
	protected View mView;
	/** Context */
	protected Context mContext;
	/** Context menu */
	protected Menu mContextMenu = null;
	/** Is the fragment dirty? */
	protected boolean mIsFragmentDirty = false;
	/** Base listener */
	protected FragmentBaseListener mListener;
	
	/** @see android.app.Fragment#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// mContext stays null until here, so getDrawable and getPartialWakeLock need onCreate
		// first. The options menu is enabled only if resources were added before this call.
		setHasOptionsMenu(mMenuRes.size() > 0);
	}

	/** @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup,
	 *      Bundle) */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A non-null container is required when mShowLogo is set. The container itself is
		// returned, so subclasses override this to supply their own view.
		if (mShowLogo)
			container.setBackgroundResource(R.drawable.hb_main_bg);
		return container;
	}

	/** @see android.app.Fragment#onCreateOptionsMenu() */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (inflater != null) {
			// Every added resource is inflated into the same menu, in the order added.
			for (int r : mMenuRes)
				inflater.inflate(r, menu);
		}
		// The menu is kept so items can be shown or hidden later, as toggleMenuItemsForAllGroup
		// does.
		mContextMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	/** @see android.app.Fragment#onCreateContextMenu(ContextMenu, View,
	 *      ContextMenuInfo) */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The first listener that returns true stops the loop. The framework handles the item only
		// when no listener does.
		for (MenuItem.OnMenuItemClickListener l : mMenuListener) {
			if (l.onMenuItemClick(item)) {
				result = true;
				break;
			}
		}
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Obtains the specified resource from the application context
	 * 
	 * @param id
	 *            {@link Integer} resource id
	 * @return {@link Drawable}
	 */
	@SuppressWarnings("deprecation")
	protected Drawable getDrawable(int id) {
		// Uses the context captured in onCreate.
		return mContext.getResources().getDrawable(id);
	}

	/**
	 * Sets the dirty flag
	 * 
	 * @param dirty
	 *            {@link Boolean}
	 */
	protected void setDirty(boolean dirty) {
		mIsFragmentDirty = dirty;
	}

	/**
     * Set focus on a text control
     * 
     * @param txt {@link EditText}
     */
    protected void setFocus(final EditText txt) {
        if(txt != null && txt.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
            // The explicit show request follows 200 ms later and only when focus was actually
            // taken. The window input mode is set at once.
            txt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        showSoftKeybaord(txt);
                }
            }, 200);
        }
    }
	
	/**
	 * Save data before backstack push
	 */
	public boolean onSaveBeforeBackstack() {
		// By default this clears the dirty flag and reports nothing saved. Subclasses override it
		// to save.
		setDirty(false);
		return false;
	}

	/**
	 * Set the title
	 * 
	 * @param title
	 *            {@link String}
	 */
	public void setActionBarTitle(String title) {
		getActivity().getActionBar().setTitle(title);
	}

	/**
	 * Is the fragment dirty?
	 * 
	 * @return {@link Boolean}
	 */
	public boolean isDirty() {
		return mIsFragmentDirty;
	}

	/**
	 * Sets the dirty flag
	 * 
	 * @param dirty
	 *            {@link Boolean}
	 */
	public void setIsDirty(boolean dirty) {
		mIsFragmentDirty = dirty;
	}
	
	/**
	 * Show or hide the logo
	 * @param showLogo {@link Boolean}
	 */
	public void setShowLogo(boolean showLogo) {
		mShowLogo = showLogo;
	}

	/**
	 * Hides the key board
	 * 
	 * @param txt
	 *            {@link EditText}
	 */
	public void hideSoftKeyboard(EditText txt) {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (txt != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
		}
	}

	/**
	 * ShowsSoft Keyboard
	 * 
	 * @param txt
	 *            {@link EditText} Control
	 */
	public void showSoftKeybaord(EditText txt) {
		if (txt != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(txt, 0);
		}
	}

	/**
	 * Does this fragment equal another?
	 * 
	 * @param fb
	 *            {@link FragmentBase} fragment
	 * @return {@link Boolean}
	 */
	public boolean equalsFragment(FragmentBase fb) {
		// This compares references, not string contents, so fragments match only when they share
		// the same TAG instance.
		return this.TAG == fb.TAG;
	}

	/**
	 * Sets the adapter for this fragment
	 * 
	 * @param adapter
	 *            {@link BaseAdapter}
	 * 
	 * @return {@link FragmentBase} fragment
	 */
	public FragmentBase setAdapter(BaseAdapter adapter) {
		// The adapter is ignored; this only returns the fragment for chaining.
		return this;
	}

	/**
	 * Adds an option menu resource id to this fragment's option
	 * 
	 * @param menuResId
	 *            {@link Integer} menu resource id
	 * @return {@link FragmentBase} fragment base
	 */
	public FragmentBase addOptionsMenu(int menuResId) {
		// Duplicates are not checked, so adding a resource twice inflates it twice. Resources
		// added after onCreate do not turn the options menu on.
		mMenuRes.add(menuResId);
		return this;
	}

	/**
	 * Adds a menu listener to the fragment
	 * 
	 * @param listener
	 *            {@link MenuItem.OnMenuItemClickListener}
	 * @return {@link FragmentBase} fragment base
	 */
	public FragmentBase addMenuListener(MenuItem.OnMenuItemClickListener listener) {
		if (!mMenuListener.contains(listener))
			mMenuListener.add(listener);
		return this;
	}
	
	/**
	 * Obtains a partial wake lock
	 * @return {@link PowerManager.WakeLock}
	 */
	public PowerManager.WakeLock getPartialWakeLock() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// The lock is acquired here and named with TAG. The caller owns it and must release it.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wl.acquire();
		return wl;
	}
	
	
	public interface FragmentBaseListener {
		/**
		 * Signals that the menu back action was clicked
		 */
		void onMenuBackClicked();
	}
	
	/**
	 * Defines how the object should handle navigation through the MainActivity.
	 * 
	 *
	 */
	public interface Navigable {
		
	    /**
	     * Set the navigation target    	
	     */
	    void setNavigationTarget(int[] target);
	}
}
