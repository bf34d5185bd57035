/*
 * Shows the scanning-in-progress screen with a title text and a Done action-bar item whose
 * visibility and action callers control. The title and Done visibility are kept in fields, so
 * callers may set them before the view or menu exist and onCreateView and onCreateOptionsMenu
 * apply them later. Done runs a supplied listener or otherwise ends the ScanActivity with no
 * devices associated, while Home goes to the inherited mListener. On detach the framework's
 * private child fragment manager field is set to null by reflection.
 */
package com.dalvinix.homebrite.uil.fragments.scanning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.uil.activities.ScanActivity;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.lang.reflect.Field;

public class ScanningFragment extends FragmentBase
{
    public static final String TAG = ScanningFragment.class.getSimpleName();
    private MenuItem mDoneButton;
    private View mView;
    private String mTitle;
    private boolean mDoneVisible = false;
    private MenuItem.OnMenuItemClickListener mDoneListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps a title given through setTitle before onCreate; only a missing title falls back to
        // scanning_devices.
        mTitle = mTitle == null ? getString(R.string.scanning_devices) : mTitle;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Reset the framework's private child fragment manager via reflection
        try
        {
            // If Fragment has no such field or access is refused, the error is rethrown as a
            // RuntimeException, so detaching fails loudly instead of continuing.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch(NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_scan_scan, container, false);
        setTitle(mTitle);

        setHasOptionsMenu(true);
        addOptionsMenu(R.menu.menuitem_done);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

        return super.onCreateView(inflater, (ViewGroup)mView, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is cached so showDone and hideDone can change it later, and the stored
        // visibility is applied now.
        mDoneButton = menu.findItem(R.id.done);
        mDoneButton.setVisible(mDoneVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case android.R.id.home:
                mListener.onMenuBackClicked();
                handled = true;
                break;

            default:
                if(item.getItemId() == R.id.done)
                {
                    // A supplied listener takes precedence; its return value is ignored and the
                    // press always counts as handled.
                    if(mDoneListener != null)
                    {
                        mDoneListener.onMenuItemClick(item);
                    }
                    else
                    {
                        ((ScanActivity)getActivity()).finishActivityWithNoDevicesAssociated();
                    }
                    handled = true;
                }
                else handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public ScanningFragment setTitle(String title)
    {
        // A null title keeps the current one, so setTitle(null) only refreshes the text view.
        mTitle = title == null ? mTitle : title;
        if(mView != null)
        {
            ((TextView)(mView.findViewById(R.id.scanText))).setText(mTitle);
        }
        return this;
    }

    /**
     * Passing null restores the default Done behavior of finishing without associated devices.
     */
    public void setDoneListener(MenuItem.OnMenuItemClickListener doneListener)
    {
        this.mDoneListener = doneListener;
    }

    /**
     * Before the menu exists, only mDoneVisible changes, and the menu shows Done when it is built.
     */
    public void showDone()
    {
        mDoneVisible = true;
        if(mDoneButton != null)
        {
            mDoneButton.setVisible(true);
        }
    }

    /**
     * Mirrors showDone: the flag is stored even when no menu exists yet.
     */
    public void hideDone()
    {
        mDoneVisible = false;
        if(mDoneButton != null)
        {
            mDoneButton.setVisible(false);
        }
    }
}
