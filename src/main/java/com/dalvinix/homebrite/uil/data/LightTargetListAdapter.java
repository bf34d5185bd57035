/*
 * Fills list rows for light bulbs and tags, each row showing a name, a power checkbox, a 0 to 100
 * level seek bar and an icon. The base getView calls obtainHolder, which here always inflates a
 * new row, and then bind, which branches on the item's runtime type and copies its power, level,
 * name and icon into the holder. Listeners given through the chained setters are kept on the
 * adapter and attached during bind, so they reach only rows bound after they are set. The power
 * checkbox wrapper keeps the seek bar's enabled state in step with the checkbox before it forwards
 * to the caller's listener.
 */
package com.dalvinix.homebrite.uil.data;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;

import java.util.List;

public class LightTargetListAdapter extends ListAdapterBase<DataObjectBase, LightTargetListAdapter.TargetViewHolder> {

    /**
     * This is the same id the holder uses for the power checkbox, exposed so callers can recognise
     * that view.
     */
    public static final int CHECKBOX_RES_ID = R.id.list_bulb_power;
    protected TargetType mTargetType = TargetType.Bulb;
    protected CompoundButton.OnCheckedChangeListener mCheckChangedListener;
    protected SeekBar.OnSeekBarChangeListener mSeekBarListener;
    protected View.OnLongClickListener mNameLongClickListener;

    /**
     * One static listener is shared by every holder's icon. It opens the image controller only
     * when the row's context is an HbMainActivity and the clicked view is an ImageView.
     */
    private static View.OnClickListener mOnIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HbMainActivity ma = getMainActivity(v);
            if (ma != null && v instanceof ImageView) {
                ma.showImageController((ImageView) v);
            }
        }
    };


    public LightTargetListAdapter(int itemLayoutId) {
        super(itemLayoutId);
    }

    public LightTargetListAdapter(int itemLayoutId, List<? extends DataObjectBase> data) {
        super(itemLayoutId, data);
    }

    public LightTargetListAdapter setTargetType(TargetType type) {
        mTargetType = type;
        return this;
    }

    public LightTargetListAdapter setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBarListener = listener;
        return this;
    }

    public LightTargetListAdapter setNameOnLongClickListener(View.OnLongClickListener listener) {
        mNameLongClickListener = listener;
        return this;
    }

    public LightTargetListAdapter setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckChangedListener = listener;
        return this;
    }

    /**
     * Ignores convertView and always inflates a fresh row and holder, so no bound state or
     * listener carries over from an earlier item.
     */
    @Override
    protected TargetViewHolder obtainHolder(View convertView, ViewGroup parent) {
        final LightTargetListAdapter.TargetViewHolder holder;

        View view = inflateView(mItemLayoutId, parent);
        holder = createHolder(view);

        return holder;
    }

    @Override
    protected void bind(final TargetViewHolder holder, final DataObjectBase item) {
        // The item is stored on the holder and tagged on the icon so the shared icon listener and
        // other callbacks can find the row's model from the view.
        holder.item = item;
        holder.iconView.setTag(item);
        if (item instanceof Tags) {
            Tags tag = (Tags) item;

            // Detaching first keeps the setChecked call below from firing a listener with the
            // bound state.
            holder.powerCheckBox.setOnCheckedChangeListener(null);
            holder.setPower(tag.isPowerOn());
            holder.powerCheckBox.setTag(item);
            if (mCheckChangedListener != null) {
                // The wrapper enables or disables the seek bar along with the checkbox and then
                // passes the event on. Without a caller listener, the seek bar does not follow the
                // checkbox.
                holder.powerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        holder.levelSeekBar.setEnabled(checked);

                        if (mCheckChangedListener != null) {
                            mCheckChangedListener.onCheckedChanged(compoundButton, checked);
                        }
                    }
                });


            }
            holder.titleView.setText(tag.getName());
            int perc = tag.getLevelPercent();
            // The listener is cleared before setProgress so the value set during binding is not
            // reported as a user move.
            holder.levelSeekBar.setOnSeekBarChangeListener(null);

            holder.levelSeekBar.setProgress(perc);
            holder.levelSeekBar.setTag(item);
            holder.levelSeekBar.setEnabled(tag.isPowerOn());
            if (mSeekBarListener != null) {
                holder.levelSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
            }
            // A non-blank icon path wins, then a default resource looked up by the tag name when
            // its id is positive, and otherwise the generic tag icon. For example, a path of " "
            // trims to "", so a tag whose name maps to a resource shows that resource.
            int tagResId = Tags.getDefaultIconResourceId(holder.itemView.getContext(), tag.getName());
            if (tag.getIcon() != null && !"".equals(tag.getIcon().trim())) {
                holder.setIconDrawable(FILES.loadDrawable(tag.getIcon()));
            } else if (tagResId > 0) {
                holder.setIconResource(tagResId);
            } else {
                holder.setIconResource(R.drawable.hb_ic_tag);
            }


        } else if (item instanceof LightBulbs) {
            LightBulbs bulb = (LightBulbs) item;

            holder.setPower(bulb.isPowerOn());
            holder.powerCheckBox.setTag(item);
            if (mCheckChangedListener != null) {
                holder.powerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        holder.levelSeekBar.setEnabled(checked);

                        if (mCheckChangedListener != null) {
                            mCheckChangedListener.onCheckedChanged(compoundButton, checked);
                        }

                    }
                });


            }

            // The title carries the bulb so the long-click listener, which may be null, can read
            // which bulb was pressed.
            holder.titleView.setTag(item);
            holder.titleView.setText(bulb.getName());
            holder.titleView.setLongClickable(true);
            holder.titleView.setOnLongClickListener(mNameLongClickListener);

            holder.levelSeekBar.setProgress(bulb.getLevelPercent());
            holder.levelSeekBar.setTag(item);
            // The seek bar is enabled only while the bulb is on, matching what the checkbox
            // wrapper does when power is toggled.
            holder.levelSeekBar.setEnabled(bulb.isPowerOn());
            if (mSeekBarListener != null) {
                holder.levelSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
            }
            // A non-blank path loads a file drawable. Otherwise a positive hardware icon id is
            // used, and failing that the holder keeps the default bulb icon set in its
            // constructor.
            if (bulb.getIcon() != null && !"".equals(bulb.getIcon().trim())) {
                holder.setIconDrawable(FILES.loadDrawable(bulb.getIcon()));
            } else {
                int resId = bulb.getBulbHardwareIconResourceId(holder.itemView.getContext());
                if (resId > 0) {
                    holder.setIconResource(resId);
                }
            }
        }

    }

    @Override
    protected TargetViewHolder createHolder(View view) {
        return new TargetViewHolder(view);
    }

    /**
     * Returns null for a null view or when the view's context is not an HbMainActivity; the
     * ClassCastException is printed and swallowed.
     */
    protected static HbMainActivity getMainActivity(View v) {
        if (v != null) {
            try {
                return (HbMainActivity) v.getContext();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each constant carries a fixed code, Bulb 0 and Tags 1, read through getCode; values caches
     * the array returned by values().
     */
    public enum TargetType {

        Bulb(0),
        Tags(1);
        public static final LightTargetListAdapter.TargetType values[] = values();

        private int code = 0;

        private TargetType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Looks up the row's views once and keeps iconResId as the last resource shown, or 0 after a
     * drawable was set.
     */
    public static class TargetViewHolder extends ViewHolderBase {
        public final TextView titleView;
        public final CheckBox powerCheckBox;
        public final SeekBar levelSeekBar;
        public final ImageView iconView;
        public DataObjectBase item;
        public int iconResId = R.drawable.hb_ic_bulb;

        public TargetViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.list_bulb_title);
            powerCheckBox = (CheckBox) view.findViewById(R.id.list_bulb_power);
            levelSeekBar = (SeekBar) view.findViewById(R.id.list_bulb_seekbar);
            // A max of 100 makes progress a direct percentage, matching getLevelPercent.
            levelSeekBar.setMax(100);
            iconView = (ImageView) view.findViewById(R.id.list_bulb_icon);
            iconView.setOnClickListener(mOnIconClickListener);
            setIconResource(iconResId);
        }

        public void setPower(boolean on) {
            powerCheckBox.setChecked(on);
        }

        public void setIconResource(int iconDrawableResourceId) {
            // Non-positive ids are ignored, so the current icon stays. The drawable is cleared
            // first so the resource replaces any file-loaded image.
            if (iconDrawableResourceId > 0) {
                iconResId = iconDrawableResourceId;
                iconView.setImageDrawable(null);
                iconView.setImageResource(iconResId);
            }
        }

        public void setIconDrawable(Drawable iconDrawable) {
            // Zeroing iconResId records that the icon now comes from a drawable rather than a
            // resource.
            iconResId = 0;
            iconView.setImageResource(0);
            iconView.setImageDrawable(iconDrawable);
        }
    }

}
