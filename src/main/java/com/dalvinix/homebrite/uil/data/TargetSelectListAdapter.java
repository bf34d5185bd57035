/*
 * Backs a list for choosing targets such as tags or bulbs, optionally with a "create" row at
 * position 0 that shifts every data position by one. Selection is kept in a list capped at
 * MAX_TAGS unless the mode is TagCloud, and targets whose ids are in the unselectable list get
 * disabled styling. getView either draws the create row or binds a target's title, selection
 * background and icon. The icon comes from a file path or, for a blank name, from a type default.
 * ItemHolder stores selection as "1" or "0" in the title view's tag.
 */
package com.dalvinix.homebrite.uil.data;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.bll.helpers.FILES;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.TargetBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppManager;

public class TargetSelectListAdapter<T extends TargetBase> extends ListAdapterBase<T, TargetSelectListAdapter.ItemHolder> {
    public static final String TAG = TargetSelectListAdapter.class.getSimpleName();
    /**
     * These constants are resource ids. The background ones go to setBackgroundResource, and the
     * foreground one is resolved through getColor.
     */
    public static final int UNSELECTED_COLOR             = android.R.color.transparent;
    public static final int SELECTED_COLOR               = R.color.list_background_selected;
    public static final int UNSELECTED_FOREGROUND_COLOR  = R.color.list_text_unselectable;
    public static final int UNSELECTABLE_BACKGROUND_COLOR        = R.color.list_background_unselectable;

    /**
     * The cap is enforced by setSelectedTargets and addSelectedTarget only while the mode is not
     * TagCloud.
     */
    public static final int MAX_TAGS = 20;

    /**
     * Membership is decided by contains, so the targets' equals method defines what counts as
     * selected.
     */
    protected ArrayList<T> mSelectedTargets = new ArrayList<>();
    /**
     * The ids are matched against target.getId(). The setter may store null, which bind checks
     * for.
     */
    protected ArrayList<Integer> mUnselectableTargetIds = new ArrayList<>();
    protected TargetMode                   mTargetMode;
    /**
     * When true, position 0 is the create row and data item n sits at position n + 1.
     */
    protected boolean mShowCreateInList = true;

    public enum TargetMode {
        Default,
        TagCloud
    }

    public TargetSelectListAdapter(int itemLayoutId) {
        this(itemLayoutId, null);
    }

    public TargetSelectListAdapter(int itemLayoutId, List<T> data) {
        this(itemLayoutId, data, true);
    }

    public TargetSelectListAdapter(int itemLayoutId, List<T> data, boolean showCreate) {
        super(itemLayoutId, data);

        mTargetMode = TargetMode.Default;
        mShowCreateInList = showCreate;
    }

    /**
     * This delegates with the create row shown, then replaces the Default mode set by that
     * constructor.
     */
    public TargetSelectListAdapter(int itemLayoutId, List<T> data, TargetMode targetMode) {
        this(itemLayoutId, data, true);
        mTargetMode = targetMode;
    }

    @Override
    public int getCount() {
        // Example: with 3 targets and the create row shown, the count is 4.
        return (mShowCreateInList) ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public T getItem(int position) {
        if (mShowCreateInList) {
            // Example: with the create row, position 2 maps to data index 1, and position 0
            // returns null.
            return position == 0 ? null : super.getItem(position - 1);
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (mShowCreateInList && position == 0) {
            return 0; // This is only good if its called by list views with positions.
            // if its called for specific items by their item value then there's alot of room for failure.
        } else if (mShowCreateInList) {
            TargetBase tag = super.getItem(position - 1);
            // The position is used as the id when no item exists at that index.
            return (tag != null) ? tag.getId() : position;
        } else {
            TargetBase tag = super.getItem(position);
            return (tag != null) ? tag.getId() : position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemHolder holder = obtainHolder(convertView, parent);
        // The create row is reset to unselected so a recycled view does not keep the selection
        // styling of the target it showed before.
        if (mShowCreateInList && position == 0) {
            holder.title.setText(parent.getContext().getString(R.string.create_tag));
            holder.setSelected(false);
        } else {
            // getItem already applies the one-row shift, so bind receives the right target.
            bind(holder, getItem(position));
        }
        return holder.itemView;
    }

    @Override
    protected void bind(final ItemHolder holder, T target) {
        if (target != null) {
            holder.title.setText(target.getName());

            boolean isSelected = mSelectedTargets.contains(target);
            // setSelected runs first and restores the text colour and background; markUnselectable
            // then overrides both. Reversing the order would undo the unselectable styling.
            holder.setSelected(isSelected);

            if (mUnselectableTargetIds != null && mUnselectableTargetIds.contains(target.getId())) {
                holder.markUnselectable();
            }

            // A non-blank icon name is treated as a file path; a null or blank one selects a type
            // default.
            String fileName = target.getIcon();
            // A null or blank icon name falls back to a type default. A tag with no default
            // resource above 0 gets the generic tag icon.
            if (fileName == null || fileName.trim().equals("")) {
                // if its a tag check if there are device defaults
                if (target instanceof Tags) {
                    int iconResource = Tags.getDefaultIconResourceId(AppManager.getAppContext(), (Tags)target);
                    if (iconResource > 0) {
                        holder.setIconResource(iconResource);
                    } else {
                        holder.setIconResource(R.drawable.hb_ic_tag);
                    }
                } else if (target instanceof LightBulbs) {
                    int iconResource = ((LightBulbs)target).getBulbHardwareIconResourceId(holder.itemView.getContext());

                    if (iconResource > 0) {
                        // A bulb's hardware-specific icon is used when its resource id is above 0,
                        // and the generic bulb icon otherwise.
                        holder.setIconResource(iconResource);
                    } else {
                        holder.setIconResource(R.drawable.hb_ic_bulb);
                    }
                }
            } else {
                //Load image from path...
                holder.setIconDrawable(FILES.loadDrawable(fileName));
            }
        }
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new ItemHolder(view);
    }

    public void setUnselectableTargetIds(ArrayList<Integer> unselectableTargets) {
        // The list is stored as given, not copied, and null is accepted.
        this.mUnselectableTargetIds = unselectableTargets;
    }

    public void setTargetMode(TargetMode targetMode) {
        mTargetMode = targetMode;
    }

    public void setShowCreateInList(boolean showCreate) {
        mShowCreateInList = showCreate;
    }

    /**
     * Example: in Default mode, 21 targets throw and 20 are accepted. The caller's list becomes
     * the live selection, so later add and remove calls change that same list.
     */
    public void setSelectedTargets(ArrayList<T> selectedTargets, boolean notifyDataSetChanged) {
        if (MAX_TAGS < selectedTargets.size() && TargetMode.TagCloud != mTargetMode) {
            throw new RuntimeException(String.format(Locale.US, "Cannot have more than %d tags, or set target mode to TagCloud.", MAX_TAGS));
        } else {
            mSelectedTargets = selectedTargets;
        }
        if (notifyDataSetChanged)
            notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so changes to it alter the adapter's selection.
     */
    public ArrayList<T> getSelectedTargets() {
        return mSelectedTargets;
    }

    public ArrayList<String> getSelectedTargetNames() {
        ArrayList<String> tagNames = new ArrayList<>();

        // A null or empty selection yields an empty list of names.
        if (mSelectedTargets != null && !mSelectedTargets.isEmpty()) {
            for (T target : mSelectedTargets) {
                tagNames.add(target.getName());
            }
        }

        return tagNames;
    }

    public boolean removeSelectedTarget(T target) {
        // Matching uses equals, and only the first equal element is removed.
        if (mSelectedTargets.contains(target)) {
            mSelectedTargets.remove(target);
            return true;
        }
        return false;
    }

    public boolean addSelectedTarget(T target) {
        // A duplicate is rejected. Outside TagCloud, a target is also rejected once 20 are already
        // selected; either rejection returns false and leaves the list unchanged.
        if (!mSelectedTargets.contains(target) &&
            (mSelectedTargets.size() < MAX_TAGS || TargetMode.TagCloud == mTargetMode)) {
            mSelectedTargets.add(target);
            return true;
        }
        return false;
    }

    public boolean hasSelectedTarget(T target) {
        return mSelectedTargets.contains(target);
    }
    
    public static class ItemHolder extends ViewHolderBase {
        public final TextView  title;
        public final ImageView icon;
        public final LinearLayout    layout;
        public int iconResourceId = R.drawable.hb_ic_tag;
        private final ColorStateList defaultTitleColors;

        public ItemHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.list_tag_layout);
            title = (TextView) itemView.findViewById(R.id.list_target_title);
            icon = (ImageView) itemView.findViewById(R.id.list_target_icon);
            // The title's original colours are captured so setSelected can restore them after
            // markUnselectable has greyed the text. The field is null when the layout has no title
            // view.
            defaultTitleColors = (title != null) ? title.getTextColors() : null;

            // The tag icon is applied at creation. setIconResource does not null-check, so the
            // layout must contain the icon view.
            applyDefaultIcon();
        }

        public void markUnselectable() {
            if (title != null) {
                // An unselectable row is also tagged "0", so isSelected reports false for it.
                title.setTag("0");
                // the constant is a color resource id, so resolve it to a color value
                title.setTextColor(title.getContext().getResources().getColor(UNSELECTED_FOREGROUND_COLOR));
            }
            if (layout != null) {
                layout.setBackgroundResource(UNSELECTABLE_BACKGROUND_COLOR);
            }
        }

        public void setSelected(boolean isSelected) {
            if (title != null) {
                String tagState = isSelected ? "1" : "0";
                title.setTag(tagState);
                if (defaultTitleColors != null) {
                    title.setTextColor(defaultTitleColors);
                }
            }
            if (layout != null) {
                int resId = (isSelected) ? SELECTED_COLOR : UNSELECTED_COLOR;
                layout.setBackgroundResource(resId);
            }
        }

        public boolean isSelected() {
            // String.valueOf turns a missing tag into "null", so an untagged title reads as not
            // selected.
            return title != null && "1".equals(String.valueOf(title.getTag()).trim());
        }

        public void applyDefaultIcon() {
            setIconResource(iconResourceId);
        }

        public void setIconResource(int iconDrawableResourceId) {
            // The last applied id is remembered, so applyDefaultIcon reapplies it rather than the
            // tag icon.
            iconResourceId = iconDrawableResourceId;
            icon.setImageResource(iconDrawableResourceId);
        }

        public void setIconDrawable(Drawable iconDrawable) {
            iconResourceId = 0;
            icon.setImageDrawable(iconDrawable);
        }
    }
}
