/*
 * Shows each location's name with a next button in a list row, and gives every next button the one
 * click listener set through setOnNextClickListener.
 */
package com.dalvinix.homebrite.uil.data;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.Locations;

import java.util.List;

public class LocationListAdapter extends ListAdapterBase<Locations, LocationListAdapter.LocationViewHolder> {

    private View.OnClickListener mListener;


    public LocationListAdapter(int itemLayoutId) {
        super(itemLayoutId);
    }

    public LocationListAdapter(int itemLayoutId, List<Locations> data) {
        super(itemLayoutId, data);
    }

    @Override
    protected void bind(LocationListAdapter.LocationViewHolder holder, Locations item) {
        holder.titleView.setText(item.getName());
        // The listener is read at bind time, so rows already shown keep the old one until they are
        // rebound. The button gets no tag, so the listener receives only the view.
        holder.nextButton.setOnClickListener(mListener);
    }

    @Override
    protected LocationListAdapter.LocationViewHolder createHolder(View view) {
        return new LocationListAdapter.LocationViewHolder(view);
    }

    public void setOnNextClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public static class LocationViewHolder extends ViewHolderBase {
        public final TextView titleView;
        public final ImageButton nextButton;
        /**
         * Starts at 0 and is not set anywhere in this adapter.
         */
        public int position = 0;

        public LocationViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            nextButton = (ImageButton) view.findViewById(R.id.next_button);
        }
    }
}
