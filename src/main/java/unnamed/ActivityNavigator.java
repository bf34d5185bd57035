/*
 * Drives screen changes for one activity by swapping fragments in the main container and managing
 * the back stack. The replace and show methods record the incoming fragment in currentFragment,
 * which getTopFragment later uses to decide which fragment manager to inspect. The show methods
 * can first empty the back stack through clearBackStack. Back presses go to handleBackPressed,
 * which pops the support-library stack when the activity has one with entries. Otherwise it pops
 * the framework stack, asking the user first when the top FragmentBase reports unsaved changes.
 * All transactions go through the stored activity's framework FragmentManager, so the activity
 * must be set before any call.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

/**
 * Contains the base functionality for fragment navigation.
 */
public abstract class ActivityNavigator {
	public static final String TAG = ActivityNavigator.class.getSimpleName();
	
	/**
	 * Last fragment passed to a replace or show call; getTopFragment asks it for its fragment
	 * manager and falls back to it when the back stack is empty.
	 */
	protected Fragment currentFragment;
	
    public Activity activity;
    
    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Returns the stored activity as an HbMainActivity, or null when no activity is set or it is
     * of another type (the cast failure is only printed).
     */
    public HbMainActivity getHbMainActivity() {
    	HbMainActivity mainActivity = null;
    	
    	try {
    		mainActivity = (HbMainActivity)activity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		
		return mainActivity;
	}

    public Resources getResources() {
        // A null activity here means a subclass constructor skipped this class's constructor, so
        // this fails early with a message that names the cause.
        if ( activity == null) {
            throw new IllegalStateException("An activity must be set, make sure to call super() in derived class constructors.");
        }
        
        return activity.getResources();
    }
    
    public String getString(int id) {
        return getResources().getString(id);
    }

    /**
     * Leaves the sub-screen whose work is done (its fragment clears its dirty flag first, so no
     * confirmation is asked).
     */
    public void notifyError() {
        // Runs the normal back handling, so if the top fragment were still dirty the same
        // save/discard dialog as for a back press would appear.
        handleBackPressed();
    }
    
    /**
     * Transitions to new fragment.
     * 
     * @param backstackTag name of the back-stack entry
     * @param newFragment fragment to show
     * @param addToBackStack if true, it is added to back-stack, otherwise not
     */
    public void replaceFragment(String backstackTag, Fragment newFragment, boolean addToBackStack) {
        // Recorded before the commit because commit only schedules the transaction, so
        // getTopFragment can see the new fragment before it is attached.
        this.currentFragment = newFragment;
        
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

        // Enter and exit use the app's slide animators, while the pop enter and pop exit use the
        // platform fades, so going back fades rather than slides.
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, android.R.animator.fade_in, android.R.animator.fade_out);
        if (addToBackStack) {
            transaction.addToBackStack(backstackTag);
        }
        // The replace removes whatever fragment the main container holds; commit() runs later and
        // throws if the activity has already saved its state.
        transaction.replace(R.id.main_container, newFragment).commit();
    }
    
    public void replaceFragmentWithBackstack(String backstackTag, Fragment newFragment) {
        replaceFragment(backstackTag, newFragment, true);
    }
    
    /**
     * The fragment's TAG field becomes the back-stack entry name; getTopFragment only reports the
     * container's fragment when the top entry has a non-null name.
     */
    public void replaceWithFragmentBase(FragmentBase fragmentBase) {
        replaceFragmentWithBackstack(fragmentBase.TAG, fragmentBase);
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every framework back-stack entry at once and
     * not later; any failure, including the IllegalStateException raised after state is saved, is
     * swallowed.
     */
    public synchronized void clearBackStack() {
        try {
        	// pop everything immediately instead of scheduling it
            activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (IllegalStateException e) {
            // Can't perform op. b/c onSaveInstanceState called
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Handles a back key press.
     * @return true if the back press was handled by the activity.
     */
	public boolean handleBackPressed() {
    	// The support-library stack is checked first and consumes the press only when it has
    	// entries; an activity that is not a FragmentActivity fails the cast and falls through to
    	// the framework stack.
    	try {
    		FragmentActivity fragmentActivity = (FragmentActivity)activity;
    		
    		if (fragmentActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            	fragmentActivity.getSupportFragmentManager().popBackStack();
            	
            	Logger.verbose(TAG, "Popping fragment from suporrt manager! %s");
            	
            	return true;
    		}
		}
		catch (ClassCastException e) {
			// The activity is not a support FragmentActivity.
			e.printStackTrace();			
		}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
        // With framework entries present the method returns true even while the dialog is showing,
        // because the pop then happens later from a button handler; with none it returns false so
        // the caller can apply the default back action.
        if (activity.getFragmentManager().getBackStackEntryCount() > 0) {
        	final FragmentBase fb = getTopFragment();
    		        	
        	// Only a FragmentBase flagged dirty asks for confirmation; a null top fragment or a
        	// clean one pops straight away.
        	if (fb != null && fb.isDirty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    			builder.setMessage(activity.getString(R.string.confirm_back_navigation))
    			       .setTitle(activity.getString(R.string.confirm_back_navigation_title))
    			       .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int id) {
			    				// Let the fragment save; pop only if it did not handle it.
			    					dialog.cancel();
			    					if (!fb.onSaveBeforeBackstack()) {
			    					    activity.getFragmentManager().popBackStack();
			    					}
			    				}
			    			})
		    			.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int id) {
		    					// Discard the changes and go back
		    					fb.setIsDirty(false);
		    					dialog.cancel();
		    					activity.getFragmentManager().popBackStack();
		    				}
		    			});

                AlertDialog alert = builder.create();
                alert.show();
        	}
        	else {
        		activity.getFragmentManager().popBackStack();
        	}
        }
        else {
        	return false;
        }
        
        return true;
    }

    /**
     * Uses currentFragment's manager when a fragment is recorded, else the activity's. With a
     * non-null manager and a non-empty stack, the top entry must carry a name, and the result is
     * the FragmentBase in the main container, or null if another fragment type is there.
     * Otherwise, including when a detached currentFragment gives a null manager, it returns
     * currentFragment itself if that is a FragmentBase.
     */
    public FragmentBase getTopFragment() {
    	FragmentManager fragmentManager = null;
    	
    	FragmentBase topFragment = null;
    	
    	if (currentFragment != null) {
    		fragmentManager = currentFragment.getFragmentManager();
    	}
    	else {
    		fragmentManager = activity.getFragmentManager();
    	}
    	
    	if (fragmentManager != null && fragmentManager.getBackStackEntryCount() != 0) {
    		FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1);
    		
    		String tag = entry.getName();
    		
    		if (tag != null) {
	    		try {
					// The container is read through the activity's manager even when the stack
					// count came from currentFragment's manager.
					topFragment = (FragmentBase)activity.getFragmentManager().findFragmentById(R.id.main_container);
				} 
	    		catch (ClassCastException e) {
					// The fragment in the main container is not a FragmentBase.
					e.printStackTrace();
				}    			
    		}
    	}
    	else if (currentFragment != null && currentFragment instanceof FragmentBase) {
    		topFragment = (FragmentBase)currentFragment;
    	}
    	
    	return topFragment;
    }
    
    public void showFragment(Fragment fragmentBase) {
    	showFragmentClearing(fragmentBase, true);
    }
    
    public void showTaggedFragment(Fragment fragment, String tag) {
    	showTaggedFragmentClearing(fragment, tag, true);
    }
    
    /**
     * Clears the back stack first when asked, then replaces the container's fragment under the
     * given tag without adding a back-stack entry, and shows the action bar.
     */
    public void showTaggedFragmentClearing(Fragment fragment, String tag, boolean clearBackstack) {
        if (clearBackstack) {
            clearBackStack();
        }

        currentFragment = fragment;

        activity.getFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .commit();

        activity.getActionBar().show();
    }
    
    /**
     * Same as the tagged variant but with no tag and no action-bar change.
     */
    public void showFragmentClearing(Fragment fragment, boolean clearBackstack) {
        if (clearBackstack) {
            clearBackStack();
        }

        currentFragment = fragment;

        activity.getFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }
    
    /**
     * Removes the container's current FragmentBase and returns true when equalsFragment says it
     * differs from newFragment. An empty container also gives true, and an equal fragment gives
     * false with nothing removed. newFragment itself is not added here, and a container holding a
     * non-FragmentBase fragment makes the cast throw ClassCastException.
     */
    public boolean replaceIfDifferent(FragmentBase newFragment) {
    	final FragmentBase mainContainerFragment =
                 (FragmentBase) activity.getFragmentManager().findFragmentById(R.id.main_container);
                
    	// true unless the container already shows an equal fragment
    	boolean replaced = true;
    	
    	if (mainContainerFragment != null) {
    		if (!mainContainerFragment.equalsFragment(newFragment)) {
    			activity.getFragmentManager().beginTransaction().remove(mainContainerFragment).commit();
    		} else {
    			replaced = false;
    		}
    	}
    	
    	return replaced;
    }
}
