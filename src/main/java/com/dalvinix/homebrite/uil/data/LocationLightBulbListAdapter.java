/*
 * Lists light bulbs, each row with its name, an icon drawn beside the title and a move button.
 * bind hooks every move button to the adapter itself and tags it with its bulb. A click then
 * stores that bulb in the data field and opens a popup menu with one entry per location from the
 * list passed to the constructor.
 */
package com.dalvinix.homebrite.uil.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Locations;

import java.util.List;

public class LocationLightBulbListAdapter extends ListAdapterBase<LightBulbs, LocationLightBulbListAdapter.BulbViewHolder> implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Context used to build each popup menu.
     */
    private Context mContext;
    private List<Locations> mLocations;
    /**
     * The bulb whose move button was clicked last; each click overwrites it.
     */
    private LightBulbs data;

    public LocationLightBulbListAdapter(int itemLayoutId, Context context, List<Locations> locations) {
        super(itemLayoutId);
        mContext = context;
        mLocations = locations;
    }

    public LocationLightBulbListAdapter(int itemLayoutId, Context context, List<Locations> locations, List<LightBulbs> data) {
        super(itemLayoutId, data);
        mContext = context;
        mLocations = locations;
    }

    @Override
    protected void bind(LocationLightBulbListAdapter.BulbViewHolder holder, LightBulbs item) {
        holder.titleView.setText(item.getName());
        // The adapter is the click listener for every row, and the tag is how onClick tells the
        // rows apart.
        holder.moveButton.setOnClickListener(this);
        holder.moveButton.setTag(item);
        // Only a non-null icon path is loaded. Otherwise the title's drawable is cleared.
        if (item.getIcon() != null) {
            holder.setIconDrawable(FILES.loadDrawable(item.getIcon()));
        } else {
            holder.setIconDrawable(null);
        }
    }

    @Override
    protected LocationLightBulbListAdapter.BulbViewHolder createHolder(View view) {
        return new LocationLightBulbListAdapter.BulbViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // Menu item ids are each location's hashCode and the order is its index in mLocations, so
        // entries appear in list order.
        PopupMenu popup = new PopupMenu(mContext, v);
        data = ((LightBulbs) v.getTag());
        int i = 0;
        for (Locations l : mLocations) {
            popup.getMenu().add(Menu.NONE, l.hashCode(), i, l.getName());
            i++;
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    public static class BulbViewHolder extends ViewHolderBase {
        public final TextView titleView;
        public final ImageButton moveButton;
        public int position = 0;

        public BulbViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.list_bulb_title);
            moveButton = (ImageButton) view.findViewById(R.id.move_button);
        }

        /**
         * Places the drawable at the start of the title; a null argument removes it.
         */
        public void setIconDrawable(Drawable iconDrawable) {
            position = 0;
            titleView.setCompoundDrawables(iconDrawable, null, null, null);
        }
    }
}
