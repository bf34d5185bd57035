/*
 * Supplies one WheelFragment page per light bulb and turns wheel gestures on those pages into
 * brightness commands, saved bulb state and power events. createFragment sets up each page with
 * the bulb's name, brightness and power, registers this adapter for wheel changes, wheel sets and
 * add-tag clicks, and attaches the bulb as the view tag so those callbacks can get it back. A
 * TagListUpdater per page loads the bulb's tags and shows them as one comma-separated string.
 * Add-tag clicks are handed to the listener set through setOnAddTagListener.
 */
package com.dalvinix.homebrite.uil.data;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.feitlib.TouchWheel;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.EventBus;
import unnamed.PowerEvent;

public class LightBulbWheelAdapter extends WheelAdapterBase<LightBulbs> implements WheelFragment.OnAddTagClickedListener, WheelFragment.OnTouchWheelChangedListener, WheelFragment.OnTouchWheelSetListener {

    public static final String TAG = LightBulbWheelAdapter.class.getSimpleName();

    /**
     * Building one starts the bulb's tag lookup at once; the result callback writes the joined
     * names into the given fragment.
     */
    public class TagListUpdater implements DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>> {
        final WheelFragment fragment;

        TagListUpdater(WheelFragment wf, LightBulbs bulb) {
            fragment = wf;
            bulb.getTags(this);
        }

        @Override
        public void onDataObjectResult(ArrayList<Tags> results) {
            String tags = "";
            int i = 0;
            // A separator goes only between names: tags A, B and C give "A, B, C", and an empty
            // list gives an empty string.
            for (Tags t : results)
            {
                tags += t.getName();
                if (++i < results.size())
                    tags += ", ";
            }

            fragment.setTags(tags);
        }
    }

    public LightBulbWheelAdapter(FragmentManager fm, HbMainActivity activity) {
        super(fm, activity);
    }

    public LightBulbWheelAdapter(FragmentManager fm, HbMainActivity activity, List<LightBulbs> data) {
        super(fm, activity, data);
    }

    private OnAddTagListener mAddTagListener;

    @Override
    protected Fragment createFragment(int position, LightBulbs item) {
        WheelFragment wf = new WheelFragment()
                .setTitle(item.getName())
                .showTagsList(true)
                .enableMemberList(false)
                .setBrightness(item.getLevelPercent())
                .setPower(item.isPowerOn())
                .setOnTouchWheelChangedListener(this)
                .setOnTouchWheelSetListener(this)
                .setOnAddTagClickedListener(this)
                .setViewTag(getDataItem(position))
                .setWheelClass(TouchWheel.TouchWheelClass.BulbClass);

        // Kept only for the side effect of its constructor, which starts the tag lookup for this
        // page.
        TagListUpdater updater = new TagListUpdater(wf, item);
        return wf;
    }

    @Override
    public void onTouchWheelChanged(TouchWheel wheel, int percentage, boolean powerEvent) {
        Logger.debug(TAG, "Wheel touched for item: %s - %d", wheel.getTag(), percentage);
        try {
            LightBulbs bulb = (LightBulbs) wheel.getTag();
            if (bulb != null) {
                // The brightness packet is copied into the bulb's stored settings before update
                // saves the bulb.
                byte[] command = DeviceController.getInstance().buildBrightnessPacket(bulb.getTargetId(), percentage);
                bulb.copyLightCommandSettings(command, true);
                // A power change is handled when the wheel reports one or when the bulb was off;
                // power is then on for any non-zero percentage.
                if (powerEvent || bulb.getPower() == 0) {
                    final boolean pwr = (percentage != 0);
                    EventBus.getBus().post(new PowerEvent(bulb.getId(), pwr));
                    AnalyticsController.logPowerEvent(bulb, pwr, true);
                    bulb.setPower(pwr);
                    // The level is taken from the wheel's previous rotation, and the bulb is saved
                    // before its tags are updated with the level and 1 for on or 0 for off.
                    bulb.setLevelByRotation(wheel.getPreviousRotation(), false);
                    bulb.update();
                    LightBulbs.updateBulbTags(bulb.getTargetId(), bulb.getLevel(), !pwr ? 0 : 1);
                }
                else {
                    // Without a power change the bulb is saved and its tags updated, but no
                    // PowerEvent is posted and power is not changed.
                    final boolean pwr = (percentage != 0);
                    bulb.update();
                    LightBulbs.updateBulbTags(bulb.getTargetId(), bulb.getLevel(), !pwr ? 0 : 1);
                }
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTouchWheelSet(TouchWheel wheel, int percentage) {
        LightBulbs bulb = (LightBulbs) wheel.getTag();
        if (bulb != null) {
            byte[] command = DeviceController.getInstance().buildBrightnessPacket(bulb.getTargetId(), percentage);
            bulb.copyLightCommandSettings(command, true);
            bulb.update();
            if (percentage <= 0) {
                AnalyticsController.logPowerEvent(bulb, false, true);
            }
        }
    }

    @Override
    public void onAddTagClicked(View view, WheelFragment wh) {
        Logger.debug(TAG, "Add tags for item: %s", view.getTag());
        try {
            LightBulbs bulb = (LightBulbs) view.getTag();
            if (bulb != null && mAddTagListener != null) {
                mAddTagListener.onAddTag(bulb, wh);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    public interface OnAddTagListener {
        public void onAddTag(LightBulbs bulb, WheelFragment wheel);
    }

    /**
     * Returns this for chaining; while no listener is set, add-tag clicks do nothing.
     */
    public LightBulbWheelAdapter setOnAddTagListener(OnAddTagListener listener) {
        mAddTagListener = listener;
        return this;
    }

}
