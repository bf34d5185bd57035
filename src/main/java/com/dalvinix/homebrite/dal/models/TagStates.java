/*
 * Reads per-device states of tags from the vw_tag_states view, where each row pairs a tag id with
 * a device id. The view can be queried by bulb, with results delivered through a listener, by tag,
 * returned directly, or for a single tag and device pair. It also picks the next free tag index
 * for a device. Rows are turned into objects through loadFromHashMap and cloneFromHashMap from the
 * base classes.
 */
package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.StateBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import unnamed.Logger;

public class TagStates extends StateBase {

  protected static final String TABLE_NAME = "vw_tag_states";
  /**
   * Static, so every TagStates instance shares one column set, which is built lazily on first use.
   */
  protected static HashSet<String> TABLE_COLUMNS = new HashSet<String>();
  protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<HashMap<String, String>>();

  public TagStates() {
    super();
  }

  public TagStates(int device_id, int tag_index, String rgb, int temp, int level, int power) {
    // Passes -1 for the id and for the fourth base argument; the other constructor sets an
    // explicit id.
    super(-1, device_id, tag_index, -1, rgb, temp, level, power);
  }

  public TagStates(int _id, int device_id, int tag_index, String rgb, int temp, int level, int power) {
    super(_id, device_id, tag_index, -1, rgb, temp, level, power);
  }

  public TagStates(TagStates o) {
    super(o);
  }

  public static void getAllTagStatesOfBulb(int deviceId, final DataObjectBase.OnDataObjectResultListener<ArrayList<TagStates>> listener) {
    String sql = String.format(Locale.US, "SELECT * FROM vw_tag_states WHERE device_id = %d ORDER BY group_name", deviceId);
    // Results arrive through the callback and are sorted by group_name. When listener is null,
    // they are dropped without being logged.
    new TagStates().executeDataObjectRecordset(sql, new DataObjectBase.OnDataObjectResultListener<ArrayList<TagStates>>() {
      @Override
      public void onDataObjectResult(ArrayList<TagStates> results) {
        if (listener != null) {
          Logger.debug(TAG, "Bulb tags are: %s", results);
          listener.onDataObjectResult(results);
        }
      }
    });
  }

  public static ArrayList<TagStates> getAllTagStatesOfTag(int tag_id) {
    String sql = sprintf("SELECT * FROM vw_tag_states WHERE _id = %d ORDER BY group_name", tag_id);
    // Runs synchronously and returns all device states of one tag, sorted by group_name.
    return (ArrayList<TagStates>) new TagStates().executeDataObjectRecordset(sql);
  }

  public static TagStates getTagState(int tag_id, int device_id) {
    DB db = getDB();
    if (db != null && db.isOpened()) {
      String sql = sprintf("SELECT * FROM vw_tag_states WHERE _id = %d AND device_id = %d LIMIT 1", tag_id, device_id);
      // Returns null when the database is closed or when no row matches the tag and device pair.
      ArrayList<HashMap<String, String>> records = db.queryFirstRecord(sql);
      if (records != null && records.size() > 0) {
        TagStates state = new TagStates();
        state.loadFromHashMap(records.get(0));
        return state;
      }
    }
    return null;
  }

  public static int getNextTagIndex(int deviceId, int minIdx) {
    // Takes the first free index greater than minIdx. The default minIdx of -1 allows index 0.
    String sql = sprintf("SELECT available_index FROM vw_available_tag_indexes "
            + "WHERE device_id = %d AND available_index > %d LIMIT 1", deviceId, minIdx);
    int availableIndex = executeScalarInt(sql, 0);
    // A missing row, or any index outside 0 to 19, comes back as 0.
    return availableIndex >= 0 && availableIndex < 20 ? availableIndex : 0;
  }

  public static int getNextTagIndex(int deviceId) {
    return getNextTagIndex(deviceId, -1);
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  protected TagStates cloneFromHashMap(HashMap<String, String> map) {
    this.loadFromHashMap(map);
    return new TagStates(this);
  }

  @Override
  protected void setStaticFieldNames(HashSet<String> fieldNameSet) {
    TABLE_COLUMNS = fieldNameSet;
  }

  @Override
  protected HashSet<String> getStaticFieldNames() {
    if (TABLE_COLUMNS == null || TABLE_COLUMNS.size() == 0) {
      setStaticFieldNames(initializeFieldNames());
    }
    return TABLE_COLUMNS;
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
