/*
 * Shows a list of light bulbs as a horizontal grid of name labels. setLightBulbs must be called
 * with a non-null ArrayList before onCreateView runs, because the view builds its adapter from
 * mBulbs at that point and getCount calls size() on it. The inner adapter reuses recycled cells
 * and only rebinds the name text for each position.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;

public class EditSceneFragment extends FragmentBase {

    /**
     * Stored as the bound list itself and handed to the adapter as it is, so later changes to that
     * list appear once the grid redraws.
     */
    private List<? extends DataObjectBase> mBulbs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_list_grid, container, false);

        TwoWayGridView twowaygridview = (TwoWayGridView) mView.findViewById(R.id.horizontal_grid);

        // The raw ArrayList cast skips generic checks, so each element is cast to LightBulbs only
        // when the adapter reads it.
        GridAdapter adapter = new GridAdapter(mContext, (ArrayList) mBulbs);
        
        twowaygridview.setAdapter(adapter);

        return mView;
    }

    public void setLightBulbs(List<? extends DataObjectBase> bulbs) {
        mBulbs = bulbs;
    }

    class GridAdapter extends BaseAdapter {

        Context context;

        ArrayList<LightBulbs> bulbs;

        /**
         * Shared by all cells and reassigned on every getView call, so it refers only to the most
         * recently bound cell.
         */
        TextView gridText;

        public GridAdapter(Context context, ArrayList<LightBulbs> bulbs) {
            this.context = context;
            this.bulbs = bulbs;
        }
        
        public int getCount() {
            return bulbs.size();
        }

        public Object getItem(int position) {
            return bulbs.get(position);
        }

        public long getItemId(int position) {
            // The row id is the model's own id, so it stays the same when the list is reordered.
            return bulbs.get(position).getId();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // A cell is inflated only when there is no recycled view; otherwise the old cell is
            // reused and only its text changes.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.griditem_success, null);
            }

            gridText = (TextView) convertView.findViewById(R.id.grid_text);
            gridText.setText(bulbs.get(position).getName());

            return convertView;
        }
    }
}
