/*
 * Builds one WheelFragment per Tags item for a pager and turns touches on those wheels into
 * brightness packets, power events and stored tag updates. The first page is styled as the tag
 * wheel; every later page is styled as a scene wheel and fetches its bulbs asynchronously to fill
 * the member list. A power change, or a touch on a tag whose power reads 0, reloads all assigned
 * tags with this adapter as the listener. That result pushes power and level into each page's
 * fragment and then replaces the dataset.
 */
package com.dalvinix.homebrite.uil.data;

import android.app.Fragment;
import android.app.FragmentManager;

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

import unnamed.EventBus;
import unnamed.PowerEvent;
import unnamed.Logger;

/**
 * Listening for ArrayList<Tags> results lets Tags.getAllAssignedTags(this) deliver the reloaded
 * list to onDataObjectResult.
 */
public class TagsWheelAdapter extends WheelAdapterBase<Tags> implements DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>,
                                                                             WheelFragment.OnTouchWheelChangedListener,
                                                                             WheelFragment.OnTouchWheelSetListener {
    public static final String TAG = TagsWheelAdapter.class.getSimpleName();

    /**
     * Creates a pager adapter with no data
     *
     * @param fm the fragment manager
     * @see #setData(List)
     */
    public TagsWheelAdapter(FragmentManager fm, HbMainActivity activity) {
        super(fm, activity);
    }

    /**
     * @param fm   the fragment manager
     * @param data if null then an empty list is used
     */
    public TagsWheelAdapter(FragmentManager fm, HbMainActivity activity, List<Tags> data) {
        super(fm, activity, data);
    }

    @Override
    protected Fragment createFragment(int position, Tags data) {
        final WheelFragment wf = new WheelFragment();

        // Pages after the first request their bulbs; the answer arrives later through
        // WheelMembersUpdater, so the fragment's members are filled after it has been returned.
        if (position > 0) {
            //This updates the members for the scenes wheel
            data.getBulbs(new WheelMembersUpdater(wf));
        }

        // The touch handler expects wheel.getTag() to hold a Tags, and the Tags object is what is
        // attached here as the view tag.
        wf.setTitle(data.getName())
          .showTagsList(false)
          .enableMemberList(false)
          .setBrightness(data.getLevelPercent())
          .setPower(data.isPowerOn())
          .setOnTouchWheelChangedListener(this)
          .setOnTouchWheelSetListener(this)
          .setViewTag(data);

        if (position > 0) {
            wf.setWheelClass(TouchWheel.TouchWheelClass.SceneClass);
        } else {
            wf.setWheelClass(TouchWheel.TouchWheelClass.TagClass);
        }
        return wf;
    }

    /**
     * Holds the fragment that made the request, so an asynchronous bulb result lands on that page
     * and not on whichever page is current.
     */
    class WheelMembersUpdater implements DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>> {
        WheelFragment fragment;

        public WheelMembersUpdater(WheelFragment wf) {
            fragment = wf;
        }

        @Override
        public void onDataObjectResult(ArrayList<LightBulbs> results) {
            fragment.setMembers(results);
        }
    }

    @Override
    public void onTouchWheelChanged(TouchWheel wheel, int percentage, boolean powerEvent) {
        Logger.debug(TAG, "Wheel touched for item: %s - %d", wheel.getTag(), percentage);
        try {
            Tags tag = (Tags) wheel.getTag();

            if (tag != null) {
                // The packet is built from the tag's target id and the wheel percentage, then
                // copied into the tag's own light command settings.
                byte[] SelectedCommand = DeviceController.getInstance().buildBrightnessPacket(tag.getTargetId(), percentage);

                tag.copyLightCommandSettings(SelectedCommand, true);

                // A touch on a tag whose power reads 0 also takes the power branch. Here the power
                // follows the percentage: 0 gives off, and 40 gives on.
                if (powerEvent || tag.getPower() == 0) {
                    boolean powerOn = (percentage != 0);
                    EventBus.getBus().post(new PowerEvent(tag.getId(), powerOn));
                    AnalyticsController.logPowerEvent(tag, powerOn, true);
                    tag.setPower(powerOn);
                    // In this branch the stored level comes from the wheel's previous rotation,
                    // not from the percentage.
                    tag.setLevelByRotation(wheel.getPreviousRotation(), false);
                    tag.update();
                    Tags.updateTag(tag.getTargetId(), tag.getLevel(), (!powerOn ? 0 : 1));
                    // The reloaded list comes back to onDataObjectResult, which refreshes the
                    // fragments and the dataset.
                    Tags.getAllAssignedTags(this);
                } else {
                    // Without a power event the power flag is still derived from the percentage: 0
                    // maps to 0, and any other value maps to 1.
                    int thePower = (percentage == 0) ? 0 : 1;
                    tag.update();
                    Tags.updateTag(tag.getTargetId(), tag.getLevel(), thePower);
                }
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTouchWheelSet(TouchWheel wheel, int percentage) {
        Tags tag = (Tags) wheel.getTag();
    }

    @Override
    public void onDataObjectResult(ArrayList<Tags> results) {
        Logger.debug(TAG, "Updating fragments there should be: " + results.size());
        for (int i = 0; i < results.size(); i++) {
            try {
                Logger.verbose(TAG, "Updating fragment: " + i + " With: " + results.get(i).toString());
                WheelFragment fragment = (WheelFragment) getItem(i);
                if (fragment != null) {
                    Tags tag = results.get(i);
                    fragment.setPowerAndLevel(tag.isPowerOn(), tag.getLevelPercent());
                    fragment.setViewTag(tag);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString(), e);
            }
        }
        setData(results);
    }
}
