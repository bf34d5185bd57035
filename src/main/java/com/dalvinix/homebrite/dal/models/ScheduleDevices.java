/*
 * Holds rows of schedule_devices, each linking a schedule and slot index to a device, with an
 * optional parent group and a synced timestamp. Static helpers load or delete every row of one
 * schedule. replace writes one row with REPLACE INTO, and getFieldHashMap supplies the same
 * columns to the base class's generic writers. loadFromHashMap fills this instance from a row, and
 * cloneFromHashMap copies it so one scratch object can serve each row.
 */
package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ScheduleDevices extends DataObjectBase {
    protected final static String BASE_TABLE_NAME    = "schedule_devices";
    protected final static String TABLE_NAME         = BASE_TABLE_NAME;

    protected static HashSet<String> TABLE_COLUMNS = new HashSet<>();
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<>();

    /**
     * -1 marks an unset id. replace writes a parent group of zero or less as SQL NULL.
     */
    protected int mScheduleId    = -1;
    protected int mDeviceId      = -1;
    protected int mScheduleIndex = -1;
    protected int mParentGroupId = -1;
    /**
     * 0 until set. setSyncedDate takes a Unix time.
     */
    protected long mSyncedDate   = 0;

    public ScheduleDevices() {
        super();
    }

    public ScheduleDevices(int scheduleId, int deviceId, int scheduleIndex, int parentGroupId) {
        super();
        mScheduleId = scheduleId;
        mDeviceId = deviceId;
        mScheduleIndex = scheduleIndex;
        mParentGroupId = parentGroupId;
    }

    public ScheduleDevices(int scheduleId, int deviceId, int scheduleIndex) {
        this(scheduleId, deviceId, scheduleIndex, -1);
    }

    public ScheduleDevices(ScheduleDevices other) {
        // Copies the four ids through the main constructor, then the synced time, which that
        // constructor does not take.
        this(other.mScheduleId,other.mDeviceId, other.mScheduleIndex, other.mParentGroupId);
        mSyncedDate = other.mSyncedDate;
    }

    // region Getters and Setters

    public int getScheduleId() {
        return mScheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.mScheduleId = scheduleId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int deviceId) {
        this.mDeviceId = deviceId;
    }

    /**
     * The device id doubles as the target id, so code working with generic targets gets the
     * device.
     */
    public int getTargetId() {
        return mDeviceId;
    }

    public int getScheduleIndex() {
        return mScheduleIndex;
    }

    public void setScheduleIndex(int scheduleIndex) {
        this.mScheduleIndex = scheduleIndex;
    }

    public int getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(int parentGroupId) {
        mParentGroupId = parentGroupId;
    }

    public long getSyncedDate() {
        return mSyncedDate;
    }

    public void setSyncedDate(long unixtime) {
        mSyncedDate = unixtime;
    }

    // endregion

    public static ArrayList<ScheduleDevices> scheduleDevicesForSchedule(int scheduleId) {
        // Returns every row for the schedule, or null when the cast fails and the
        // ClassCastException is caught.
        String sql = sprintf("SELECT * FROM %s WHERE schedule_id = %d", TABLE_NAME, scheduleId);
        ArrayList<ScheduleDevices> scheduleDevices = null;

        try {
            scheduleDevices = (ArrayList<ScheduleDevices>) new ScheduleDevices().executeDataObjectRecordset(sql);
        }
        catch(ClassCastException ex) {
            ex.printStackTrace();
        }

        return scheduleDevices;
    }

    public static boolean removeAllForSchedule(int scheduleId) {
        String sql = sprintf("DELETE FROM %s WHERE schedule_id = %d", TABLE_NAME, scheduleId);
        return executeNonQuery(sql);
    }

    @Override
    public boolean replace() {
        // parent_group_id uses %s rather than a quoted literal, so the text NULL reaches SQL
        // unquoted. A conflicting row is replaced rather than raising an error.
        String insertSql = "REPLACE INTO %s(schedule_id, device_id, schedule_index, parent_group_id, synced) VALUES(%d, %d, %d, %s, %d)";
        // A parent group of 7 is written as 7, while -1 or 0 is written as NULL.
        String s = mParentGroupId > 0 ? String.valueOf(mParentGroupId) : "NULL";
        String sql = sprintf(insertSql, TABLE_NAME, mScheduleId, mDeviceId, mScheduleIndex, s, mSyncedDate);

        return executeNonQuery(sql);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getBaseTableName() {
        return BASE_TABLE_NAME;
    }

    @Override
    protected void setStaticFieldNames(HashSet<String> tableFields) {
        TABLE_COLUMNS = tableFields;
    }

    @Override
    protected HashSet<String> getStaticFieldNames() {
        if (TABLE_COLUMNS == null || TABLE_COLUMNS.size() == 0) {
            setStaticFieldNames(initializeFieldNames());
        }

        return TABLE_COLUMNS;
    }

    @Override
    protected HashMap<String, String> getFieldHashMap() {
        // Values are filled in only when the base map exists and has entries; otherwise it is
        // returned unchanged. Here parent_group_id -1 is written as "-1", unlike the NULL that
        // replace writes.
        HashMap<String, String> fields = super.getEmptyFieldHashMap();

        if (null != fields && fields.size() > 0) {
            fields.put("schedule_id",           String.valueOf(mScheduleId));
            fields.put("device_id",             String.valueOf(mDeviceId));
            fields.put("schedule_index",        String.valueOf(mScheduleIndex));
            fields.put("parent_group_id",       String.valueOf(mParentGroupId));
            fields.put("synced",                String.valueOf(mSyncedDate));
        }

        return fields;
    }

    @Override
    protected ScheduleDevices loadFromHashMap(HashMap<String, String> map) {
        if (null != map){
            // A missing key keeps the field's current value, so a reused scratch object keeps
            // earlier values for any column a row lacks.
            mScheduleId    = map.containsKey("schedule_id")    ? parseInt(map.get("schedule_id")) : mScheduleId;
            mDeviceId      = map.containsKey("device_id")      ? parseInt(map.get("device_id")) : mDeviceId;
            mScheduleIndex = map.containsKey("schedule_index") ? parseInt(map.get("schedule_index")) : mScheduleIndex;
            mParentGroupId = map.containsKey("parent_group_id") ? parseInt(map.get("parent_group_id")) : mParentGroupId;
            mSyncedDate    = map.containsKey("synced") ? parseLong(map.get("synced")) : mSyncedDate;
        }
        return this;
    }

    @Override
    protected ScheduleDevices cloneFromHashMap(HashMap<String, String> map) {
        loadFromHashMap(map);
        // The map is loaded into this instance first, and then a separate copy is returned.
        return new ScheduleDevices(this);
    }

    @Override
    protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
        return TABLE_INFO;
    }

    @Override
    protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfoDataset) {
        TABLE_INFO = tableInfoDataset;
    }
}
