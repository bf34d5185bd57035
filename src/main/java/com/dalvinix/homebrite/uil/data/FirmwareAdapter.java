/*
 * Backs a list of light bulbs showing each bulb's name and firmware version, and marks which bulbs
 * have newer firmware available and which can be used. The rows come from a LightBulbs query into
 * a SparseArray keyed by list position. The synced bulbs arrive through refresh(synced) and the
 * available updates through setUpdateData. getView and isEnabled combine both: only synced bulbs
 * are enabled and drawn in full colour, and the update icon shows when getUpdateForBulb finds a
 * matching update.
 */
package com.dalvinix.homebrite.uil.data;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.fragments.main.FirmwareFragment;

import java.util.ArrayList;

public class FirmwareAdapter extends BaseAdapter {
    /**
     * Keys run from 0 to n-1 in query order, so the positions used by getCount, getItem and
     * getView line up with the keys.
     */
    SparseArray<LightBulbs> mBulbs = new SparseArray<>();
    /**
     * Membership is checked with contains, that is by the equals of LightBulbs.
     */
    ArrayList<LightBulbs> mSyncedBulbs = new ArrayList<>();
    ArrayList<FirmwareFragment.FirmwareUpdateInfo> mFWUpdates;

    public FirmwareAdapter() {
        super();
        getBulbData();
    }

    @Override
    public int getCount() {
        return mBulbs.size();
    }

    @Override
    public Object getItem(int position) {
        return mBulbs.get(position);
    }

    public LightBulbs getBulb(int position) {
        return mBulbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mBulbs.get(position).getId();
    }

    /**
     * A row is inflated only when no recycled view is given; colours, icon state and background
     * are set in both branches because a recycled row may still hold the other branch's look.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.listitem_firmware, null);
        }
        final LightBulbs bulb = mBulbs.get(position);
        if (bulb != null) {
            TextView txtName = (TextView)convertView.findViewById(R.id.firmware_bulb_name);
            TextView txtVersion = (TextView)convertView.findViewById(R.id.firmware_version);
            txtName.setText(bulb.getName());
            txtVersion.setText(bulb.getFirmwareVersion());

            ImageView updateIcon = (ImageView)convertView.findViewById(R.id.firmware_update_icon);
            if (canUpdateBulb(bulb)) {
                updateIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                updateIcon.setVisibility(View.INVISIBLE);
            }

            if (mSyncedBulbs.contains(bulb)) {
                txtName.setTextColor(txtName.getContext().getResources().getColor(R.color.black));
                txtVersion.setTextColor(txtName.getContext().getResources().getColor(R.color.black));
                updateIcon.setEnabled(true);
                updateIcon.setColorFilter(Color.argb(255, 255, 0, 0));
                convertView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
            else {
                txtName.setTextColor(txtName.getContext().getResources().getColor(R.color.dark_grey));
                txtVersion.setTextColor(txtName.getContext().getResources().getColor(R.color.dark_grey));
                updateIcon.setEnabled(false);
                updateIcon.setColorFilter(Color.argb(0, 0, 0, 0));
                convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.light_gray));
            }
        }

        return convertView;
    }

    /**
     * Rows differ in whether they are enabled, so isEnabled is asked for each one.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows for bulbs missing from the synced list, or positions without a bulb, cannot be
        // selected.
        final LightBulbs bulb = mBulbs.get(position);
        return (bulb != null) && mSyncedBulbs.contains(bulb);
    }

    private void getBulbData()
    {
        DataObjectBase.selectDataObjects(new LightBulbs(), new DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>>() {
            @Override
            public void onDataObjectResult(ArrayList<LightBulbs> results) {
                // A null or empty result leaves the current rows as they are; a non-empty one
                // replaces them all, numbered again from 0.
                if (results != null && results.size() > 0) {
                    mBulbs.clear();
                    int i = 0;
                    for (LightBulbs bulb : results) {
                        mBulbs.put(i++, bulb);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Passing null keeps the previous synced list and only reloads.
     */
    public void refresh(ArrayList<LightBulbs> synced) {
        if (synced != null) {
            mSyncedBulbs = synced;
        }
        refresh();
    }

    /**
     * Notifies at once with the current rows; the query callback notifies again when it replaces
     * them.
     */
    public void refresh() {
        getBulbData();
        notifyDataSetChanged();
    }

    /**
     * Passing null clears all updates, so no row shows the update icon.
     */
    public void setUpdateData(ArrayList<FirmwareFragment.FirmwareUpdateInfo> updates) {
        mFWUpdates = updates;
        notifyDataSetChanged();
    }

    public boolean canUpdateBulb(LightBulbs bulb) {
        return getUpdateForBulb(bulb, false) != null;
    }

    /**
     * Returns the first update with the bulb's hardware version and a higher firmware version, or
     * with any firmware version when force is set. Example: bulb hardware 2, firmware 5, updates
     * (1,9), (2,5), (2,7): without force it returns (2,7), with force (2,5). Returns null when no
     * update data is set.
     */
    public FirmwareFragment.FirmwareUpdateInfo getUpdateForBulb(LightBulbs bulb, boolean force) {
        if (mFWUpdates != null) {
            for (FirmwareFragment.FirmwareUpdateInfo update : mFWUpdates) {
                if ((update.hardwareVersion == bulb.getHardware())
                        && ((update.firmwareVersion > bulb.getFirmware()) || force) ) {
                    return update;
                }
            }
        }

        return null;
    }
}
