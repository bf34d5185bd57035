/*
 * Shows schedules in a list, each row with an icon, a name, a text of the days it runs and a
 * switch for whether it is in effect. getView reuses one shared holder: bind looks up the row's
 * views and tags the switch with its position, and then the setters fill them. Flipping a switch
 * asks for confirmation. Yes reports the schedule, the new value and the position to the status
 * listener, and any dismissal redraws the list so each switch again shows what isInEffect returns.
 */
package com.dalvinix.homebrite.uil.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;

import java.util.ArrayList;

import unnamed.AppManager;

public class ScheduleAdapter extends BaseAdapter {

    OnScheduleStatusToggled mStatusListener;
    ArrayList<Schedules> mSchedules;
    Context mContext;
    /**
     * One holder instance serves the whole adapter and is rebound to a different row view on each
     * getView call, so bind must run before any setter.
     */
    ScheduleViewHolder mHolder;
    CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The switch's tag holds its row position as an Integer, set in bind, and selects the
            // schedule the user toggled.
            final int position = Integer.valueOf(buttonView.getTag().toString());
            final Schedules schedule = mSchedules.get(position);
            if (schedule != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.confirm_title);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.schedule_enable);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mStatusListener != null) {
                            mStatusListener.onScheduleStatusToggled(schedule, isChecked, position);
                        }
                    }
                });
                // No does nothing itself, but like Yes it dismisses the dialog and so triggers the
                // redraw below.
                builder.setNegativeButton(R.string.no, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Rebuilding the rows calls setEnabled with isInEffect, so the switch
                        // shows the stored value rather than the one the user flipped to.
                        notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        }
    };

    public ScheduleAdapter(ArrayList<Schedules> schedules, Context context) {
        mSchedules = schedules;
        mContext = context;
        mHolder = new ScheduleViewHolder();
    }

    @Override
    public int getCount() {
        return mSchedules.size();
    }

    @Override
    public Object getItem(int position) {
        return mSchedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the schedule's own id rather than from its position.
        return mSchedules.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a missing view is inflated; a recycled one is rebound as it is.
            convertView = View.inflate(mContext, R.layout.listitem_schedule, null);
        }
        Schedules schedule = mSchedules.get(position);
        mHolder.bind(convertView, position);
        mHolder.setName(schedule.getName());
        mHolder.setDays(schedule.getDaysOfWeek());
        mHolder.setEnabled(schedule.isInEffect());

        // A schedule with no loaded target gets one populateTarget call. If the target is still
        // null, the icon stays the one chosen by name.
        TargetBase target = schedule.getTarget();
        if (target == null) {
            schedule.populateTarget();
            target = schedule.getTarget();
        }
        if (target != null && target.getIcon() != null && !target.getIcon().trim().equals("")) {
            mHolder.setIconPath(target.getIcon());
        }

        return convertView;
    }

    /**
     * Bits 0x100 through 0x4000 each select one of entries 0 to 6 of the ten-entry days_of_week
     * array. Three fixed values of those bits choose the whole-phrase entries 7, 8 and 9 instead,
     * and any other array size gives "".
     */
    private String daysToString(int days) {
        String sDays = "";
        String[] daysArray = mContext.getResources().getStringArray(R.array.days_of_week);

        if (daysArray.length != 10) {
            //unexpected array size
            sDays = "";
        } else if ((days & 0x7F00) == 32512) {//all seven day bits
            sDays = daysArray[7];
        } else if ((days & 0x7F00) == 15872) {
            sDays = daysArray[8];
        } else if ((days & 0x7F00) == 16640) {
            sDays = daysArray[9];
        } else {
            // For example, days 0x0300 adds entries 0 and 1, giving "A, B, " for entries A and B.
            // Trimming makes "A, B,", and cutting at the untrimmed length 6 minus 2 leaves "A, B".
            if ((days & 0x100) != 0) {
                sDays += daysArray[0] + ", ";
            }
            if ((days & 0x200) != 0) {
                sDays += daysArray[1] + ", ";
            }
            if ((days & 0x400) != 0) {
                sDays += daysArray[2] + ", ";
            }
            if ((days & 0x800) != 0) {
                sDays += daysArray[3] + ", ";
            }
            if ((days & 0x1000) != 0) {
                sDays += daysArray[4] + ", ";
            }
            if ((days & 0x2000) != 0) {
                sDays += daysArray[5] + ", ";
            }
            if ((days & 0x4000) != 0) {
                sDays += daysArray[6] + ", ";
            }

            if (sDays != null && sDays.length() > 3) {
                sDays = sDays.trim().substring(0, sDays.length() - 2);
            }
        }
        return sDays;
    }

    public void setData(ArrayList<Schedules> schedules) {
        // Keeps the given list reference itself and redraws.
        mSchedules = schedules;
        notifyDataSetChanged();
    }

    public void removeScheduleRow(int position) {
        // Positions after the removed row shift down by one, and the redraw retags each switch
        // with its new position.
        mSchedules.remove(position);
        notifyDataSetChanged();
    }

    public ScheduleAdapter setOnScheduleStatusToggled(OnScheduleStatusToggled listener) {
        mStatusListener = listener;
        return this;
    }

    /**
     * Called only after the user confirms with Yes.
     */
    public interface OnScheduleStatusToggled {
        public void onScheduleStatusToggled(Schedules schedule, boolean newValue, int position);
    }

    class ScheduleViewHolder {
        View itemView;
        ImageView iconView;
        TextView nameView;
        TextView daysView;
        Switch enabledSwitch;

        int iconResId = R.drawable.ic_schedules;

        private ScheduleViewHolder() {
        }

        public void bind(View view, int position) {
            itemView = view;
            iconView = (ImageView) itemView.findViewById(R.id.list_schedules_icon);
            // Resets the icon to the default on each bind so a recycled view does not keep the
            // previous row's image.
            iconView.setImageResource(iconResId);

            nameView = (TextView) itemView.findViewById(R.id.list_schedules_name);
            daysView = (TextView) itemView.findViewById(R.id.list_schedules_days);
            enabledSwitch = (Switch) itemView.findViewById(R.id.list_schedules_enabled);
            enabledSwitch.setTag(position);
        }

        public void setName(String name) {
            nameView.setText(name);

            // setIconResource does not change iconResId, so the lookup by name runs for every row;
            // a non-positive result leaves the default icon.
            if (R.drawable.ic_schedules == iconResId) {//default icon still set
                setIconResource(Tags.getDefaultIconResourceId(AppManager.getAppContext(), name));
            }
        }

        public void setDays(int days) {
            daysView.setText(daysToString(days));
        }

        public void setEnabled(boolean enabled) {
            // The listener is detached around setChecked so binding the stored state does not open
            // the confirmation dialog.
            enabledSwitch.setOnCheckedChangeListener(null);
            enabledSwitch.setChecked(enabled);
            enabledSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
        }

        public void setIconResource(int resId) {
            if (resId > 0 && iconView != null) {
                iconView.setImageResource(resId);
            }
        }

        public void setIconPath(String iconPath) {
            // The target's icon file is loaded only if it exists; otherwise the name-based or
            // default icon stays.
            if (iconPath != null && FILES.fileExists(iconPath)) {
                iconView.setImageDrawable(FILES.loadDrawable(iconPath));
            }
        }
    }
}
