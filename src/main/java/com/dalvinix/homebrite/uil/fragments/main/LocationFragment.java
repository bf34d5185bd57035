/*
 * Edits locations. It first lists all locations, and any click from the location adapter's next
 * listener replaces the list's adapter with one that lists all bulbs together with the loaded
 * locations. Both lists are filled through selectDataObjects callbacks: the adapter is attached to
 * the ListView right away and receives its data when the callback fires. The options menu adds a
 * new location.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Locations;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.ListAdapterBase;
import com.dalvinix.homebrite.uil.data.LocationLightBulbListAdapter;
import com.dalvinix.homebrite.uil.data.LocationListAdapter;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.ArrayList;

/**
 * Location editor fragment.
 */
public class LocationFragment extends FragmentBase implements View.OnClickListener {

    /**
     * Holds whichever adapter is current; loadBulbList replaces the location adapter with a bulb
     * adapter.
     */
    private ListAdapterBase mAdapter;

    private ListView mListView;
    /**
     * Set only by the location callback and passed to the bulb adapter, so the bulb list gets null
     * if it is opened before locations have loaded.
     */
    private ArrayList<Locations> mLocationData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_locations, container, false);

        mListView = (ListView) mView.findViewById(R.id.listView);
        // Enables onCreateOptionsMenu, which adds the new-location item.
        setHasOptionsMenu(true);

        // Must follow the ListView lookup, because loading sets the adapter on mListView.
        loadLocationList();

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.adapter_location_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new-location item opens the new-location screen, and every item is still passed to
        // the superclass.
        if (item.getItemId() == R.id.om_new_location) {
            ((HbMainActivity)getActivity()).getActivityController().showNewLocationFragment();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        // Any click from the next listener switches to the bulb list; the clicked view is not
        // examined.
        loadBulbList();
    }

    /**
     * Loads the location list
     */
    private void loadLocationList() {
        mAdapter = new LocationListAdapter(R.layout.listitem_location);
        // The callback stores the results for the bulb list as well as filling the adapter.
        DataObjectBase.selectDataObjects(new Locations(), new DataObjectBase.OnDataObjectResultListener<ArrayList<Locations>>() {
            @Override
            public void onDataObjectResult(ArrayList<Locations> results) {
                mLocationData = results;
                mAdapter.setData(results);
            }
        });
        // The adapter is attached straight away, whether or not the callback has fired yet.
        mListView.setAdapter(mAdapter);
        ((LocationListAdapter)mAdapter).setOnNextClickListener(this);
    }

    /**
     * Loads the bulb list associated with location
     */
    private void loadBulbList() {
        // create the bulb list adapter
        mAdapter = new LocationLightBulbListAdapter(R.layout.listitem_location_bulb, getActivity(), mLocationData);

        // select all the bulbs from the database
        DataObjectBase.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
            @Override
            public void onDataObjectResult(ArrayList<LightBulbs> results) {
                // Every bulb from the database is given to the new adapter, which also holds the
                // location list.
                mAdapter.setData(results);
            }
        });

        mListView.setAdapter(mAdapter);
    }
}
