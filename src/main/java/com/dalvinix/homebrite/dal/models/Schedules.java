/*
 * Maps one row of the schedules table to and from a string field map, and links each schedule to
 * its actions, its devices and a target that is either a tag or a single light bulb. Loading goes
 * through loadFromHashMap; saving goes through save, which writes the schedule row and then
 * rewrites its device links and actions inside one database transaction. The target, the actions,
 * the device links and the per-device level and power are loaded lazily, each on first use. The
 * start and end times are kept as seconds counted from a fixed bulb epoch, and the time accessors
 * convert them to and from Unix time.
 */
package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import unnamed.Logger;

public class Schedules extends DataObjectBase {

  /**
   * Each weekday is one bit, from bit 8 for Sunday to bit 14 for Saturday, so a set of days is the
   * bitwise OR of these flags.
   */
  public static final int DAY_SUN = 1 << 8; // 256
  public static final int DAY_MON = 1 << 9; // 512
  public static final int DAY_TUE = 1 << 10; // 1024
  public static final int DAY_WED = 1 << 11; // 2048
  public static final int DAY_THU = 1 << 12; // 4096
  public static final int DAY_FRI = 1 << 13; // 8192
  public static final int DAY_SAT = 1 << 14; // 16384

  /**
   * 15872 is Monday through Friday (512+1024+2048+4096+8192), 16640 is Sunday plus Saturday
   * (256+16384), and 32512 is all seven day bits together.
   */
  public static final int DAY_WEEKDAYS = 15872;
  public static final int DAY_WEEKENDS = 16640;
  public static final int DAY_ALL = 32512;

  public static final int MAX_RAMP = 4096;

  protected static final String BASE_TABLE_NAME = "schedules";
  protected static final String TABLE_NAME = BASE_TABLE_NAME;
  protected static HashSet<String> TABLE_COLUMNS = new HashSet<String>();
  protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<HashMap<String, String>>();

  /**
   * These hold seconds counted from mBulbEpoch, not Unix seconds. Use the setters that take Unix
   * seconds or millis to store a wall-clock time.
   */
  protected long mStartTimeSeconds = 0;
  protected long mEndTimeSeconds = 0;
  protected String mScheduleName;
  protected int mMasterDeviceId = 0;
  protected boolean mInEffect;
  protected boolean mRepeats;
  protected int mJitter = 0;
  protected String mIcon;
  protected int mSort = 0;

  /**
   * A new schedule runs on every day by default, but loadFromHashMap sets this to 0 when the row
   * has no days_of_week column.
   */
  protected int mDaysOfWeek = DAY_ALL;

  // Start and end times are stored as seconds since this epoch
  protected DateTime mBulbEpoch = new DateTime(2010, 1, 1, 0, 0, 0, 0);

  protected ArrayList<com.dalvinix.homebrite.dal.models.Actions> mActions = new ArrayList<com.dalvinix.homebrite.dal.models.Actions>();
  protected ArrayList<ScheduleDevices> mScheduleDevices = new ArrayList<ScheduleDevices>();
  /**
   * Maps a device id to a two-element array of {level, power}, filled once by
   * populateDeviceSettings.
   */
  protected HashMap<Integer, Integer[]> mDeviceSettings = new HashMap<Integer, Integer[]>();

  protected TargetBase mTarget;

  /**
   * Set by populateTarget when the first device link belongs to a group; it stays null when the
   * target is a single bulb.
   */
  protected Integer mParentGroupId = null;

  public Schedules() {
  }

  public Schedules(final int id, String name, int deviceId, TargetBase tgtBase, boolean effect,
          long startDate, long endDate, int daysOfWeek, int jitter, boolean repeats) {
    mId = id;
    mScheduleName = name;
    mMasterDeviceId = deviceId;
    mTarget = tgtBase;
    mInEffect = effect;
    mDaysOfWeek = daysOfWeek;
    mJitter = jitter;
    mRepeats = repeats;
    mStartTimeSeconds = startDate;
    mEndTimeSeconds = endDate;
  }

  public Schedules(HashMap<String, String> fieldMap) {
    super(fieldMap);
  }

  /**
   * The copy shares the same device and action list objects as o. mDeviceSettings and
   * mParentGroupId are not copied.
   */
  public Schedules(Schedules o) {
    this(o.mId, o.mScheduleName, o.mMasterDeviceId, o.mTarget, o.mInEffect, o.mStartTimeSeconds,
            o.mEndTimeSeconds, o.mDaysOfWeek, o.mJitter, o.mRepeats);
    this.mScheduleDevices = o.mScheduleDevices;
    this.mActions = o.mActions;
    this.mIcon = o.mIcon;
    this.mSort = o.mSort;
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
  protected void setStaticFieldNames(HashSet<String> fieldNameSet) {
    TABLE_COLUMNS = fieldNameSet;
  }

  /**
   * The column set is static, so all instances share it; it is built on the first call and then
   * reused.
   */
  @Override
  protected HashSet<String> getStaticFieldNames() {
    if (TABLE_COLUMNS == null || TABLE_COLUMNS.size() == 0) {
      setStaticFieldNames(initializeFieldNames());
    }
    return TABLE_COLUMNS;
  }

  @Override
  protected HashMap<String, String> getFieldHashMap() {
    // Fields are written only when the base class returns a non-empty template of columns.
    // Booleans are stored as "1" or "0", and a null name or icon is stored as "".
    HashMap<String, String> map = super.getEmptyFieldHashMap();
    if (map != null && map.size() > 0) {
      map.put("_id", String.valueOf(mId));
      map.put("master_device_id", String.valueOf(mMasterDeviceId));
      map.put("schedule_name", mScheduleName != null ? mScheduleName : "");
      map.put("in_effect", mInEffect ? "1" : "0");
      map.put("start_date", String.valueOf(mStartTimeSeconds));
      map.put("end_date", String.valueOf(mEndTimeSeconds));
      map.put("days_of_week", String.valueOf(mDaysOfWeek));
      map.put("jitter", String.valueOf(mJitter));
      map.put("repeats", mRepeats ? "1" : "0");
      map.put("icon", mIcon != null ? mIcon : "");
      map.put("sort", String.valueOf(mSort));
    }
    return map;
  }

  @Override
  protected DataObjectBase loadFromHashMap(HashMap<String, String> map) {
    if (map != null) {
      // A missing _id gives -1, which save treats as a new row to insert. When a key is missing,
      // numeric fields fall back to 0 and strings fall back to "".
      mId = map.containsKey("_id") ? parseInt(map.get("_id")) : -1;
      mMasterDeviceId = map.containsKey("master_device_id") ? parseInt(map.get("master_device_id"), 0) : 0;
      mScheduleName = map.containsKey("schedule_name") ? map.get("schedule_name") : "";
      mInEffect = map.containsKey("in_effect") && 1 == parseInt(map.get("in_effect"));
      mRepeats = map.containsKey("repeats") && 1 == parseInt(map.get("repeats"));
      mDaysOfWeek = map.containsKey("days_of_week") ? parseInt(map.get("days_of_week"), 0) : 0;
      mJitter = map.containsKey("jitter") ? parseInt(map.get("jitter"), 0) : 0;
      mStartTimeSeconds = map.containsKey("start_date") ? parseLong(map.get("start_date"), 0) : 0;
      mEndTimeSeconds = map.containsKey("end_date") ? parseLong(map.get("end_date"), 0) : 0;
      mIcon = map.containsKey("icon") && map.get("icon") != null ? map.get("icon") : null;
      // When the row has no sort column, the current sort value is kept instead of being reset.
      mSort = map.containsKey("sort") ? parseInt(map.get("sort")) : mSort;
    }
    return this;
  }

  @Override
  protected Schedules cloneFromHashMap(HashMap<String, String> map) {
    // Loading overwrites this instance's fields, and the caller gets a separate copy built from
    // them.
    this.loadFromHashMap(map);
    return new Schedules(this);
  }

  @Override
  protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
    return TABLE_INFO;
  }

  @Override
  protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfoDataset) {
    TABLE_INFO = tableInfoDataset;
  }

  public static int getNextScheduleIndex(int deviceId) {
    // COALESCE turns "no free row in the view" into -1. Results outside 0 to 5 are also reported
    // as -1, so a device offers at most six schedule slots.
    String sql = sprintf(
            "SELECT COALESCE((SELECT available_index FROM vw_available_schedule_indexes WHERE device_id = %d LIMIT 1), -1) AS available_index",
            deviceId);
    int availableIndex = executeScalarInt(sql);
    return availableIndex >= 0 && availableIndex < 6 ? availableIndex : -1;
  }

  public static int getScheduleIndex(int deviceId, int scheduleId) {
    // Returns -1 when the device has no link to this schedule.
    return executeScalarInt(sprintf(
            "SELECT schedule_index FROM schedule_devices WHERE device_id = %d AND schedule_id = %d",
            deviceId, scheduleId), -1);
  }

  /**
   * Builds a map from device id to slot index for one schedule. Rows with a missing or negative
   * value are skipped, and the map is empty when the database is not open.
   */
  public static HashMap<Integer,Integer> getScheduleIndicies(int schedule_id) {
    HashMap<Integer,Integer> scheduleIndicies = new HashMap<Integer,Integer>();
    String sql =
            sprintf("SELECT device_id, schedule_index FROM schedule_devices WHERE schedule_id = %d",
                    schedule_id);
    DB db = getDB();
    if( db != null && db.isOpened() ) {
      ArrayList<HashMap<String,String>> records = db.queryRecords(sql);
      if( records != null && records.size() > 0 ) {
        for( HashMap<String,String> record : records ) {
          int deviceId = parseInt(record.get("device_id"), -1);
          int index = parseInt(record.get("schedule_index"), -1);
          if( deviceId > -1 && index > -1 ) {
            scheduleIndicies.put(deviceId, index);
          }
        }
      }
    }
    return scheduleIndicies;
  }

  public static boolean removeScheduleForTarget(TargetBase targetBase) {
    boolean success = false;
    if (targetBase != null) {
      int id = targetBase.getId();
      if (id > 0) {
        // The same id is matched against both direct device links and group links, so the
        // schedules of a bulb or of a tag are removed alike. Ids of 0 or less are skipped and
        // return false.
        String sql = sprintf("DELETE FROM schedules WHERE _id IN( SELECT sd.schedule_id FROM schedule_devices AS sd WHERE sd.device_id = %d OR sd.parent_group_id = %d )",
                id, id);
        success = executeNonQuery(sql);
      }
    }
    return success;
  }

  public static boolean renameSchedulesForTarget(String currentName, String newName) {
    boolean success = false;
    if (currentName != null && newName != null) {
      // Escape single quotes for the SQL string literals
      String escapedCurrent = currentName.replace("'", "''");
      String escapedNew = newName.replace("'", "''");
      // Only names that begin with the current name followed by a space are changed; %% becomes a
      // literal % wildcard. For example, renaming "Kitchen" to "Galley" turns "Kitchen Morning"
      // into "Galley Morning" but leaves "Kitchenette" as it is.
      String sql = sprintf("UPDATE schedules SET schedule_name = REPLACE(schedule_name, '%s', '%s') WHERE schedule_name LIKE '%s %%'",
              escapedCurrent, escapedNew, escapedCurrent);
      AtomicInteger affected = new AtomicInteger(0);
      success = executeNonQuery(sql, affected);
      Logger.info(TAG, "Updated %d schedules...", affected.get());
    }
    return success;
  }

  public static boolean clearSchedules() {
    String sql = "DELETE FROM schedules";
    // Deletes every schedule row, going through DB.getInstance directly rather than getDB.
    return DB.getInstance().execute(sql);
  }

  public void populateData() {
    // The target must be loaded before device settings, because populateDeviceSettings builds its
    // query from mTarget.
    this.populateTarget();
    this.populateActions();
    this.populateDeviceSettings();
  }

  public void populateActions() {
    mActions = com.dalvinix.homebrite.dal.models.Actions.actionsForSchedule(mId);
  }

  public void populateScheduleDevices() {
    mScheduleDevices = ScheduleDevices.scheduleDevicesForSchedule(mId);
  }

  public void populateTarget() {
    if (this.mId > 0) {
      // Device links are fetched only when none are cached, and the target is taken from the first
      // link alone.
      if ((mScheduleDevices == null || mScheduleDevices.size() == 0)) {
        this.populateScheduleDevices();
      }
      if (mScheduleDevices != null && mScheduleDevices.size() > 0) {
        ScheduleDevices dvc = mScheduleDevices.get(0);
        try {
          // A positive parent group id means the schedule was saved for a tag, so the tag is
          // loaded; otherwise the link's device is loaded as a bulb.
          if (dvc.getParentGroupId() > 0) {
            this.mParentGroupId = dvc.getParentGroupId();
            mTarget = (TargetBase) new Tags().selectById(mParentGroupId.intValue());
          } else {
            this.mParentGroupId = null;
            mTarget = (TargetBase) new LightBulbs().selectById(dvc.getDeviceId());
          }
        } catch (ClassCastException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public void populateDeviceSettings() {
    // Settings are queried only while the map is empty, so later calls reuse the first result even
    // if the target changes.
    if (mDeviceSettings == null || mDeviceSettings.size() == 0) {
      DB db = getDB();
      if (mTarget != null && db != null && db.isOpened()) {
        String sql;
        // For a tag, each member device gets a row from the tag-state view; for a bulb, its own
        // devices row is used, with _id renamed to device_id.
        if (mTarget instanceof Tags) {
          sql = sprintf("SELECT device_id, level, power FROM vw_tag_states WHERE _id = %d", mTarget.getId());
        } else {
          sql = sprintf("SELECT _id AS \"device_id\", level, power FROM %s WHERE _id = %d", "devices", mTarget.getId());
        }
        ArrayList<HashMap<String, String>> results = db.queryRecords(sql);
        if (results != null && results.size() > 0) {
          for (HashMap<String, String> record : results) {
            int device_id = parseInt(record.get("device_id"));
            if (device_id > 0) {
              // 100 and 1 are passed as fallbacks for a missing level or power. Rows with a device
              // id of 0 or less are skipped.
              int level = parseInt(record.get("level"), 100);
              int power = parseInt(record.get("power"), 1);
              mDeviceSettings.put(device_id, new Integer[]{level, power});
            }
          }
        }
      }
    }
  }

  /**
   * Returns {level, power} for the device, or null when this schedule's target has no settings for
   * it.
   */
  public int[] getLevelAndPowerForDevice(int deviceId) {
    this.populateDeviceSettings();
    if (mDeviceSettings != null) {
      Integer[] values = mDeviceSettings.get(deviceId);
      if (values != null && 2 == values.length && values[0] != null && values[1] != null) {
        return new int[]{values[0], values[1]};
      }
    }
    return null;
  }

  public boolean save(TargetBase target) {
    boolean success = false;
    DB db = getDB();
    if (target != null && db != null && db.isOpened()) {
      // The schedule row, its device links and its actions are all written inside this one
      // transaction.
      db.getDatabase().beginTransaction();
      boolean success1 = false;
      boolean success2 = false;
      // An id of -1 marks a schedule that has never been saved, so an INSERT is built; any other
      // id builds an UPDATE of that row.
      boolean isInsert = (-1 == mId);
      String sql = isInsert ? this.getInsertSql(this.getFieldHashMap())
              : this.getUpdateSql(mId, this.getFieldHashMap());
      AtomicInteger affectedOrInsertId = new AtomicInteger(0);
      // For an insert the counter receives the new row id, and for an update it receives the
      // number of affected rows; either must be positive to go on.
      if (sql != null && db.executeWithCount(sql, affectedOrInsertId) && affectedOrInsertId.get() > 0) {
        if (isInsert) {
          // The new id must be copied into every action before replaceScheduleActions inserts
          // them; otherwise they would not point at this schedule.
          this.mId = affectedOrInsertId.get();
          this.setActionsScheduleId();
        }
        // A tag target links all of its member devices with the tag id as the group; a bulb target
        // links only itself, with no group.
        if (target instanceof Tags) {
          success1 = this.replaceScheduleGroup((Tags) target);
        } else if (target instanceof LightBulbs) {
          ArrayList<Integer> deviceList = new ArrayList<Integer>() {
            {
              add(target.getId());
            }
          };
          success1 = this.replaceScheduleDevices(deviceList, null);
        }
        success2 = this.replaceScheduleActions();
        // The transaction is marked successful only when both the device links and the actions
        // were written.
        if (success1 && success2) {
          db.getDatabase().setTransactionSuccessful();
          success = true;
        }
      }
      // This runs on every path once the transaction has begun. Without setTransactionSuccessful,
      // the writes are not committed.
      db.getDatabase().endTransaction();
    }
    return success;
  }

  public boolean replaceScheduleActions() {
    DB db = getDB();
    if (db != null && db.isOpened() && this.mActions != null && this.mActions.size() > 0) {
      // Stored actions are deleted first, and then each cached action is inserted again; only
      // those whose insert succeeds are kept in mActions.
      com.dalvinix.homebrite.dal.models.Actions.removeAllForSchedule(mId);
      ArrayList<com.dalvinix.homebrite.dal.models.Actions> cache = new ArrayList<com.dalvinix.homebrite.dal.models.Actions>(this.mActions);
      mActions = new ArrayList<com.dalvinix.homebrite.dal.models.Actions>();
      for (com.dalvinix.homebrite.dal.models.Actions action : cache) {
        if (action.insert()) {
          mActions.add(action);
        }
      }
    }
    // Returns false when there are no actions, so save never commits a schedule without actions.
    return mActions.size() > 0;
  }

  public boolean replaceScheduleDevices(ArrayList<Integer> deviceIds, Integer groupId) {
    DB db = getDB();
    if (deviceIds != null && deviceIds.size() > 0 && db != null && db.isOpened()) {
      // Existing device links are removed before new ones are written, so the list replaces the
      // old links rather than adding to them.
      ScheduleDevices.removeAllForSchedule(mId);
      this.mScheduleDevices = new ArrayList<ScheduleDevices>();
      for (Integer deviceId : deviceIds) {
        if (deviceId > 0) {
          // Each device gets its own free slot from 0 to 5. A device with no free slot is skipped
          // and gets no link.
          int nextAvailableIndex = Schedules.getNextScheduleIndex(deviceId);
          if (nextAvailableIndex >= 0) {
            // A null or non-positive group id is stored as -1, which populateTarget reads as a
            // single-bulb link.
            int tgtGroupId = groupId != null && groupId.intValue() > 0 ? groupId.intValue() : -1;
            ScheduleDevices dvc = new ScheduleDevices(mId, deviceId.intValue(), nextAvailableIndex, tgtGroupId);
            if (dvc.replace()) {
              this.mScheduleDevices.add(dvc);
            }
          }
        }
      }
    }
    return this.mScheduleDevices.size() > 0;
  }

  public boolean replaceScheduleGroup(Tags group) {
    boolean success = false;
    if (group != null) {
      DB db = getDB();
      if (db != null && db.isOpened()) {
        // DISTINCT keeps a device that appears more than once in the view from being linked twice.
        String sql = sprintf("SELECT DISTINCT device_id FROM vw_tag_states WHERE _id = %d", group.getId());
        ArrayList<String> results = db.queryFirstColumn(sql);
        if (results != null && results.size() > 0) {
          ArrayList<Integer> devices = new ArrayList<Integer>();
          for (String s : results) {
            int deviceId = parseInt(s);
            if (deviceId > 0) {
              devices.add(deviceId);
            }
          }
          if (devices.size() > 0) {
            success = this.replaceScheduleDevices(devices, group.getId());
          }
        }
      }
    }
    return success;
  }

  public ArrayList<com.dalvinix.homebrite.dal.models.Actions> getActions() {
    if (mActions == null || mActions.size() == 0) {
      this.populateActions();
    }
    return mActions;
  }

  /**
   * A null or empty list is ignored and the current actions are kept. An odd count throws
   * IllegalStateException.
   */
  public void setActions(ArrayList<com.dalvinix.homebrite.dal.models.Actions> actions) {
    if (actions != null && actions.size() > 0) {
      if (actions.size() % 2 == 0) {
        this.mActions = actions;
      } else {
        throw new IllegalStateException("Actions must always be in pairs.");
      }
    }
  }

  /**
   * Changes only the actions held in memory; nothing is written until they are saved.
   */
  public void setActionsScheduleId(int schedule_id) {
    for (com.dalvinix.homebrite.dal.models.Actions actions : mActions) {
      actions.setScheduleId(schedule_id);
    }
  }

  public void setActionsScheduleId() {
    this.setActionsScheduleId(this.mId);
  }

  public ArrayList<ScheduleDevices> getScheduleDevices() {
    if (mScheduleDevices == null || mScheduleDevices.size() == 0) {
      this.populateScheduleDevices();
    }
    return mScheduleDevices;
  }

  public void setScheduleDevices(ArrayList<ScheduleDevices> scheduleDevices) {
    this.mScheduleDevices = scheduleDevices;
  }

  public void setTarget(TargetBase tgtBase) {
    mTarget = tgtBase;
  }

  public TargetBase getTarget() {
    return this.mTarget;
  }

  public int getTargetDeviceId() {
    // Returns 0 when no target has been set or loaded.
    return (mTarget != null ? mTarget.getTargetId() : 0);
  }


  public long getStartTimeSeconds() {
    return this.mStartTimeSeconds;
  }

  public long getStartTimeUnixTimestamp() {
    // Adds the stored seconds to the epoch instant. If the epoch is E Unix seconds and the stored
    // value is 3600, the result is E + 3600.
    long unixts = (this.mBulbEpoch.getMillis() + (this.mStartTimeSeconds * 1000)) / 1000;
    return unixts;
  }

  public void setStartTimeSeconds(long secondsFromUnixEpoch) {
    // The reverse of getStartTimeUnixTimestamp: a Unix time 90 seconds after the epoch is stored
    // as 90, and a time before the epoch is stored as a negative value.
    this.mStartTimeSeconds = (((secondsFromUnixEpoch * 1000) - this.mBulbEpoch.getMillis()) / 1000);
  }

  public void setStartTimeMillis(long millis) {
    // Integer division drops any fraction of a second, so 1500 ms after the epoch is stored as 1.
    this.mStartTimeSeconds = ((millis - this.mBulbEpoch.getMillis()) / 1000);
  }


  public long getEndTimeSeconds() {
    return this.mEndTimeSeconds;
  }

  public long getEndTimeUnixTimestamp() {
    long unixts = (this.mBulbEpoch.getMillis() + (this.mEndTimeSeconds * 1000)) / 1000;
    return unixts;
  }

  public void setEndTimeSeconds(long secondsFromUnixEpoch) {
    this.mEndTimeSeconds = (((secondsFromUnixEpoch * 1000) - this.mBulbEpoch.getMillis()) / 1000);
  }

  public void setEndTimeMillis(long millis) {
    this.mEndTimeSeconds = ((millis - this.mBulbEpoch.getMillis()) / 1000);
  }


  public String getName() {
    return this.mScheduleName;
  }

  public void setName(String name) {
    this.mScheduleName = name;
  }

  public boolean isInEffect() {
    return this.mInEffect;
  }

  public void setInEffect(boolean inEffect) {
    this.mInEffect = inEffect;
  }

  public boolean scheduleRepeats() {
    return this.mRepeats;
  }

  public void setRepeats(boolean repeats) {
    this.mRepeats = repeats;
  }

  public int getJitter() {
    return this.mJitter;
  }

  public void setJitter(int jitter) {
    mJitter = jitter;
  }

  public int getDaysOfWeek() {
    return this.mDaysOfWeek;
  }

  public void setDaysOfWeek(int daysOfWeek) {
    this.mDaysOfWeek = daysOfWeek;
  }

  public int getMasterDeviceId() {
    return mMasterDeviceId;
  }

  public void setMasterDeviceId(int master_device_id) {
    mMasterDeviceId = master_device_id;
  }

  public int getScheduleId() {
    return this.getId();
  }

  public void setScheduleId(int scheduleId) {
    this.setId(scheduleId);
  }

  public int getSort() {
    return mSort;
  }

  public void setSort(int sort) {
    mSort = sort;
  }

  public String getIcon() {
    return mIcon;
  }

  public void setIcon(String icon) {
    mIcon = icon;
  }
}
