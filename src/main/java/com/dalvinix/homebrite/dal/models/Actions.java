package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The Actions database model.
 */
public class Actions extends DataObjectBase {

    /** Base table name. */
    protected static final String BASE_TABLE_NAME = "actions";

    /** The SQL database table name. */
    protected static final String TABLE_NAME = "actions";

    /** The SQL database table columnn name hash set. */
    protected static HashSet<String> TABLE_COLUMNS = new HashSet<String>();

    /** The SQL database table info hash map array. */
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<HashMap<String, String>>();


    /** Set bit to enable an action. */
    public static final int FLAG_ENABLE = 0x8000;//0000 0000 0000 0000 0000 0000 0000 0000 1000 0000 0000 0000
    /** Set bit to power on or off device. */
    public static final int FLAG_POWER = 0x2000; //0000 0000 0000 0000 0000 0000 0000 0000 0010 0000 0000 0000
    /** Set bit to enable light jitter. */
    public static final int FLAG_JITTER = 0x4000; //0000 0000 0000 0000 0000 0000 0000 0000 0100 0000 0000 0000

    /** Set both enable and power bits. */
    public static final int DEFAULT_FLAGS = FLAG_ENABLE | FLAG_POWER; //0000 0000 0000 0000 0000 0000 0000 0000 1010 0000 0000 0000


    /** Use lower 12 bits for ramp time. */
    public static final int RAMP_MASK = 0x0FFF; //0000 0000 0000 0000 0000 0000 0000 0000 0000 1111 1111 1111
    /** Default lighting level-max */
    public static final int DEFAULT_LEVEL = 100;
    /** Minimum start time. */
    public static final int MIN_START_TIME = 0;
    /** Maximum start time. */
    public static final int MAX_START_TIME = 1440; // minutes in 1 day

    // Table Fields
    /** Schedule Id. Refers to schedule in the schedules table. */
    protected int mScheduleId = 0;
    /** Action name. */
    protected String mActionName;
    /** Start time of action. */
    protected int mStartTime = 0;
    /** Ramp time. */
    protected int mRampTime = 0;
    /** RGB value in hex format. */
    protected String mRgb;
    /** Flags. */
    protected int mFlags = DEFAULT_FLAGS;
    /** Level. */
    protected int mLevel = DEFAULT_LEVEL;


    /**
     * Default constructor.
     */
    public Actions() {
        super();
    }

    /**
     * Constructor.
     *
     * @param   _id
     *          The row Id in the database.
     * @param   scheduleId
     *          The schedule Id.
     * @param   name
     *          The action name.
     * @param   rgb
     *          The RGB hex value.
     * @param   startTime
     *          The start time in minutes from midnight for the action.
     * @param   rampTime
     *          The ramp time for the action.
     * @param   flags
     *          The action flags used to set (enable/disable) features of the action.
     * @param   level
     *          The level.
     */
    public Actions(int _id, int scheduleId, String name, String rgb, int startTime, int rampTime, int flags, int level) {
        // call superclass constructor.
        super();

        // Fields are assigned as given; only the start time is range-checked.
        mId = _id;
        mScheduleId = scheduleId;
        mActionName = name;
        mRgb = rgb;
        mRampTime = rampTime;
        mFlags = flags;
        mLevel = level;
        // An out-of-range start time is caught here, so mStartTime keeps its default 0 and the
        // object is still built, with only a printed stack trace.
        try {
            setStartTime(startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor.
     *
     * @param   map
     *          The HashMap to load the Actions object from.
     */
    public Actions(HashMap<String, String> map) {
        // call superclass constructor.
        super(map);
    }

    /**
     * Constructor.
     *
     * @param   scheduleId
     *          The schedule Id.
     * @param   name
     *          The action name.
     * @param   rgb
     *          The RGB hex value.
     * @param   startTime
     *          The start time in minutes from midnight for the action.
     * @param   rampTime
     *          The ramp time for the action.
     * @param   flags
     *          The action flags used to set (enable/disable) features of the action.
     * @param   level
     *          The level.
     */
    public Actions(int scheduleId, String name, String rgb, int startTime, int rampTime, int flags, int level) {
        // call this objects constructor with a -1 _id.
        this(-1, scheduleId, name, rgb, startTime, rampTime, flags, level);
    }

    /**
     * Constructor.
     *
     * @param   scheduleId
     *          The schedule Id.
     * @param   name
     *          The action name.
     * @param   rgb
     *          The RGB hex value.
     * @param   startTime
     *          The start time in minutes from midnight for the action.
     * @param   rampTime
     *          The ramp time for the action.
     * @param   level
     *          The level.
     */
    public Actions(int scheduleId, String name, String rgb, int startTime, int rampTime, int level) {
        // call this objects constructor w/ DEFAULT_FLAGS.
        this(scheduleId, name, rgb, startTime, rampTime, DEFAULT_FLAGS, level);
    }

    /**
     * Constructor.
     *
     * @param   scheduleId
     *          The schedule Id.
     * @param   name
     *          The action name.
     * @param   rgb
     *          The RGB hex value.
     * @param   startTime
     *          The start time in minutes from midnight for the action.
     * @param   rampTime
     *          The ramp time for the action.
     */
    public Actions(int scheduleId, String name, String rgb, int startTime, int rampTime) {
        // call this objects constructor w/ default level.
        this(scheduleId, name, rgb, startTime, rampTime, DEFAULT_FLAGS, DEFAULT_LEVEL);
    }

    /**
     * Constructor.
     *
     * @param   scheduleId
     *          The schedule Id.
     * @param   name
     *          The action name.
     * @param   rgb
     *          The RGB hex value.
     * @param   startTime
     *          The start time in minutes from midnight for the action.
     * @param   rampTime
     *          The ramp time for the action.
     * @param   powerOff
     *          True if the light should power off. False to power on.
     */
    public Actions(int scheduleId, String name, String rgb, int startTime, int rampTime, boolean powerOff) {
        // Set flags.
        this(scheduleId, name, rgb, startTime, rampTime,
                powerOff ? FLAG_ENABLE : DEFAULT_FLAGS,
                DEFAULT_LEVEL);
    }

    /**
     * Copy constructor.
     *
     * @param   o
     *          The Actions object to copy.
     */
    public Actions(Actions o) {
        // Goes through the main constructor, so the start time is checked again; a value outside 0
        // to 1440 in the source becomes 0 in the copy.
        this(o.mId, o.mScheduleId, o.mActionName, o.mRgb, o.mStartTime, o.mRampTime, o.mFlags, o.mLevel);
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getTableName()
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getBaseTableName()
     */
    @Override
    public String getBaseTableName() {
        return BASE_TABLE_NAME;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#setStaticFieldNames(java.util.HashSet)
     */
    @Override
    protected void setStaticFieldNames(HashSet<String> tableFields) {
        // Replaces the set shared by every Actions instance.
        TABLE_COLUMNS = tableFields;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getStaticFieldNames()
     */
    @Override
    protected HashSet<String> getStaticFieldNames() {
        // Column names are loaded once, when the shared set is null or empty, and then reused by
        // all instances.
        if (TABLE_COLUMNS == null || TABLE_COLUMNS.size() == 0)
            setStaticFieldNames(initializeFieldNames());

        return TABLE_COLUMNS;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getFieldHashMap()
     */
    @Override
    protected HashMap<String, String> getFieldHashMap() {
        // Get the super class hash map.
        HashMap<String, String> fields = super.getEmptyFieldHashMap();

        // Update the values with the current objects fields/properties.
        // Only if the field hash map was returned with data.
        if (fields != null && fields.size() > 0) {
            // Runs only when the base map has entries; otherwise the map is returned unchanged. A
            // null name or rgb is written as the text "null".
            fields.put("_id", String.valueOf(mId));
            fields.put("schedule_id", String.valueOf(mScheduleId));
            fields.put("action_name", String.valueOf(mActionName));
            fields.put("start_time", String.valueOf(mStartTime));
            fields.put("ramp_time", String.valueOf(mRampTime));
            fields.put("rgb", String.valueOf(mRgb));
            fields.put("flags", String.valueOf(mFlags));
            fields.put("level", String.valueOf(mLevel));
        }

        return fields;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#loadFromHashMap(java.util.HashMap)
     */
    @Override
    protected DataObjectBase loadFromHashMap(HashMap<String, String> map) {
        // Parse the HashMap<String, String> and Load this object's fields.
        if (map != null) {
            // actionsForSchedule selects action_id rather than _id, so action_id takes precedence
            // when present, with the _id value passed as its fallback.
            mId = (map.containsKey("_id") ? parseInt(map.get("_id")) : -1);
            // Look for other id names.
            mId = (map.containsKey("action_id") ? parseInt(map.get("action_id"), mId) : mId);

            // A missing name becomes an empty string, not null.
            mActionName = (map.containsKey("action_name") ? map.get("action_name") : "");
            mScheduleId = (map.containsKey("schedule_id") ? parseInt(map.get("schedule_id"), 0) : 0);
            // Unlike setStartTime, no range check is applied here.
            mStartTime = (map.containsKey("start_time") ? parseInt(map.get("start_time"), 0) : 0);
            mRampTime = (map.containsKey("ramp_time") ? parseInt(map.get("ramp_time"), 0) : 0);
            // A key that is present with a null value is stored as the text "null"; only an absent
            // key gives "FFFFFF".
            mRgb = (map.containsKey("rgb") ? String.valueOf(map.get("rgb")) : "FFFFFF");
            // An absent flags column gives 0 (not enabled, not powered); DEFAULT_FLAGS is only the
            // fallback passed to parseInt for a present value.
            mFlags = (map.containsKey("flags") ? parseInt(map.get("flags"), DEFAULT_FLAGS) : 0);
            mLevel = (map.containsKey("level") ? parseInt(map.get("level"), DEFAULT_LEVEL) : DEFAULT_LEVEL);
        }

        return this;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#cloneFromHashMap(java.util.HashMap)
     */
    @Override
    protected DataObjectBase cloneFromHashMap(HashMap<String, String> map) {
        // Overwrites this instance's fields before returning a copy of them.
        loadFromHashMap(map);
        return new Actions(this);
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getStaticTableInfo()
     */
    @Override
    protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
        return TABLE_INFO;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#setStaticTableInfo(java.util.ArrayList)
     */
    @Override
    protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfoDataset) {
        TABLE_INFO = tableInfoDataset;
    }

    /**
     * This method is used to query the Actions table and return an ArrayList<Actions>
     * objects from a given Schedule ID.
     *
     * @param   scheduleId
     *          The Schedule ID to return the actions for.
     *
     * @return  ArrayList<Actions>
     *          Returns an ArrayList containing the actions object for the given schedule ID.
     *          Returns null if no objects exist in the database.
     */
    public static ArrayList<Actions> actionsForSchedule(int scheduleId) {
        ArrayList<Actions> actions = null;
        // %d formats the id as an integer. DISTINCT removes duplicate rows the view may return.
        String sql = sprintf("SELECT DISTINCT action_id, schedule_id, action_name, start_time, ramp_time, rgb, flags, level FROM vw_schedule_actions WHERE schedule_id = %d", scheduleId);

        try {
            // The cast checks only the list type; because of erasure, the elements are not checked
            // here.
            actions = (ArrayList<Actions>) new Actions().executeDataObjectRecordset(sql);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

        // Null when the cast fails.
        return actions;
    }

    /**
     * This method returns a boolean value whether the delete query was
     * successful or not.
     *
     * @return  boolean
     *          True on success. False on failure.
     */
    public static boolean removeAllForSchedule(int scheduleId) {
        // Deletes from the base table, not the view used for reading.
        String sql = sprintf("DELETE FROM %s WHERE schedule_id = %d", TABLE_NAME, scheduleId);

        // perform the delete query and return.
        return executeNonQuery(sql);
    }

    /**
     * Tests bit 0x2000 of mFlags only; the level is not read.
     */
    public boolean isOnAction() {
        return (mFlags & FLAG_POWER) != 0;
    }

    /**
     * Only bit 0x8000 changes; the power and jitter bits are kept.
     */
    public void setEnabled(boolean on) {
        if (on)
            mFlags |= FLAG_ENABLE;
        else
            mFlags &= ~FLAG_ENABLE;
    }

    public int getActionId() {
        return getId();
    }
    public void setActionId(int actionId) {
        setId(actionId);
    }
    public int getScheduleId() {
        return mScheduleId;
    }
    public void setScheduleId(int mScheduleId) {
        this.mScheduleId = mScheduleId;
    }
    public int getStartTime() {
        return mStartTime;
    }
    public void setStartTime(int mStartTime) {
        // Inclusive range in minutes from midnight, so 7:30 is 450, and 1440 itself is accepted.
        if (mStartTime < MIN_START_TIME || mStartTime > MAX_START_TIME)
            throw new IllegalStateException("Start time should be specified in minutes from midnight");

        this.mStartTime = mStartTime;
    }
    public int getRampTime() {
        return mRampTime;
    }
    public void setRampTime(int mRampTime) {
        this.mRampTime = mRampTime;
    }
    public String getActionName() {
        return mActionName;
    }
    public void setActionName(String mActionName) {
        this.mActionName = mActionName;
    }
    /**
     * The hex string is parsed again on every call; a null rgb gives 0 without parsing.
     */
    public byte getRed() {
        byte val = 0;
        if (mRgb != null) {
            byte[] colors = getRgbFromHex(mRgb);
            val = colors[0];
        }
        return val;
    }
    public byte getGreen() {
        byte val = 0;
        if (mRgb != null) {
            byte[] colors = getRgbFromHex(mRgb);
            val = colors[1];
        }
        return val;
    }
    public byte getBlue() {
        byte val = 0;
        if (mRgb != null) {
            byte[] colors = getRgbFromHex(mRgb);
            val = colors[2];
        }
        return val;
    }
    public String getRgb() {
        return mRgb;
    }
    public void setRgb(String mRgb) {
        this.mRgb = mRgb;
    }
    public int getLevel() {
        return mLevel;
    }
    public void setLevel(int mLevel) {
        this.mLevel = mLevel;
    }
    public int getFlags() {
        return mFlags;
    }
    public void setFlags(int mFlags) {
        this.mFlags = mFlags;
    }

    /**
     * Logical OR of a flag.
     *
     * @param   flag
     *          The flag to logically OR.
     */
    public void orFlags(int flag) {
        // Several flags may be combined, e.g. orFlags(FLAG_ENABLE | FLAG_JITTER).
        mFlags |= flag;
    }

    /**
     * Logical AND of the inverse.
     *
     * @param   flag
     *          The flag to logically remove.
     */
    public void removeFlag(int flag) {
        // e.g. removeFlag(FLAG_POWER) on DEFAULT_FLAGS 0xA000 leaves 0x8000.
        mFlags &= ~flag;
    }

}
