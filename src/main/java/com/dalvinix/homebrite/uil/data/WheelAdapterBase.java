/*
 * Supplies pages to a pager from a list of data objects, with subclasses building each page's
 * fragment in createFragment. Fragments are cached by position as weak references. getItem reuses
 * a cached fragment that is still alive and creates one otherwise, while instantiateItem records
 * the fragment the pager actually attaches. setData clears the cache, and getItemId gives each
 * page its item's id so a changed item gets a new fragment.
 */
package com.dalvinix.homebrite.uil.data;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public abstract class WheelAdapterBase<T extends DataObjectBase> extends FragmentPagerAdapter {

    /**
     * The constructors and setData pass the list through preventNull, so it is an empty list
     * rather than null when no data is given.
     */
    protected List<T> mDataset;
    protected HbMainActivity mActivity;
    /**
     * Weak references let the cache lose fragments, so each lookup must handle a cleared entry.
     */
    protected SparseArray<WeakReference<Fragment>> mFragments = new SparseArray<>();
    protected WheelType mWheelType = WheelType.Bulb;

    public static enum WheelType {
        Bulb(0), Tags(1), Scenes(2);

        private int code = 0;
        WheelType(int code) {
            this.code = code;
        }

        public int getCode() { return code; }
        /**
         * Holds a copy of the values() array built once for the enum.
         */
        public static final WheelType[] values = WheelType.values();
    }

    /**
     * Creates a pager adapter with no data
     *
     * @param fm the fragment manager
     * @see #setData(List)
     */
    public WheelAdapterBase(FragmentManager fm, HbMainActivity activity) {
        this(fm, activity, null);
    }

    /**
     * @param fm   the fragment manager
     * @param data if null then an empty list is used
     */
    public WheelAdapterBase(FragmentManager fm, HbMainActivity activity, List<T> data) {
        super(fm);
        mActivity = activity;
        mDataset = preventNull(data);
    }

    @Override
    public int getCount() {
        return mDataset == null ? 1 : mDataset.size();
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // This compares the count of cached entries, not their keys, with the position. Example:
        // entries at keys 0 and 2 give size 2, so a request for position 2 takes this branch and
        // builds a new fragment.
        if (mFragments.size() <= position)
        {
            fragment = createFragment(position, getDataItem(position));
            mFragments.put(position, new WeakReference<Fragment>(fragment));
        }
        else if (mFragments.get(position) == null)
        {
            fragment = createFragment(position, getDataItem(position));
            mFragments.put(position, new WeakReference<Fragment>(fragment));
        }
        else
        {
            // The referent may already have been collected, which the null check below handles.
            fragment = mFragments.get(position).get();
        }

        if (fragment == null)
        {
            fragment = createFragment(position, getDataItem(position));
            mFragments.put(position, new WeakReference<>(fragment));
        }

        return fragment;
    }

    /**
     * The page's fragment is kept under its item's id, so a page whose item changed gets a new
     * fragment.
     */
    @Override
    public long getItemId(int position) {
        T item = getDataItem(position);
        // Past the end of the dataset getDataItem returns null, so the position itself becomes the
        // id.
        return item != null ? item.getId() : position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The cache is overwritten with the fragment the pager restored or created, so getItem
        // later returns the attached instance.
        mFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    protected abstract Fragment createFragment(int position, T data);

    protected List<T> preventNull(List<T> data) {
        // Collections.emptyList is immutable, so code that adds to mDataset would throw.
        return data == null ? Collections.<T>emptyList() : data;
    }

    public T getDataItem(int position) {
        return mDataset != null && position < mDataset.size() ?
                mDataset.get(position) : null;
    }

    public void setData(List<T> data) {
        data = preventNull(data);
        // The cache is cleared even when the same list is passed back, so later getItem calls
        // rebuild fragments. The pager is notified only for a different list instance.
        mFragments.clear();
        if (data != mDataset) {
            mDataset = data;
            notifyDataSetChanged();
        }
    }
}
