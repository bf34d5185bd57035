package com.dalvinix.homebrite.uil.fragments.base;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.data.ListAdapterBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends {@link FragmentBase}<br>
 *
 */
public abstract class DeviceListFragmentBase extends FragmentBase {
    /** List view */
    protected ListView mListView;
    /** boolean enables creation of menus */
    protected boolean mAddMenu = true;
    /** Adapter */
    protected ListAdapterBase mAdapter;
    /** List to bind to the adapter */
    protected List<? extends DataObjectBase> mAdapterData;
    /** OnListItemClickedListener */
    protected OnListItemClickedListener mListItemClickedListener;
    /* List has no padding */
    protected boolean mNoPadding = false;

    /** @see android.app.Fragment#onCreate(Bundle) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate because FragmentBase enables the options menu only when a
        // menu resource is already listed, so menuEnabled(false) only has effect if called before
        // onCreate.
        if (mAddMenu)
            addOptionsMenu(R.menu.adapter_list_options);

        super.onCreate(savedInstanceState);
    }

    /**
     * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup,
     *      Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout root must be a ListView. If it is not, the cast below fails, mListView stays
        // null and no adapter is bound.
        this.mView = inflater.inflate(R.layout.fragment_list, container, false);
        try {
            mListView = (ListView) mView;
            if (mNoPadding) {
                mListView.setPadding(0, 0, 0, 0);
            }
            // Data given before the view existed was only stored, so it is bound here. This is
            // skipped when an adapter already exists.
            if (mAdapter == null && mAdapterData != null) {
                this.setAdapterData(mAdapterData);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

        return mView;
    }

    /**
     * Enables/Disables creating of menus
     * 
     * @param enabled
     */
    public void menuEnabled(boolean enabled) {
        mAddMenu = enabled;
    }

    /**
     * Get the List View
     * 
     * @return {@link ListView}
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * Sets the OnListItemClickedListener
     * 
     * @param listener
     */
    public void setOnListItemClickedListener(OnListItemClickedListener listener) {
        this.mListItemClickedListener = listener;
    }

    /**
     * Set the data model of this fragment's list adapter
     * 
     * @param data
     *            {@link List<? extends DataObjectBase>} data
     * @return {@link FragmentBase} this fragment
     */
    public FragmentBase setAdapterData(List<? extends DataObjectBase> data) {
        // The data is always stored. The adapter is built only once the view exists; otherwise
        // onCreateView binds the stored data later.
        this.mAdapterData = data;
        if (mView != null) {
            this.initAdapter();
            // This throws when obtainAdapter returns null. It also throws when no ListView was
            // found and no earlier adapter exists, because initAdapter then leaves mAdapter
            // unchanged.
            if (mAdapter == null)
                throw new RuntimeException("An adapter is required by " + TAG);

            mAdapter.setData(mAdapterData);
        }

        return this;
    }

    /**
     * Get the adapter data
     * 
     * @return {@link List<? extends DataObjectBase>} copy of the current
     *         data
     */
    public ArrayList<? extends DataObjectBase> getAdapterData() {
        // Callers get a copy, so changing it does not touch the bound list. This throws
        // NullPointerException if no data was ever set.
        return new ArrayList<DataObjectBase>(mAdapterData);
    }

    /**
     * No padding?
     * 
     * @param noPadding
     */
    public void noPadding(boolean noPadding) {
        mNoPadding = noPadding;
    }

    /**
     * Obtain the view's list adapter
     * 
     * @param fragmentManager
     *            {@link FragmentManager}
     * @param adapterData
     *            {@link List<? extends DataObjectBase>} data to bind to the
     *            adapter
     * @return {@link ListAdapterBase} list adapter
     */
    public abstract ListAdapterBase obtainAdapter(FragmentManager fragmentManager,
            List<? extends DataObjectBase> adapterData);

    /**
     * Initializes the fragment adapter
     */
    private void initAdapter() {
        // Does nothing before onCreateView has set mListView. Each call asks obtainAdapter for a
        // new adapter and replaces the previous one.
        if (mListView != null) {
            // obtain the adapter for this fragment
            mAdapter = obtainAdapter(getChildFragmentManager(), mAdapterData);
            if (mAdapter != null)
                mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Listener for click events in the list view
     * 
     * 
     */
    public interface OnListItemClickedListener {
        boolean onListItemClicked(DeviceListFragmentBase fragmentBase, AdapterView<?> parent,
                                  View view, int position, long id);
    }

    /**
     * Listener for long click events in the list view
     * 
     * 
     */
    public interface OnListItemLongClickedListener {

    }

}
