/*
 * Shows a selectable list of targets and lets the user pick some of them. The list holds tags,
 * schedule targets, or, in tag-cloud mode, suggested tag names. The adapter owns the selection,
 * and onItemClick adds or removes rows from it. In tag-cloud mode each change is also mirrored
 * into an edit text as a comma-separated name list. The owner sets mode, menu, choice mode,
 * pre-selection and unselectable ids before the fragment is created. When the done or next menu
 * item is pressed, or the fragment goes to the back stack, notifyListener reports the selected
 * bulb together with the selected targets and names.
 */
package com.dalvinix.homebrite.uil.fragments.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;
import com.dalvinix.homebrite.feitlib.TagCloud;
import com.dalvinix.homebrite.uil.activities.HbMainActivity;
import com.dalvinix.homebrite.uil.data.ListAdapterBase;
import com.dalvinix.homebrite.uil.data.TargetSelectListAdapter;
import com.dalvinix.homebrite.uil.fragments.base.DeviceListFragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TargetSelectListFragment extends DeviceListFragmentBase
        implements AdapterView.OnItemClickListener
{
    /**
     * Chooses the data source that onResume loads in default mode: Targets loads schedule targets
     * and Tags, the default, loads stored tags. Tags also marks the fragment dirty on every
     * selection change.
     */
    public static enum SelectionType {
        Tags (0), Targets(1);

        /**
         * Caches the enum constants once so callers can index them by code without a fresh
         * values() copy each time.
         */
        public static final SelectionType[] values = SelectionType.values();
        private int code = -1;
        
        SelectionType (int code) {
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }
    }
    
    // region Members 
    protected OnTargetSelectionDoneListener mTargetSelectionDoneListener;
    /**
     * At most one listener of each kind is held, and notifyListener calls each one that is set.
     */
    protected OnTagEditingDoneListener mTagEditingDoneListener;
    protected TargetSelectListAdapter mAdapter;
    /**
     * Holds the list last passed to obtainAdapter, sorted in place there.
     */
    protected List<TargetBase> mTargetDataset;
    /**
     * Holds the row most recently clicked, whether it was selected or unselected.
     */
    protected TargetBase mSelectedTag;
    /**
     * Holds a selection set before the adapter exists; obtainAdapter hands it to the adapter when
     * it builds one.
     */
    protected ArrayList<TargetBase> mSelectedTargets;
    /**
     * Assigned only when onCreateView inflates the tag-cloud layout, so it stays null in default
     * mode.
     */
    protected EditText mEditText;
    /**
     * Not used for selection here; it is only handed back to the listeners.
     */
    protected LightBulbs mSelectedBulb;
    protected SelectionType mSelectionType = SelectionType.Tags;

    /**
     * Applied to the list view in onCreateView, so changes made through setChoiceMode before the
     * view exists still take effect.
     */
    protected int mChoiceMode = ListView.CHOICE_MODE_MULTIPLE;
    
    /**
     * Rows whose id is in this list refuse selection in onItemClick; a null list means every row
     * is selectable.
     */
    protected ArrayList<Integer> mUnselectableTargetIds = new ArrayList<Integer>();

    /**
     * True after a click selected a row, false after it unselected one or was refused.
     */
    protected boolean mRowSelected = false;
    protected boolean mShowCreateOption = true;
    /**
     * Zero means no custom menu, so onCreate falls back to the done menu.
     */
    protected int mOptionsMenu = 0;
    /**
     * Set to TagCloud only through setTargetMode, which also hides the create option.
     */
    protected TargetSelectListAdapter.TargetMode mTargetMode = TargetSelectListAdapter.TargetMode.Default;

    // endregion
    
    public TargetSelectListFragment() {
        // Starts with an empty inherited menu list; onCreate clears it again before adding its own
        // menu.
        mMenuRes.clear();
    }
    
    private HbMainActivity getMainActivity() {
        return ((HbMainActivity)getActivity());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuRes.clear();
        // setMenu must run before onCreate for a custom menu to replace the default done menu.
        if (mOptionsMenu == 0)
            addOptionsMenu(R.menu.menuitem_done );
        else
            addOptionsMenu(mOptionsMenu);
        // The listener reacts to both the done and the next item ids, so either kind of menu
        // finishes the selection.
        addMenuListener(mDoneListener );

    }
    
    /**
     * Remembers the action bar title seen the first time the view was created, so later view
     * creations can put it back.
     */
    private String mTitle;

    @Override
    public ListAdapterBase obtainAdapter(FragmentManager fm, List<? extends DataObjectBase> data)
    {
        // The data must really be an ArrayList of TargetBase; it is sorted in place, so the
        // caller's list is reordered too.
        mTargetDataset = (ArrayList<TargetBase>)data;
        Collections.sort(mTargetDataset);
        // The adapter is built only on the first call, from the mode, pre-selection, create option
        // and unselectable ids known at that moment; later calls return the same adapter.
        if (mAdapter == null) {
            mAdapter = new TargetSelectListAdapter<TargetBase>(R.layout.listitem_targets, mTargetDataset);
            
            mAdapter.setTargetMode(mTargetMode);

            if (mSelectedTargets != null)
                mAdapter.setSelectedTargets(mSelectedTargets, true);
            mAdapter.setShowCreateInList(mShowCreateOption);

            mAdapter.setUnselectableTargetIds(mUnselectableTargetIds);
        }
        return mAdapter;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root;
         
        // The layout depends on the mode, so setTargetMode must be called before the view is
        // created.
        if (TargetSelectListAdapter.TargetMode.Default == mTargetMode) {
            root = super.onCreateView(inflater, container, savedInstanceState);
        }
        else {
            // Tag-cloud mode uses its own layout, which holds both the list and the name edit
            // text, and fills in the views the base class would otherwise set.
            root = inflater.inflate(R.layout.fragment_newtag, container, false );
            mView = root;
            mListView = (ListView)root.findViewById(R.id.list_tagcloud);
            mEditText = (EditText)root.findViewById(R.id.newtag_name);
            
            if (mNoPadding)
                mListView.setPadding(0,0,0,0);
        }

        if (getListView() != null)
            getListView().setOnItemClickListener(this);
        
        // On the first creation the current title is recorded; when the view is rebuilt, for
        // example on returning from the back stack, it is restored.
        if (mTitle == null)
            mTitle = (String)getActivity().getActionBar().getTitle();
        else
            getActivity().getActionBar().setTitle(mTitle);
        
        mListView.setChoiceMode(mChoiceMode);
        return root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Default mode loads data by selection type, while tag-cloud mode always shows the
        // suggestion list from resources.
        if (TargetSelectListAdapter.TargetMode.Default == mTargetMode) {
            switch (mSelectionType) {
                case Targets:
                    refreshTargets();
                    break;
                default:
                    refreshTags();
                    break;
            }
        }
        else
            refreshDefaults();        
    }

    @Override
    public boolean onSaveBeforeBackstack() {
        super.onSaveBeforeBackstack();
        // Leaving for the back stack counts as finishing, so the listeners get the current
        // selection; the true result comes after them.
        notifyListener();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onItemClick(AdapterView<?> row, View view, int index, long id)
    {
        // clicks are handled here unless a listener is set and consumes them
        if (mListItemClickedListener != null
                && mListItemClickedListener.onListItemClicked(this,  row, view, index, id))
            return;

        // get the view holder and its current selection state
        TargetSelectListAdapter.ItemHolder holder = (TargetSelectListAdapter.ItemHolder)view.getTag();
        // The holder's own flag decides whether this click selects or unselects, not the list
        // view's checked state.
        boolean isChecked = holder.isSelected();
        mSelectedTag = mAdapter.getItem(index);
        
        if (isChecked == false) {
            int choiceMode = mListView.getChoiceMode();
            // In single choice mode any earlier selection is dropped first, so at most one target
            // stays selected.
            if (ListView.CHOICE_MODE_SINGLE == choiceMode && mAdapter.getSelectedTargets().size() > 0) {
                try {
                    TargetBase selectedItem = (TargetBase)mAdapter.getSelectedTargets().get(0);
                    if (selectedItem != null) {
                        mAdapter.removeSelectedTarget(selectedItem);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
            }
        
            // A null id list accepts every row; otherwise the clicked row's id must be absent from
            // it.
            boolean isSelectable = mUnselectableTargetIds == null || mUnselectableTargetIds.contains(mSelectedTag.getId()) == false;
            if (isSelectable) {
                // A false return from the adapter is reported with the max-tags message instead of
                // selecting the row.
                if (mAdapter.addSelectedTarget(mSelectedTag)) {
                    if (SelectionType.Tags == mSelectionType) {
                        setDirty(true);
                    }

                    holder.setSelected(true);
                    // isChecked is false on this path, so this always sets mRowSelected to true.
                    mRowSelected = !isChecked;
            
                    // if the edit text has been set, then append the tag that was clicked
                    if (mEditText != null && mRowSelected == true) {                        
                        
                        // Appends with the ", " separator that getSelectedTargetNames splits on;
                        // for example "red" plus a click on "blue" gives "red, blue".
                        String tags = mEditText.getText().toString().isEmpty() == false
                            ? mEditText.getText().toString() + ", " + mSelectedTag.getName()
                            : mSelectedTag.getName() ;
                        
                        mEditText.setText(tags);
                    }
                }
                else {
                    String message = String.format(Locale.US, 
                                        getString(R.string.max_tags_message),
                                        (20) );
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT ).show();
                }
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.schedule_full), 
                        Toast.LENGTH_SHORT).show();
                // A refused row leaves the adapter's selection unchanged and clears the selected
                // flag.
                mRowSelected = false;
            }
        }
        else {
            // Unselecting only changes the view and the edit text when the adapter actually held
            // the row.
            if (mAdapter.removeSelectedTarget(mSelectedTag)) {
                if (SelectionType.Tags == mSelectionType) {
                    setDirty(true);
                }
                
                holder.setSelected(false);
                // isChecked is true on this path, so this sets mRowSelected to false.
                mRowSelected = !isChecked;        
            
                // User is unselecting, if the edit text is set, then remove the element
                if (mEditText != null) {
                    // remove the unselected tag from the edit text
                    String newTags = TagCloud.clearTagFromList(mSelectedTag.getName(), mEditText.getText().toString() );
                    mEditText.setText(newTags);
                }
            }
        }
    }    

    protected void notifyListener() {
        // Clears the dirty flag before reporting, so a finished selection no longer counts as
        // unsaved.
        setDirty(false);
        
        if (mTargetSelectionDoneListener != null)
            mTargetSelectionDoneListener.onTargetSelectionDone(mSelectedBulb, getSelectedTargets());
        
        if (mTagEditingDoneListener != null) {
            // The keyboard is hidden before the tag names are read and reported.
            if (mEditText != null)
                hideSoftKeyboard(mEditText);
            mTagEditingDoneListener.onTagEditingDone(mSelectedBulb, getSelectedTargetNames());
        }
    }
    
    /**
     * Returning false for other item ids leaves them for other handlers.
     */
    private MenuItem.OnMenuItemClickListener mDoneListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = false;
            
            if (menuItem.getItemId() == R.id.done 
                    || menuItem.getItemId() == R.id.next) {
                notifyListener();
                handled = true;
            }
                    
            return handled;
        }
    };    

    public static interface OnTargetSelectionDoneListener {
        public void onTargetSelectionDone(LightBulbs bulb, ArrayList<TargetBase> selectedTarget);
    }
    
    public static interface OnTagEditingDoneListener {
        public void onTagEditingDone(LightBulbs bulb, ArrayList<String> selectedTargets);
    }
    
    /**
     * Updates the adapter right away when it exists; otherwise obtainAdapter applies the list
     * later.
     */
    public TargetSelectListFragment setUnselectableTargetIds(ArrayList<Integer> unselectableTargets) {
        mUnselectableTargetIds = unselectableTargets;
        if (mAdapter != null)
            mAdapter.setUnselectableTargetIds(unselectableTargets);
        return this;
    }
    
    public TargetSelectListFragment setTargetMode(boolean tagCloudMode) {
        // Only true changes the mode; passing false leaves whatever mode is already set.
        if (tagCloudMode == true) {
            mTargetMode = TargetSelectListAdapter.TargetMode.TagCloud;
            setShowCreateOption(false);
        }
        return this;
    }
    
    public void setMenu(int menuRes) {
        mOptionsMenu = menuRes;
    }
    
    public TargetSelectListFragment setShowCreateOption(boolean showCreate) {
        this.mShowCreateOption = showCreate;
        if (mAdapter != null) {
            mAdapter.setShowCreateInList(this.mShowCreateOption);
            mAdapter.notifyDataSetChanged();
        }
        return this;
    }
    
    public TargetSelectListFragment setSelectionType(SelectionType type) {
        this.mSelectionType = type;
        return this;
    }
    
    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        if (mListView != null)
           mListView.setChoiceMode(choiceMode);
    }

    public void setOnTagListDoneEditingListener(OnTargetSelectionDoneListener listener ) {
        mTargetSelectionDoneListener = listener;
    }
    
    public void setOnTagEditingDoneListener(OnTagEditingDoneListener listener) {
        mTagEditingDoneListener = listener;
    }

    public void refreshTags() {
        // Loads tags asynchronously without the all entry; the list fills when the callback
        // delivers the results.
        DataObjectBase.selectDataObjects(new Tags().setIncludeAllInResults(false),
            new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
                @Override
                public void onDataObjectResult(ArrayList<Tags> results)
                {
                    setAdapterData(results);
                }
            });       
    }
    
    public void refreshTargets() {
        // Loads the schedule targets synchronously and passes them straight to the adapter data.
        ArrayList<TargetBase> targets = TargetBase.getScheduleTargets();
        setAdapterData( targets );
    }
    
    public void refreshDefaults() {
        ArrayList<TargetBase> targets = new ArrayList<TargetBase>();
        // Wraps each suggestion string from resources in a new Tags object so the list can treat
        // it like any other target.
        String[] defaults = getResources().getStringArray(R.array.tag_suggestions_list);
        for (String tag : defaults) {
            Tags t = new Tags(tag);
            targets.add(t);
        }
        setAdapterData(targets);
    }
    
    public ArrayList<TargetBase> getSelectedTargets() {
        // Before the adapter exists this returns a fresh empty list rather than a pending
        // mSelectedTargets.
        return mAdapter != null ? mAdapter.getSelectedTargets() : new ArrayList<TargetBase>();
    }

    public ArrayList<String> getSelectedTargetNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        // Rebuilds the names from the edit text, not from the adapter, so it needs the tag-cloud
        // layout. For example "red, blue" gives [red, blue], and an empty text gives one empty
        // string.
        String[] tagNames = mEditText.getText().toString().split(", ");
        for (String tag : tagNames) {
            names.add(tag);
        }
        return names;
    }
    
    public boolean setSelectedTargets(ArrayList<TargetBase> selectedTargets) {
        boolean result = true;
        // The pre-selection is stored and sorted even when it cannot be applied yet.
        mSelectedTargets = TargetBase.preventNullTargetList(selectedTargets);
        Collections.sort(mSelectedTargets);
        if (mAdapter != null) {
            try {
                mAdapter.setSelectedTargets(mSelectedTargets, true);
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        else
            result = false;
        return result;
    }
    
    public boolean appendSelectedTargets(ArrayList<TargetBase> additionalTargets) {
        boolean result = true;
        
        // get the orignal tags
        ArrayList<TargetBase> originalTargets = getSelectedTargets() != null
                ? getSelectedTargets()
                : new ArrayList<TargetBase>();

        // make sure the additional targets are not null
        additionalTargets = DataObjectBase.preventNullList(additionalTargets);
            
        // combine the original and additional targets
        mSelectedTargets = new ArrayList<TargetBase>(originalTargets);
        // Skips duplicates by equality; for example [A, B] plus [B, C] becomes [A, B, C] before
        // sorting.
        for (TargetBase tag : additionalTargets) {
            if (mSelectedTargets.contains(tag) == false)
                mSelectedTargets.add(tag);
        }
            
        // sort
        Collections.sort(mSelectedTargets);
            
        // As in setSelectedTargets, false means the merged list is only stored, or that the
        // adapter threw while taking it.
        if (mAdapter != null) {
            try {
                mAdapter.setSelectedTargets(mSelectedTargets, true);
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        else
            result = false;
            
        return result;      
    }
    
    public void setSelectedBulb(LightBulbs selectedBulb) {
        mSelectedBulb = selectedBulb;
    }
    
    public LightBulbs getSelectedBulb() { 
        return mSelectedBulb;
    }
    
}
