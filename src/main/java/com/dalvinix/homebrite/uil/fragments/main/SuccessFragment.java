/*
 * Shows discovered bulbs in a grid and passes user actions to a SuccessFragmentListener. Tapping a
 * bulb reports the list and the tapped position, Next passes the whole list on, and Home reports a
 * back click. The caller sets up the fragment with the chainable setEventListener and
 * setDiscoveredBulbs before it is shown. The grid adapter gets the list reference that is held
 * when the view is created.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.ArrayList;

public class SuccessFragment extends FragmentBase {

    private View mView;
    /**
     * Set by setEventListener; the grid and menu handlers call it without a null check, so it must
     * be set before the user can interact.
     */
    private SuccessFragmentListener mListener;
    /**
     * Starts empty so the grid shows no cells when no bulbs are supplied.
     */
    private ArrayList<LightBulbs> mLightBulbs = new ArrayList<LightBulbs>();

    public interface SuccessFragmentListener extends FragmentBaseListener {
        void onSuccessNext(ArrayList<LightBulbs> discoveredBulbs);
        void onBulbSelected(ArrayList<LightBulbs> discoveredBulbs, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_success, container, false);

        GridView gridBulbs = (GridView) mView.findViewById(R.id.gridBulbsDiscovered);
		gridBulbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                mListener.onBulbSelected(mLightBulbs, position);
		    }
		});

        // The adapter keeps this list reference, so if a later setDiscoveredBulbs call swaps the
        // field, the grid does not see it until the view is rebuilt.
        gridBulbs.setAdapter(new BulbGridAdapter(mContext, mLightBulbs));

        // Next (handled in onOptionsItemSelected) goes on to the tags page.
        addOptionsMenu(R.menu.menuitem_next);
        this.setHasOptionsMenu(true);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

        return mView;
    }   

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mListener.onMenuBackClicked();
        }
        else if (item.getItemId() == R.id.next) {
            mListener.onSuccessNext(mLightBulbs);
        }
        // The superclass is called after either branch and supplies the return value.
        return super.onOptionsItemSelected(item);
    }    

    /* non Android methods */
    public SuccessFragment setEventListener(SuccessFragmentListener listener) {
		this.mListener = listener;
		return this;
    }

    /**
     * A null argument keeps the current list; returning this allows chaining with
     * setEventListener.
     */
    public SuccessFragment setDiscoveredBulbs(ArrayList<LightBulbs> discoveredBulbs) {
        if (discoveredBulbs != null) {
            this.mLightBulbs = discoveredBulbs;
        }
        return this;
    }

    class BulbGridAdapter extends BaseAdapter { 

        final Context context;
        final ArrayList<LightBulbs> bulbs;
        /**
         * Reassigned on every getView call, so they refer only to the cell bound most recently.
         */
        TextView titleView;
        ImageView iconView;

        public BulbGridAdapter(Context context, ArrayList<LightBulbs> bulbs) {
            this.context = context;
            this.bulbs = bulbs;
        }

        @Override
        public int getCount() {
            return bulbs != null ? bulbs.size() : 0; 
        }

        @Override 
        public Object getItem(int position) {
            return bulbs.get(position); 
        }

        @Override 
        public long getItemId(int position) { 
            // Grid ids come from the bulb's own id rather than its position.
            return bulbs.get(position).getId(); 
        }        

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A recycled cell is reused as is; the text, tag and icon are rebound below so that
            // old content is replaced.
            if (view == null) {                
                view = View.inflate(context, R.layout.griditem_success, null);
            }

            titleView = (TextView) view.findViewById(R.id.grid_text); 
            titleView.setText( bulbs.get(position).getName() );
            // The title view carries its bulb object as its tag.
            titleView.setTag( bulbs.get(position) );

            iconView = (ImageView) view.findViewById(R.id.grid_icon);

			LightBulbs bulb = (LightBulbs) getItem(position);

			if (bulb != null) {
				// fall back to the default bulb icon when no hardware icon is known
				int imageId = bulb.getBulbHardwareIconResourceId(titleView.getContext());
				iconView.setImageResource(imageId > 0 ? imageId : R.drawable.hb_ic_bulb);
			}
   
            return view;
        }
    }    
}
