/*
 * Holds the fields shared by group-like records: a scene flag, an active flag and a counter, on
 * top of TargetBase. These records live in the "groups" table. getFieldHashMap and loadFromHashMap
 * turn the fields into string column values and back, and subclasses extend both. Two groups are
 * equal when their trimmed names match, ignoring case.
 */
package com.dalvinix.homebrite.dal.models.base;

import java.util.HashMap;

public abstract class GroupBase extends TargetBase {
    public static final String TAG = GroupBase.class.getSimpleName();
    protected static final String BASE_TABLE_NAME = "groups";

    protected boolean mIsScene = false;
    /**
     * Defaults to -1. The constructors store their power_state_counter argument here.
     */
    public int mCounter = -1;
    public boolean mIsActive = true;

    /*
     * Constructors
     */
    public GroupBase() {

    }

    /**
     * Copies through the getters into the ten-argument constructor.
     */
    public GroupBase(GroupBase tag) {
        this(tag.getId(),
                tag.getName(),
                tag.getHexColor(),
                tag.getColorTemp(),
                tag.getLevel(),
                tag.getPower(),
                tag.isScene(),
                tag.isActive(),
                tag.getCounter(),
                tag.getIcon());
    }

    /**
     * Passes -1 as the id, marking a group not yet stored.
     */
    public GroupBase(String name, String hexColor, int colorTemp, int level, int power, boolean isScene, boolean isActive,
                 int power_state_counter, String icon) {
        this(-1, name, hexColor, colorTemp, level, power, isScene, isActive, power_state_counter, icon);
    }

    public GroupBase(int _id, String name, String hexColor, int colorTemp, int level, int power, boolean isScene,
                 boolean isActive, int power_state_counter, int timer, String icon) {
        super(_id, name, hexColor, colorTemp, level, power, icon, timer);
        this.mIsScene = isScene;
        mIsActive = isActive;
        mCounter = power_state_counter;
    }

    public GroupBase(int _id, String name, String hexColor, int colorTemp, int level, int power, boolean isScene,
                 boolean isActive, int power_state_counter, String icon) {
        // Passes a timer of 0 to the full constructor.
        this(_id, name, hexColor, colorTemp, level, power, isScene, isActive, power_state_counter, 0, icon);
    }

    /*
     * Public Property Accessors
     */
    public boolean isActive() {
        return this.mIsActive;
    }

    public void setIsActive(boolean mActive) {
        this.mIsActive = mActive;
    }

    public boolean isScene() {
        return this.mIsScene;
    }

    public void setIsScene(boolean isScene) {
        this.mIsScene = isScene;
    }

    public int getCounter() {
        return this.mCounter;
    }

    public void setCounter(int mCounter) {
        this.mCounter = mCounter;
    }

    @Override
    public boolean rename(String newName) {
        boolean result = false;
        // A null or blank name is rejected with false, and mName is left unchanged. mName is set
        // before the update runs, so it changes in memory even if the SQL fails.
        if (newName != null && !"".equals(newName.trim())) {
            mName = newName;
            // single quotes are doubled so the name stays one string literal in the SQL
            String sql = sprintf("UPDATE %s SET group_name = '%s' WHERE _id = %d", getBaseTableName(),
                    mName.replace("'", "''"), mId);
            result = executeNonQuery(sql);
        }
        return result;
    }

    /*
     * Overridden Service Methods
     */
    @Override
    public String getBaseTableName() {
        return BASE_TABLE_NAME;
    }

    @Override
    public HashMap<String, String> getFieldHashMap() {
        HashMap<String, String> fieldMap = super.getFieldHashMap();

        // A null name is stored as an empty string, and the booleans as "1" or "0".
        fieldMap.put("group_name", (mName != null ? mName : ""));
        fieldMap.put("is_scene", (mIsScene ? "1" : "0"));
        fieldMap.put("active", (mIsActive ? "1" : "0"));
        fieldMap.put("counter", String.valueOf(mCounter));

        return fieldMap;
    }

    @Override
    public GroupBase loadFromHashMap(HashMap<String, String> fieldMap) {
        if (fieldMap != null) {
            super.loadFromHashMap(fieldMap);

            // _id is read first, then group_id overrides it when present. For example, a row with
            // _id 3 and group_id 5 gives mId 5.
            mId = fieldMap.containsKey("_id") ? parseInt(fieldMap.get("_id"), mId) : mId;
            mId = fieldMap.containsKey("group_id") ? parseInt(fieldMap.get("group_id"), mId) : mId;
            mName = fieldMap.containsKey("group_name") && fieldMap.get("group_name") != null ? fieldMap.get("group_name") : mName;
            // A missing is_scene or active column resets that flag to false, unlike the other
            // fields, which keep their current values.
            mIsScene = (fieldMap.containsKey("is_scene") && 1 == parseInt(fieldMap.get("is_scene")));
            mIsActive = (fieldMap.containsKey("active") && 1 == parseInt(fieldMap.get("active")));
            mCounter = fieldMap.containsKey("counter") ? parseInt(fieldMap.get("counter"), mCounter) : mCounter;
        }

        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not a GroupBase gives false through the caught cast. A null name on
        // either side also gives false. For example, "Kitchen " equals "kitchen".
        boolean result = false;

        if(o != null) {
            GroupBase other;
            try {
                other = (GroupBase) o;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                return result;
            }

            if(other.getName() != null && getName() != null) {
                result = getName().trim().equalsIgnoreCase(other.getName().trim());
            }
        }

        return result;
    }
}
