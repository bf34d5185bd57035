package com.dalvinix.homebrite.uil.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;

import java.util.Collections;
import java.util.List;

/**
 * This class is intended to be extended and used as an adapter between an array of models and a
 * {@link android.widget.ListView}.
 *
 * @param <T> The type of the model (must extend {@link com.dalvinix.homebrite.dal.models.base.DataObjectBase}.
 * @param <H> The type of the view holder. See {@link com.dalvinix.homebrite.uil.data.ListAdapterBase.ViewHolderBase}
 */
public abstract class ListAdapterBase<T extends DataObjectBase, H extends ListAdapterBase.ViewHolderBase> extends BaseAdapter {
    /**
     * Layout inflated for every row.
     */
    protected final int mItemLayoutId;
    /**
     * Never null after construction, because both constructors and setData pass through
     * preventNull.
     */
    protected List<? extends T> mDataset;

    /**
     * Creates a new list adapter, using <code>itemLayoutId</code> to inflate the layout for each
     * row in the list view. The data will not be initialized.
     *
     * @param itemLayoutId The layout Id, such as <code>R.layout.something</code>.
     */
    public ListAdapterBase(int itemLayoutId) {
        this(itemLayoutId, null);
    }

    /**
     * Creates a new list adapter, using <code>itemLayoutId</code> to inflate the layout for each
     * row in the list view and initializing with <code>data</code>.
     *
     * @param itemLayoutId The layout Id, such as <code>R.layout.something</code>.
     * @param data         A list of data to populate the list view.
     */
    public ListAdapterBase(int itemLayoutId, List<? extends T> data) {
        mItemLayoutId = itemLayoutId;
        mDataset = preventNull(data);

    }

    /**
     * Set new data to render in the list. If this dataset is the same instance as the currently
     * assigned dataset, this {@link ListView} will not be redrawn.
     *
     * @param dataset A list of data to render in a {@code ListView}.
     *
     * @see BaseAdapter#notifyDataSetChanged()
     */
    public void setData(List<? extends T> dataset) {
        List<? extends T> nonNullData = preventNull(dataset);
        // This is an identity check. A list mutated in place is not seen as new, so the caller
        // must call notifyDataSetChanged. Passing null twice does not redraw either, because
        // Collections.emptyList returns one shared instance.
        if (nonNullData != mDataset) {
            mDataset = nonNullData;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the list of data that is being used to render this list.
     *
     * @return The currently displayed dataset.
     */
    public List<? extends T> getData() {
        return mDataset;
    }

    @Override
    public int getCount() {
        // The null check only matters if a subclass assigns mDataset directly.
        return mDataset != null ? mDataset.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end yields null, and bind then receives a null item. A
        // negative position still throws from get.
        return (mDataset != null && (mDataset.size() > position)) ? mDataset.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is obtained first and then filled. The returned view is always the holder's
        // own itemView.
        H holder = obtainHolder(convertView, parent);
        bind(holder, getItem(position));
        return holder.itemView;
    }

    /**
     * Make sure the dataset is not null so we don't have to check if it is during other methods.
     * This is mainly done so when {@code notifyDataSetChanged()} is called, the new dataset can be
     * verified as different from the current dataset.
     *
     * @param data The dataset parameter.
     * @return An empty list if the input was null, else the input value.
     */
    protected List<? extends T> preventNull(List<? extends T> data) {
        return data != null
                ? data
                : Collections.<T>emptyList();
    }

    /**
     * Get the inflated layout so it can be added to an existing view hierarchy.
     *
     * @param layoutId The layout Id, such as {@code R.layout.something}.
     * @param parent   The parent view this will eventually be added to.
     * @return A {@link android.view.View} for the layout.
     * @see android.view.LayoutInflater
     */
    protected View inflateView(int layoutId, ViewGroup parent) {
        // attachToRoot is false: the parent supplies layout params, but the ListView itself adds
        // the row.
        return LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
    }

    /**
     * Obtain a view holder for the respective row view to be inflated. Then inflate a new view,
     * create a new holder, and set it as the tag or get the holder from the tag and return it.
     *
     * @param convertView See {@link Adapter#getView(int, View, ViewGroup)}.
     * @param parent      See {@link Adapter#getView(int, View, ViewGroup)}.
     * @return A view holder for the row item view.
     * @see #inflateView(int, android.view.ViewGroup)
     * @see #createHolder(android.view.View)
     */
    @SuppressWarnings("unchecked")
    protected H obtainHolder(View convertView, ViewGroup parent) {
        H holder;

        // A recycled view is reused through the holder stored in its tag by ViewHolderBase. A view
        // without a tag gets a freshly inflated row instead.
        if (convertView == null) {
            View view = inflateView(mItemLayoutId, parent);
            holder = createHolder(view);
        } else {
            // This cast is unchecked. A convertView whose tag is some other type fails later with
            // ClassCastException, not here.
            holder = (H) convertView.getTag();
            if (holder == null) {
                View view = inflateView(mItemLayoutId, parent);
                holder = createHolder(view);
            }
        }

        return holder;

    }

    /**
     * Create a new view holder for a view inflated from {@code inflateView(int, ViewGroup)}.
     * <p/>
     * This will be called the first time a row is going to be shown on the screen. All of the
     * {@code View}s that will be updated with data should be set as fields on the holder.
     *
     * @param view The prepared {@link android.view.View} to populate.
     * @return A view holder to use for data and modifications.
     */
    protected abstract H createHolder(View view);

    /**
     * Populate a view holder that has already been created and initialized.
     *
     * @param holder The view holder to use.
     * @param item   The data model to use for updating the row.
     */
    protected abstract void bind(H holder, T item);

    /**
     * Base for row holders. It keeps the row view and registers itself as that view's tag.
     */
    public static class ViewHolderBase {
        public final View itemView;

        public ViewHolderBase(View view) {
            itemView = view;
            // obtainHolder finds the holder through this tag. Calling setTag on the row view
            // elsewhere would break view reuse.
            view.setTag(this);
        }
    }
}
