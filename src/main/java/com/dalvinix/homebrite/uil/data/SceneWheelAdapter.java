/*
 * Turns each light bulb in the data into a WheelFragment set up as a scene wheel. createFragment
 * gives it the bulb's name as its title, hides the tags list, enables the member list and starts
 * brightness at the bulb's level percent.
 */
package com.dalvinix.homebrite.uil.data;

import android.app.Fragment;
import android.app.FragmentManager;

import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.feitlib.TouchWheel;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.fragments.main.WheelFragment;

import java.util.List;

public class SceneWheelAdapter extends WheelAdapterBase<LightBulbs> {

    public SceneWheelAdapter(FragmentManager fm, HbMainActivity activity) {
        super(fm, activity);
    }

    public SceneWheelAdapter(FragmentManager fm, HbMainActivity activity, List<LightBulbs> data) {
        super(fm, activity, data);
    }

    @Override
    protected Fragment createFragment(int position, LightBulbs item) {
        WheelFragment wheelFragment = new WheelFragment();
        wheelFragment.setTitle(item.getName())
                .showTagsList(false)
                .enableMemberList(true);
        wheelFragment.setBrightness(item.getLevelPercent());
        // Selects the scene mode of TouchWheel for this fragment.
        wheelFragment.setWheelClass(TouchWheel.TouchWheelClass.SceneClass);
        return wheelFragment;
    }

}
