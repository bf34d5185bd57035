/*
 * Lets the user type a comma-separated list of tags for one light bulb and reports them through
 * OnTagEditingDoneListener. onCreateView inflates the layout and inserts a TagCloud of
 * suggestions, loaded from a string-array resource set through setArguments before the view is
 * created. Tapping a suggestion adds it to or clears it from the text field. Tapping the done menu
 * item or saving before the back stack both call notifyListener. That method splits the text on
 * commas and passes the pieces, with the selected bulb, to the listener.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.feitlib.TagCloud;
import com.dalvinix.homebrite.uil.fragments.base.FragmentBase;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Logger;

/**
 * A fragment for editing tags against a light bulb.
 */
public class NewTagFragment extends FragmentBase
{

    /**
     * Interface to receive a callback when editing is finished.
     */
    public interface OnTagEditingDoneListener
    {
        /**
         * Receives the comma-split pieces exactly as typed, untrimmed, so "Kitchen, Porch" arrives
         * as "Kitchen" and " Porch"; the list is empty when the field is empty.
         */
        public void onTagsEntered(LightBulbs bulb, ArrayList<String> tag);
    }

    /**
     * String-array resource read by loadTagsFromStrings; 0 until setArguments supplies a nonzero
     * ID.
     */
    protected int mSuggestionsResId = 0;
    /**
     * Optional string resource whose text replaces the default cloud title; 0 means none.
     */
    protected int mTagCloudTitleResId = 0;
    protected LightBulbs mSelectedBulb;
    private EditText mTagText;
    private TagCloud mTagCloud;
    /**
     * Suggestions keyed from 1 in array order; null until loadTagsFromStrings succeeds.
     */
    private HashMap<Integer, String> mSuggestedTags;
    private OnTagEditingDoneListener mDoneEditingListener;
    private String mTagCloudTitle;

    private TagCloud.OnTagTappedListener mTagTappedListener = new TagCloud.OnTagTappedListener()
    {
        @Override
        public void onTagTapped(int id, String tagValue)
        {
            // Only ids handed to the cloud from mSuggestedTags are acted on.
            if (mSuggestedTags.containsKey(id))
            {
                String text = mTagText.getText().toString();

                // The tag is present when clearing it changes the text, so a tag inside a longer
                // entry does not count.
                if (text.equals(mTagCloud.clearTag(tagValue, text)))
                {
                    String newText = "";

                    // With a blank field the tag replaces the text; otherwise it is appended after
                    // ", ", so "Kitchen" plus "Porch" becomes "Kitchen, Porch".
                    if (!"".equals(text.trim()))
                    {
                        newText = text + ", ";
                    }

                    mTagText.setText(newText + tagValue);
                }
                else
                {
                    String newText = mTagCloud.clearTag(tagValue, mTagText.getText().toString());
                    mTagText.setText(newText);
                }
            }
        }
    };

    public NewTagFragment()
    {
        super();

        // mDoneListener is already set here because Java runs field initializers before the
        // constructor body, even though the field is declared lower down.
        addOptionsMenu(R.menu.menuitem_done);
        addMenuListener(mDoneListener);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {

        super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);

        mView = paramLayoutInflater.inflate(
                R.layout.fragment_newtag,
                paramViewGroup, false);
        mTagCloud = new TagCloud(getActivity());
        ((ViewGroup) mView).addView(mTagCloud, 1);

        mTagCloud.setOnTagTappedListener(mTagTappedListener);

        loadTagsFromStrings();

        if (mSuggestedTags != null && mSuggestedTags.size() > 0)
        {
            mTagCloud.setTitle(getString(R.string.suggested_tags)).setTags(mSuggestedTags);
        }
        else
        {
            // With no suggestions the cloud is hidden, but it stays in the layout.
            mTagCloud.setVisibility(View.GONE);
        }

        if (mTagCloudTitle != null)
        {
            mTagCloud.setTitle(mTagCloudTitle);
        }

        mTagText = (EditText) mView.findViewById(R.id.newtag_name);
        mTagText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mTagText.requestFocus();

        return mView;

    }

    @Override
    public boolean onSaveBeforeBackstack()
    {
        super.onSaveBeforeBackstack();
        // Going back also delivers the tags, so leaving the screen saves them as the done button
        // does.
        notifyListener();

        return true;
    }

    private void loadTagsFromStrings()
    {
        Resources res = getResources();

        try
        {
            // An ID with no matching array, including the default 0, makes getStringArray throw;
            // the exception is logged, the map keeps its earlier value, and onCreateView hides the
            // cloud when that value is null.
            String[] tags = res.getStringArray(mSuggestionsResId);
            mSuggestedTags = new HashMap<Integer, String>();

            if (tags != null)
            {
                int i = 0;

                for (String tag : tags)
                {
                    // Pre-increment numbers keys from 1, so {"Kitchen","Porch"} becomes
                    // {1:"Kitchen", 2:"Porch"}.
                    mSuggestedTags.put(++i, tag);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex.toString(), ex);
        }

        if (mTagCloudTitleResId != 0)
        {
            try
            {
                // The empty string is the fallback if the resource lookup returns nothing.
                mTagCloudTitle = res.getString(mTagCloudTitleResId, "");
            }
            catch (Exception ex)
            {
                Logger.error(TAG, ex.toString(), ex);
            }
        }
    }

    private MenuItem.OnMenuItemClickListener mDoneListener = new MenuItem.OnMenuItemClickListener()
    {

        @Override
        public boolean onMenuItemClick(MenuItem paramMenuItem)
        {
            hideSoftKeyboard(mTagText);
            notifyListener();

            return false;
        }
    };

    private void notifyListener()
    {
        // The fragment is marked clean before reporting, whichever path called this.
        setDirty(false);

        if (mDoneEditingListener != null)
        {
            // TextUtils.split returns an empty array for empty text, which leads to the empty-list
            // branch below.
            String[] tagArray = TextUtils.split(mTagText.getText().toString(), ",");

            if (tagArray != null && tagArray.length > 0)
            {
                ArrayList<String> tags = new ArrayList<String>(tagArray.length);

                for (String tag : tagArray)
                {
                    tags.add(tag);
                }

                mDoneEditingListener.onTagsEntered(
                        mSelectedBulb,
                        tags);
            }
            else
            {
                mDoneEditingListener.onTagsEntered(
                        mSelectedBulb,
                        new ArrayList<String>());
            }
        }
    }

    /**
     * Set a callback listener for when tag editing is done.
     */
    public void setOnTagEditingDoneListener(OnTagEditingDoneListener listener)
    {
        mDoneEditingListener = listener;
    }

    /**
     * Set the currently selected light bulb.
     */
    public void setSelectedBulb(LightBulbs bulb)
    {
        mSelectedBulb = bulb;
    }

    /**
     * Get the current light bulb.
     */
    public LightBulbs getSelectedBulb()
    {
        return mSelectedBulb;
    }

    /**
     * Set the resource ID for the array of tags.
     *
     * @param arrayResId the string array resource ID; 0 leaves the current one
     * @return this fragment
     */
    public NewTagFragment setArguments(int arrayResId)
    {
        // A zero ID keeps the earlier array, so setArguments(0, title) changes only the title.
        if (arrayResId != 0)
        {
            mSuggestionsResId = arrayResId;
        }

        return this;
    }

    public NewTagFragment setArguments(int arrayResId, int titleResId)
    {
        if (titleResId != 0)
        {
            mTagCloudTitleResId = titleResId;
        }

        return setArguments(arrayResId);
    }
}
