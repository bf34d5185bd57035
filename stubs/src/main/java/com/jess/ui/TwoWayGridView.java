/*
 * Stand-in for TwoWayGridView (com.jess.ui, not served by any registry): a grid that lays its
 * adapter's items out in one horizontally scrolling row.
 */
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends HorizontalScrollView {
	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		addView(mRow);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		fill();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Builds every item's view anew on each change, unlike TwoWayGridView, which recycles views
	 * scrolled out of sight.
	 */
	private void fill() {
		mRow.removeAllViews();
		for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
			mRow.addView(mAdapter.getView(i, null, mRow));
		}
	}
}
