/*
 * Models one tag, read from the "vw_tags" view, on top of the shared group fields of GroupBase.
 * Static helpers build SQL and run it through a throwaway Tags instance, and each row comes back
 * through cloneFromHashMap. Column names and table info are cached in static fields, so every Tags
 * instance shares them. updateIsScene and rename write straight to the "groups" base table.
 * getDefaultIconResourceId picks an icon by matching the tag name against two resource string
 * arrays, which are loaded once and cached.
 */
package com.dalvinix.homebrite.dal.models;

import android.content.Context;

import com.dalvinix.homebrite.R;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.GroupBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Logger;

public class Tags extends GroupBase {
    protected final static String TABLE_NAME = "vw_tags";

    /**
     * Shared by all Tags instances; getStaticFieldNames fills it lazily the first time it is found
     * null or empty.
     */
    protected static HashSet<String> TABLE_COLUMNS = new HashSet<>();
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<>();
    /**
     * The names and icons are parallel arrays: the icon for entry i of mTagNames is entry i of
     * mTagIcons. They are loaded on the first icon lookup that needs them.
     */
    protected static String[] mTagNames = null;
    protected static String[] mTagIcons = null;

    /**
     * Only matters when mId <= 0. Then true lets getSelectObjectsSql return the row with _id 0,
     * and false leaves it out.
     */
    protected boolean mIncludeAllInResults = true;
    /**
     * Defaults to 0, and getFieldHashMap writes tag_index whenever it is >= 0, so the default is
     * stored unless set negative.
     */
    protected int mTagIndex = 0;
    protected long mSyncedDate = 0;
    /*
     * Constructors
     */
    public Tags() {

    }

    public Tags(Tags tag) {
        super(tag);
    }

    /**
     * An id of -1 marks a tag that is not yet stored; saveTag replaces it with the inserted id.
     */
    public Tags(String name) {
        super(-1, name, "000000", DEFAULT_COLOR_TEMP, DEFAULT_LEVEL, 0, false, true, 0, null);
    }

    public Tags(String name, int power_state_counter, String icon) {
        super(-1, name, "000000", DEFAULT_COLOR_TEMP, DEFAULT_LEVEL, 0, false, true, power_state_counter, icon);
    }

    public Tags(int _id, String name, int power_state_counter, String icon) {
        super(_id, name, "FFFFFF", DEFAULT_COLOR_TEMP, DEFAULT_LEVEL, 0, false, true, power_state_counter, icon);
    }

    /*
     * Public Methods
     */
    public boolean updateIsScene() {
        // Recomputes is_scene for every row of the groups table, not just this one: 1 when the
        // row's _id appears in vw_tag_scenes, else 0.
        String sqlSetTagIsScene = sprintf(
                "UPDATE \"%s\" SET is_scene = CASE WHEN _id IN (SELECT s.group_id FROM vw_tag_scenes AS s) THEN 1 ELSE 0 END",
                GroupBase.BASE_TABLE_NAME);
        AtomicInteger rowsAffected = new AtomicInteger(0);
        boolean result = executeNonQuery(sqlSetTagIsScene, rowsAffected);
        Logger.info(TAG, "Updated groups %s set tags: %d", String.valueOf(result), rowsAffected.get());
        // Reads back only this tag's freshly computed flag so mIsScene matches the table.
        sqlSetTagIsScene = sprintf("SELECT is_scene FROM \"%s\" WHERE _id = %d", GroupBase.BASE_TABLE_NAME,mId);
        int isScene = executeScalarInt(sqlSetTagIsScene);
        if(isScene > 0) {
            mIsScene = true;
        } else {
            mIsScene = false;
        }

        return mIsScene;
    }

    public boolean saveTag() {
        boolean result = false;
        // Only a positive returned id is taken. Otherwise the current id is kept and false is
        // returned.
        int tagId = insertOrIgnoreInsertId(getFieldHashMap());
        if (tagId > 0) {
            setId(tagId);
            result = true;
        }
        return result;
    }

    /**
     * Returns this so the call can be chained before a query.
     */
    public Tags setIncludeAllInResults(boolean includeAllInResults) {
        mIncludeAllInResults = includeAllInResults;
        return this;
    }

    public int getTagIndex() {
        return this.mTagIndex;
    }

    public void setTagindex(int tagIndex) {
        this.mTagIndex = tagIndex;
    }

    public long getSyncedDate() {
        return this.mSyncedDate;
    }

    public void setSyncedDate(long synced) {
        this.mSyncedDate = synced;
    }

    public void getBulbs(DataObjectBase.OnDataObjectResultListener<ArrayList<LightBulbs>> listener) {
        LightBulbs.getAllBulbsForTag(getId(), listener);
    }

    public ArrayList<TagStates> getTagStates() {
        return TagStates.getAllTagStatesOfTag(mId);
    }

    /**
     * A negative index from the lookup is ignored, keeping the current mTagIndex.
     */
    public void populateTagIndex(int syncBulbId) {
        int tagIndex = getBulbTagIndex(mId, syncBulbId);
        if (tagIndex >= 0) {
            this.mTagIndex = tagIndex;
        }
    }

    public String getAssignedSelectObjectsSql() {
        // Limits the rows to tags that have at least one row in group_states.
        String sql = sprintf("SELECT * FROM \"%s\" AS g WHERE EXISTS(SELECT 1 FROM group_states AS gs WHERE gs.group_id = g._id)",
                getTableName());
        return sql;
    }

    public static int getDefaultIconResourceId(Context ctx, Tags tag) {
        return getDefaultIconResourceId(ctx, tag.getName());
    }

    /**
     * Returns 0 when either argument is null or nothing matches. "All", in any case, maps to
     * ic_groups. Otherwise the first suggestion found inside the lowercased tag name is used, as
     * long as its drawable resolves. For example, "Kitchen Lights" would match a suggestion
     * "kitchen".
     */
    public static int getDefaultIconResourceId(Context ctx, String tagName) {
        int resId = 0;
        if (tagName != null && ctx != null) {
            if (tagName.equalsIgnoreCase("All")) {
                resId = R.drawable.ic_groups;
            } else {
                // Loaded once and kept in static fields, so later calls with any Context reuse the
                // same arrays.
                if (mTagNames == null || mTagIcons == null) {
                    mTagNames = ctx.getResources().getStringArray(R.array.tag_suggestions_list);
                    mTagIcons = ctx.getResources().getStringArray(R.array.tag_default_drawable);
                }

                if (mTagNames != null && mTagIcons != null) {
                    int idx = 0;
                    for (String tagMatcher : mTagNames) {
                        if (tagName.toLowerCase().contains(tagMatcher.toLowerCase())) {
                            resId = ctx.getResources().getIdentifier(mTagIcons[idx], "drawable", ctx.getPackageName());
                            // getIdentifier returns 0 for an unknown drawable name, so the search
                            // goes on to later matching suggestions.
                            if (resId > 0) {
                                break;
                            }
                        }

                        // Advanced for every entry, matched or not, so idx stays aligned with the
                        // icon array.
                        idx++;
                    }
                }
            }
        }

        return resId;
    }

    /*
     * Static Methods
     */
    public static void getAllTagsOfBulb(int mBulbId, final DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>> listener) {
        // Returns the tag rows linked to one bulb via vw_bulb_tags. If the listener is null, the
        // results are dropped.
        String sql = sprintf("SELECT DISTINCT * FROM %s WHERE device_id = %d", "vw_bulb_tags", mBulbId);
        // The empty instance only runs the query; each row becomes a new Tags through
        // cloneFromHashMap.
        Tags emptyObj = new Tags();
        emptyObj.executeDataObjectRecordset(sql, new DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>>() {
            @Override
            public void onDataObjectResult(ArrayList<Tags> results) {
                if (listener != null) {
                    Logger.debug(GroupBase.TAG, "Bulb tags are: %s", results);
                    listener.onDataObjectResult(results);
                }
            }
        });
    }

    public static String getAllAssignedSql() {
        // The row with _id 0 is always included, plus every tag with a group_states row. tag_index
        // falls back to 0. orderby is NULL for _id 0, so that row sorts first under SQLite's
        // ascending order, and the others follow by name.
        return "SELECT DISTINCT t.*, " +
                    "COALESCE((SELECT ts.tag_index FROM group_states AS ts WHERE ts.group_id = t._id), 0) AS tag_index, " +
                    "CASE WHEN t._id = 0 THEN NULL ELSE t.group_name END AS orderby " +
                "FROM vw_tags AS t " +
                "WHERE t._id = 0 OR EXISTS(SELECT 1 FROM group_states AS gs WHERE gs.group_id = t._id) " +
                "ORDER BY orderby";
    }

    /**
     * The blocking form of the query; the overload below hands the rows to a listener instead.
     */
    public static ArrayList<Tags> getAllAssignedTags() {
        String sql = getAllAssignedSql();
        Tags emptyObj = new Tags();
        return (ArrayList<Tags>) emptyObj.executeDataObjectRecordset(sql);
    }

    public static void getAllAssignedTags(final DataObjectBase.OnDataObjectResultListener<ArrayList<Tags>> listener) {
        String sql = getAllAssignedSql();
        Tags emptyObj = new Tags();
        emptyObj.executeDataObjectRecordset(sql, listener);
    }

    public static int getBulbTagIndex(int tagId, int bulbId) {
        // Looks up the tag_index stored for this tag and bulb pair in vw_tag_states.
        String sql = sprintf("SELECT tag_index FROM vw_tag_states WHERE _id = %d AND device_id = %d", tagId, bulbId);
        int syncedId = executeScalarInt(sql, 0);
        return syncedId;
    }

    public static boolean hasTags() {
        String sql = "SELECT COUNT(0) AS ct FROM vw_tags";
        // Counts every row of vw_tags, so any row at all makes this return true.
        int ct = executeScalarInt(sql);
        Logger.info(TAG, "Found existing tags: %d", ct);
        return ct != 0;
    }

    /*
     * Overridden Methods
     */
    @Override
    protected void setStaticFieldNames(HashSet<String> fieldNames) {
        TABLE_COLUMNS = fieldNames;
    }

    @Override
    protected HashSet<String> getStaticFieldNames() {
        // Lazy initialization, triggered by both null and an empty set.
        if (TABLE_COLUMNS == null || TABLE_COLUMNS.size() == 0) {
            setStaticFieldNames(initializeFieldNames());
        }

        return TABLE_COLUMNS;
    }

    @Override
    public HashMap<String, String> getFieldHashMap() {
        HashMap<String, String> fieldhMap = super.getFieldHashMap();
        // synced is written only when positive, so an unset date of 0 never overwrites a stored
        // value.
        if (mTagIndex >= 0) {
            fieldhMap.put("tag_index", String.valueOf(mTagIndex));
        }

        if (mSyncedDate > 0) {
            fieldhMap.put("synced", String.valueOf(this.mSyncedDate));
        }

        return fieldhMap;
    }

    @Override
    protected Tags cloneFromHashMap(HashMap<String, String> fieldMap) {
        // The receiver is scratch space: each row overwrites its fields, then the copy constructor
        // builds the object that is returned.
        loadFromHashMap(fieldMap);
        return new Tags(this);
    }

    @Override
    public Tags loadFromHashMap(HashMap<String, String> fieldMap) {
        if (fieldMap != null) {
            super.loadFromHashMap(fieldMap);

            // A missing tag_index resets the index to 0, while a missing synced keeps the current
            // date.
            mTagIndex = fieldMap.containsKey("tag_index") ? parseInt(fieldMap.get("tag_index"), 0) : 0;
            mSyncedDate = fieldMap.containsKey("synced") ?
                    parseLong(fieldMap.get("synced"), this.mSyncedDate) : this.mSyncedDate;

        }

        return this;
    }

    @Override
    public String getSelectObjectsSql() {
        String sql;
        // With no id this lists tags. With mIncludeAllInResults true the filter is "_id > -1",
        // which includes _id 0; with it false the filter is "_id > 0". A positive id selects just
        // that row.
        if (mId <= 0) {
            int includeId = mIncludeAllInResults ? -1 : 0;
            sql = sprintf("SELECT * FROM \"%s\" WHERE _id > %d ORDER BY 1", getTableName(), includeId);
        } else {
            sql = sprintf("SELECT * FROM \"%s\" WHERE _id = %d ORDER BY 1", getTableName(), mId);
        }

        return sql;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    @Override
    protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
        return TABLE_INFO;
    }

    @Override
    protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfo) {
        TABLE_INFO = tableInfo;
    }

}
