/*
 * Shows a scan error message in a full-screen view that retries when tapped, and forwards the
 * action-bar Home and Next presses to an ErrorFragmentListener. The message and the retry listener
 * can be set before or after the view exists: each setter stores its value and applies it right
 * away when mView is present, and onCreateView applies the stored values. The event listener has
 * to be set before any menu press, since onOptionsItemSelected calls it without a null check.
 */
package com.dalvinix.homebrite.uil.fragments.scanning;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

public class ErrorFragment extends FragmentBase
{
    private ErrorFragmentListener mListener;
    private String mError;
    private View.OnClickListener mRetryClick;
    private View mView;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    mView = inflater.inflate(R.layout.fragment_scan_error, container, false);
        // The retry listener is attached here only when a message was set first; with no message,
        // the view gets no click handler until setOnRetryClick is called again.
        if(mError != null)
        {
            ((TextView)(mView.findViewById(R.id.error_text))).setText(mError);
            mView.setOnClickListener(mRetryClick);
        }

		setHasOptionsMenu(true);
		ActionBar ab = getActivity().getActionBar();
		// The up arrow is hidden, though a Home press still reaches the listener below.
		ab.setDisplayHomeAsUpEnabled(false);
		
		return mView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
	    boolean handled;
        switch(item.getItemId())
        {
            case android.R.id.home:
                mListener.onBackRequested();
                handled = true;
                break;

            default:
                // Next goes to the listener; any other item falls through to the base class.
                if(item.getItemId() == R.id.next)
                {
                	mListener.onNextRequested();
                	handled = true;
                }
                else handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
	
	/**
	 * Chainable; also updates the visible text when the view already exists.
	 */
	public ErrorFragment setMessage(String msg)
    {
        mError = msg;
        if(mView != null)
        {
            ((TextView)(mView.findViewById(R.id.error_text))).setText(mError);
        }
        return this;
    }

    public ErrorFragment setOnRetryClick(View.OnClickListener clickListener)
    {
        mRetryClick = clickListener;
        if(mView != null)
        {
            mView.setOnClickListener(mRetryClick);
        }
        return this;
    }

    /**
     * Returns FragmentBase, so a chain continuing from here sees only base-class methods.
     */
    public FragmentBase setEventListener(ErrorFragmentListener listener)
    {
            this.mListener = listener;
            return this;
    }
	
	public interface ErrorFragmentListener extends FragmentBaseListener
	{
		public void onBackRequested();
		public void onNextRequested();
	}
}
