/*
 * Lists bulbs or tags, as chosen by mTargetType, and turns the rows' checkbox, seekbar and
 * long-click events into brightness commands, model and database updates, power events and
 * analytics. obtainAdapter creates the adapter once and registers this fragment as its listener
 * for each kind of event. Row clicks go first to an outside listener, and the power checkbox is
 * toggled only if that listener does not take the click. Switching a tag's power starts an
 * asynchronous reload of assigned tags. onDataObjectResult then puts the result into the adapter
 * and refreshes it on the UI thread.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.colleagues.AnalyticsController;
import com.dalvinix.homebrite.bll.colleagues.DeviceController;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.uil.activities.ActivityBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.LightTargetListAdapter;
import com.dalvinix.homebrite.uil.data.ListAdapterBase;
import com.dalvinix.homebrite.uil.fragments.base.DeviceListFragmentBase;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventBus;
import unnamed.PowerEvent;
import unnamed.Logger;
import unnamed.Preferences;

public class LightTargetListFragment extends DeviceListFragmentBase implements
        View.OnLongClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>> {

    /**
     * Defaults to Bulb. onCreate reads it to decide on the bulb options menu, so setTargetType
     * must run before onCreate to change that.
     */
    protected LightTargetListAdapter.TargetType mTargetType = LightTargetListAdapter.TargetType.Bulb;

    /**
     * The same object as the base class's mAdapter, cast once in obtainAdapter; it is null until
     * that method has run.
     */
    protected LightTargetListAdapter mLightAdapter;

    /**
     * Handles the discover and wheel items and returns false for any other id, so other handlers
     * can still take them.
     */
    private MenuItem.OnMenuItemClickListener mMenuListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = true;
            
            if (menuItem.getItemId() == R.id.om_discover) {

                getMainActivity().startScanActivity(true);

            } else if (menuItem.getItemId() == R.id.om_wheel) {

                // Clears the display style preference, then selects main menu entry 0 for bulbs or
                // 1 for tags.
                Preferences.putBoolean("displayStylePreference", false);
                switch (mTargetType) {
                    case Bulb:
                        getMainActivity().selectMenuItem(0, false);
                        break;
                    case Tags:
                        getMainActivity().selectMenuItem(1, false);
                        break;
                }
            } else {
                handled = false;
            }

            return handled;
        }
    };

    /**
     * Returns this so it can be chained after construction; if the adapter already exists, it is
     * switched to the new type as well.
     */
    public LightTargetListFragment setTargetType(LightTargetListAdapter.TargetType type) {
        mTargetType = type;
        if (mLightAdapter != null) {
            mLightAdapter.setTargetType(type);
        }
        return this;
    }

    public HbMainActivity getMainActivity() {
        return (HbMainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mAddMenu) {
            addMenuListener(mMenuListener);
        }
        // Only the bulb list adds the extra options menu, and only when the base class allows
        // menus.
        if (mTargetType == LightTargetListAdapter.TargetType.Bulb && mAddMenu) {
            addOptionsMenu(R.menu.adapter_light_bulb_list_options);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The base view may have no list, in which case rows get no click handling.
        if (getListView() != null) {
            getListView().setOnItemClickListener(this);
        }

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Logger.debug(TAG, "Item selected: %s", view);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Logger.debug(TAG, "Nothing selected: %s", adapterView);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        CheckBox chkPower;

        if (mListItemClickedListener != null) {
            // A false return means the outside listener did not take the click, so the row's power
            // checkbox is flipped instead.
            if (!mListItemClickedListener.onListItemClicked(this, adapterView, view, i, l)) {
                chkPower = (CheckBox) view.findViewById(LightTargetListAdapter.CHECKBOX_RES_ID);
                if (chkPower != null) {
                    chkPower.setChecked(!chkPower.isChecked());
                }
            }
        } else {
            // With no outside listener, every row click flips the power checkbox.
            chkPower = (CheckBox) view.findViewById(LightTargetListAdapter.CHECKBOX_RES_ID);
            if (chkPower != null) {
                chkPower.setChecked(chkPower.isChecked() ? false : true);
            }
        }

    }

    @Override
    public boolean onLongClick(View view) {
        LightBulbs bulb;
        boolean rc = false;

        // Only rows tagged with a bulb open the rename prompt; other views return false, so the
        // long click is not consumed.
        if (view.getTag() != null && view.getTag() instanceof LightBulbs) {
            bulb = (LightBulbs) view.getTag();
            getMainActivity().getActivityController().renameBulb(bulb, new ActivityBase.OnPromptDismissedListener() {
                @Override
                public void onPromptDismissed(String selectedValue) {
                    // Refreshes the list once the prompt closes so a changed name is displayed.
                    mLightAdapter.notifyDataSetChanged();
                }
            });
            rc = true;
        }

        return rc;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        TargetBase target;
        int power;
        int level;

        try {
            target = (TargetBase) compoundButton.getTag();
            // Acts only while the button reports itself pressed, so state set from code while rows
            // are bound does not resend commands.
            if (target != null && compoundButton.isPressed()) {
                // Turning on restores the target's stored level percent; turning off sends level 0
                // with power 0.
                if (b) {
                    power = 1;
                    level = target.getLevelPercent();
                } else {
                    power = 0;
                    level = 0;
                }

                DeviceController.getInstance().buildBrightnessPacket(target.getTargetId(), level);

                target.setPower(b);
                target.update();
                // The event carries the model id, not the device target id used for the packet and
                // database calls.
                EventBus.getBus().post(new PowerEvent(target.getId(), power == 1));

                // Tags store the raw level with the power flag and then reload assigned tags,
                // which come back through onDataObjectResult. Bulbs update their tag rows and mark
                // both the target and this fragment dirty.
                if (target instanceof Tags) {
                    Tags.updateTag(target.getTargetId(), target.getLevel(), power);
                    Tags.getAllAssignedTags(this);
                } else {
                    LightBulbs.updateBulbTags(target.getTargetId(), target.getLevel(), power);
                    target.setIsDirty(true);
                    this.setIsDirty(true);
                }

                AnalyticsController.logPowerEvent(target, power == 1 ? true : false, false);
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        TargetBase target;

        // Disabled seekbars send nothing, even if their progress changes.
        if (seekBar.isEnabled()) {
            try {
                target = (TargetBase) seekBar.getTag();

                // The command bytes built from the progress value are copied into the target's
                // settings before it is saved and marked dirty.
                byte[] data = getMainActivity().getActivityController().buildBrightnessCommand(target, i);
                target.copyLightCommandSettings(data);
                target.update();
                target.setIsDirty(true);
                this.setIsDirty(true);

                // update database
                if (target instanceof Tags) {
                    // The power flag comes from the progress value: for example, 35 stores power 1
                    // and 0 stores power 0.
                    Tags.updateTag(target.getTargetId(), target.getLevel(), i <= 0 ? 0 : 1);
                } else {
                    LightBulbs.updateBulbTags(target.getTargetId(), target.getLevel(), i <= 0 ? 0 : 1);
                }

                // Only dragging to 0 is logged, as a power-off; raising the slider logs nothing.
                if (i == 0) {
                    AnalyticsController.logPowerEvent(target, false, false);
                }
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public ListAdapterBase obtainAdapter(FragmentManager manager, List<? extends DataObjectBase> data) {
        // The adapter is built only on the first call, and later calls ignore the data argument.
        // The raw casts below require data to be an ArrayList of the matching model type.
        if (mAdapter == null) {
            // create the adapter
            switch (mTargetType) {

                case Bulb:
                    List<LightBulbs> bulbs = (ArrayList) data;
                    mAdapter = new LightTargetListAdapter(R.layout.listitem_bulb, bulbs);
                    break;
                case Tags:
                    List<Tags> tags = (ArrayList) data;
                    mAdapter = new LightTargetListAdapter(R.layout.listitem_bulb, tags);
                    break;
            }
        }

        // set the handlers
        if (mAdapter != null) {
            try {
                // If the base adapter is some other ListAdapterBase type, the cast fails and
                // mLightAdapter keeps its earlier value.
                mLightAdapter = (LightTargetListAdapter) mAdapter;
                mLightAdapter.setTargetType(mTargetType);
                mLightAdapter.setOnSeekBarChangeListener(this);
                mLightAdapter.setOnCheckedChangeListener(this);
                mLightAdapter.setNameOnLongClickListener(this);
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        }

        return mAdapter;
    }

    @Override
    public void onDataObjectResult(final ArrayList<Tags> results) {
        // The data is replaced straight away, while the refresh is run on the UI thread through
        // the activity.
        mLightAdapter.setData(results);
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLightAdapter.notifyDataSetChanged();
            }
        });
    }
}
