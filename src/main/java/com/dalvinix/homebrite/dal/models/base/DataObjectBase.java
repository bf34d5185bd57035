package com.dalvinix.homebrite.dal.models.base;

import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.dalvinix.homebrite.bll.helpers.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppManager;
import unnamed.Logger;

/**
 * Ordering uses mId alone, while equality also requires the same base table name whenever this
 * object has one.
 */
public abstract class DataObjectBase implements Serializable, Comparable<DataObjectBase> {

    protected static final long serialVersionUID = 7526471155622776147L;

    public static final String TAG = DataObjectBase.class.getSimpleName();

    /**
     * Only setIsDirty and isDirty touch this flag here; none of the insert, update or delete
     * methods in this class change it.
     */
    protected boolean mIsDirty = false;
    /**
     * Row _id, -1 until set. getSelectObjectsSql reads every row when this is 0 or less, and
     * delete(tableName, id) does nothing unless it is above 0.
     */
    protected int mId = UNINITIALIZED_VALUE;
    /**
     * Set by the constructor from getTableName(). isInitialized requires it to be non-null, but
     * the SQL builders call getTableName() or getBaseTableName() directly.
     */
    protected String mTableName;

    // Table info last loaded by getStaticFieldInfo, shared by all subclasses
    protected static ArrayList<HashMap<String, String>> mFullTableInfo;

    /**
     * Also serves as the failure value of parseInt and parseLong, so parsing the text "-1" cannot
     * be told apart from a parse failure.
     */
    public static final int UNINITIALIZED_VALUE = -1;
    public static final int BROADCAST_ADDRESS = 0;
    public static final int DEVICE_ADDR_BASE = 0x8001;
    public static final int DEVICE_ADDR_MAX = 0x8FFF;
    public static final int DEFAULT_COLOR_TEMP = 2700;
    public static final int DEFAULT_POWER = 1;
    public static final int DEFAULT_POWER_OFF = 0;
    public static final int DEFAULT_LEVEL = 0xE4;
    public static final String DEFAULT_COLOR_ON = "FFFFFF";
    public static final String DEFAULT_COLOR_OFF = "000000";
    /**
     * Written unquoted into the generated SQL. quoteOrNullify returns it for blank values in
     * nullable columns, and updateSyncDate uses it to clear synced.
     */
    public static final String DB_NULL = "NULL";

    public static final int MAX_NAME_LEN = 32;
    public static final int MAX_TAGS = 20;
    public static final int MAX_SCHEDULES = 6;
    public static final int MAX_SCHEDULE_ACTIONS = 8;

    /**
     * The listener receives null when the query could not run and, on the asynchronous recordset
     * path, an empty list when it ran but produced no rows.
     */
    public interface OnDataObjectResultListener<T extends ArrayList<? extends DataObjectBase>> {
        void onDataObjectResult(T result);
    }

    /**
     * The virtual getTableName() call runs before the subclass's field initializers, so an
     * override that reads its own instance fields sees their default values here.
     */
    public DataObjectBase() {
        setTableName(getTableName());
    }

    /**
     * Field values are loaded through the subclass's loadFromHashMap only after the table name has
     * been set up.
     */
    public DataObjectBase(HashMap<String, String> map) {
        this();
        loadFromHashMap(map);
    }

    /**
     * Nothing is copied from the argument; only the table setup of the no-argument constructor
     * runs.
     */
    public DataObjectBase(DataObjectBase object) {
        this();
    }

    @Override
    public int compareTo(DataObjectBase another) {
        // For example, ids 3 and 7 give -1. Objects from different tables that share an id compare
        // as 0, even though equals would call them unequal.
        return this.mId > another.mId ? 1 : (this.mId < another.mId ? -1 : 0);
    }

    @Override
    public boolean equals(Object other) {
        // A non-DataObjectBase argument is rejected through the caught ClassCastException. If this
        // object's base table name is null, only the ids are compared, so two such objects with
        // mId 5 are equal.
        if (other != null) {
            DataObjectBase otherObject;
            try {
                otherObject = (DataObjectBase) other;
            }
            catch (ClassCastException e) {
                e.printStackTrace();
                return false;
            }

            String tableName = getBaseTableName();
            boolean isEqual = true;
            if (tableName != null) {
                isEqual = tableName.equals(otherObject.getBaseTableName());
            }
            isEqual = isEqual && this.mId == otherObject.mId;
            return isEqual;
        }
        return false;
    }

    @Override
    public String toString() {
        return getFieldHashMap().toString();
    }

    public static DB getDB() {
        return AppManager.getDatabase();
    }

    /**
     * The prototype object's instance selectObjects does the query. If the object has no table
     * name or columns, the listener gets null at once on the calling thread.
     */
    public static <T extends DataObjectBase> void selectDataObjects(T object, final OnDataObjectResultListener listener) {
        if (object.isInitialized()) {
            object.selectObjects(listener);
        }
        else {
            if (listener != null) {
                listener.onDataObjectResult(null);
            }
        }
    }

    /**
     * A null where clause becomes 1=1, so the query runs over the whole table. For example, ("t",
     * "name", null) produces SELECT "name" FROM t WHERE 1=1. The table name is not quoted and the
     * clause is inserted verbatim. defVal replaces a null result, whether the database was closed
     * or no value came back.
     */
    public static String selectScalar(String tableName, String fieldName, String whereClause, String defVal) {
        String whereStr = whereClause != null ? whereClause : "1=1";
        String sql = sprintf("SELECT \"%s\" FROM %s WHERE %s", fieldName, tableName, whereStr);
        String result = executeScalarValue(sql);
        if (result == null) {
            result = defVal;
        }
        return result;
    }

    public static String selectScalar(String tableName, String fieldName, String whereClause) {
        return selectScalar(tableName, fieldName, whereClause, null);
    }

    /**
     * Seconds since the epoch as decimal text; integer division drops the milliseconds.
     */
    public static String unixTimestamp() {
        return String.valueOf((System.currentTimeMillis() / 1000));
    }

    /**
     * keys and values are parallel arrays. The result is true only when the helper returns a
     * positive number. An SQLiteException is recorded through DB.recordError and not thrown, so
     * false covers a closed database, a non-positive result and an exception alike.
     */
    public static boolean insertOrIgnore(String tableName, String[] keys, String[] values) {
        boolean result = false;
        try {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                result = db.insertIgnoreFromArrays(tableName, keys, values) > 0;
            }
        }
        catch (SQLiteException e) {
            DB.recordError(e);
        }
        return result;
    }

    /**
     * Passes through the helper's boolean; an SQLiteException is recorded and yields false.
     */
    public static boolean insertOrUpdate(String tableName, String[] keys, String[] values) {
        boolean result = false;
        try {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                result = db.insertOrUpdateFromArrays(tableName, keys, values);
            }
        }
        catch (SQLiteException e) {
            DB.recordError(e);
        }
        return result;
    }

    /**
     * An UPDATE is tried first, and an insert happens only when no row matched. explicitInsert
     * chooses between insertFromKeyArrays and insertFromJoinedKeys; either insert counts as
     * success only with an id above 0.
     */
    public static boolean updateOrInsert(String tableName, String[] keys, String[] values, String whereClause, boolean explicitInsert) {
        boolean result = false;
        try {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                int count = db.updateWithKeys(tableName, keys, values, whereClause);
                if (count > 0) {
                    result = true;
                }
                else if (explicitInsert) {
                    long id = db.insertFromKeyArrays(tableName, keys, values);
                    result = id > 0;
                }
                else {
                    long id = db.insertFromJoinedKeys(tableName, keys, values);
                    result = id > 0;
                }
            }
        }
        catch (SQLiteException e) {
            DB.recordError(e);
        }
        return result;
    }

    public static boolean insertExplicit(String tableName, String[] keys, String[] values) {
        boolean result = false;
        try {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                result = db.insertFromKeyArrays(tableName, keys, values) > 0;
            }
        }
        catch (SQLiteException e) {
            DB.recordError(e);
        }
        return result;
    }

    /**
     * whereArgs go to the helper separately from the clause. The result is true only when at least
     * one row was deleted.
     */
    public static boolean delete(String tableName, String whereClause, String[] whereArgs) {
        boolean result = false;
        try {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                result = db.deleteRows(tableName, whereClause, whereArgs) > 0;
            }
        }
        catch (SQLiteException e) {
            DB.recordError(e);
        }
        return result;
    }

    /**
     * A null table name or an id of 0 or less returns false without running any SQL. Otherwise the
     * result is executeNonQuery's boolean, not a count of deleted rows.
     */
    public static boolean delete(String tableName, int id) {
        boolean result = false;
        if (tableName != null && id > 0) {
            String sql = sprintf("DELETE FROM \"%s\" WHERE _id = %d", tableName, id);
            result = executeNonQuery(sql);
        }
        return result;
    }

    /**
     * execute=true sends the SQL through executeAsync and false through queryAsync. With no open
     * database the listener is never called, whereas most instance methods report (null, false) in
     * that case.
     */
    public static void executeDatabaseOperation(String sql, boolean execute, DB.OnQueryResultListener listener) {
        DB db = getDB();
        if (db != null && db.isOpened()) {
            if (execute) {
                db.executeAsync(sql, listener);
            }
            else {
                db.queryAsync(sql, listener);
            }
        }
    }

    /**
     * Takes the execute path, which the insert, replace and update listener methods below use.
     */
    public static void executeDatabaseOperation(String sql, DB.OnQueryResultListener listener) {
        executeDatabaseOperation(sql, true, listener);
    }

    /**
     * Returns null for a closed database as well as whenever queryScalar returns null.
     */
    public static String executeScalarValue(String sql) {
        DB db = getDB();
        return db != null && db.isOpened() ?  db.queryScalar(sql) : null;
    }

    /**
     * A closed database, null or empty text and non-numeric text all give 0, the same as a stored
     * 0.
     */
    public static int executeScalarInt(String sql) {
        DB db = getDB();
        if (db != null && db.isOpened()) {
            try {
                String result = db.queryScalar(sql);
                if(result != null && !"".equals(result)) {
                    return Integer.parseInt(result);
                }
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Any result of 0 or below becomes defaultValue, so a real 0 or a stored negative value also
     * yields it. For example, with defaultValue 5 a row holding -2 returns 5.
     */
    public static int executeScalarInt(String sql, int defaultValue) {
        int result = executeScalarInt(sql);
        return result > 0 ? result : defaultValue;
    }

    public static boolean executeNonQuery(String sql) {
        DB db = getDB();
        return db != null && db.isOpened() && db.execute(sql);
    }

    /**
     * rowCount is filled only by executeWithCount and is left untouched when the database is
     * closed.
     */
    public static boolean executeNonQuery(String sql, AtomicInteger rowCount) {
        DB db = getDB();
        return db != null && db.isOpened() && db.executeWithCount(sql, rowCount);
    }

    /**
     * Returns the argument itself when it is non-null, not a copy.
     */
    public static <T extends DataObjectBase> ArrayList<T> preventNullList(ArrayList<T> list) {
        return (list != null) ? list : new ArrayList<T>();
    }

    /**
     * Removes every row but keeps the table; the name is double-quoted as an identifier.
     */
    public static boolean clearTable(String tableName) {
        String sql = sprintf("DELETE FROM \"%s\";", tableName);
        boolean result = executeNonQuery(sql);
        return result;
    }

    public static boolean clearTable(String tableName, AtomicInteger rowCount) {
        String sql = sprintf("DELETE FROM \"%s\";", tableName);
        return executeNonQuery(sql, rowCount);
    }

    /**
     * SELECT 1 returns "1" only when a row with that _id exists. No row makes executeScalarInt
     * return 0, and the default 0 keeps it, so the comparison with 1 decides.
     */
    public static boolean exists(String tableName, int _id) {
        String sql = sprintf("SELECT 1 FROM \"%s\" WHERE _id = %d", tableName, _id);
        boolean result = executeScalarInt(sql, 0) == 1;
        return result;
    }

    /**
     * A row counts only when the named column holds non-blank text, so a row holding NULL or
     * whitespace returns false. The untrimmed value is appended to sbValue after any content it
     * already has.
     */
    public static boolean exists(String tableName, int _id, String fieldName, StringBuilder sbValue) {
        String sql = sprintf("SELECT \"%s\" FROM \"%s\" WHERE _id = %d", fieldName, tableName, _id);
        String value = executeScalarValue(sql);
        boolean result = value != null && !"".equals(value.trim());
        if (result && sbValue != null) {
            sbValue.append(value);
        }
        return result;
    }

    /**
     * Null input returns white (FF, FF, FF). replace removes every "0x", not just the prefix.
     * Unparsable text is logged and leaves color at 0x00FFFFFF, so it also gives white. For
     * example, "FF8000" parses to 0xFF8000, giving red 0xFF, green 0x80 and blue 0x00.
     */
    public static byte[] getRgbFromHex(String hexColor) {
        byte rgb[] = { (byte)0xFF, (byte)0xFF, (byte)0xFF };
        int color = 0x00FFFFFF;
        if (hexColor != null) {
            String colorVal = hexColor.startsWith("0x") ? hexColor.replace("0x", "") : hexColor;
            try {
                color = Integer.parseInt(colorVal, 16);
            }
            catch (NumberFormatException ex) {
                Logger.error(TAG, "Invalid color: " + ex.getLocalizedMessage(), ex);
            }

            // Each mask keeps one byte before the shift. Only the low 24 bits matter, so "1FF8000"
            // gives the same bytes as "FF8000".
            rgb[0] = (byte) ((color & 0x00FF0000) >> 16);  // red
            rgb[1] = (byte) ((color & 0x0000FF00) >> 8);   // green
            rgb[2] = (byte) (color & 0x000000FF);          // blue
        }
        return rgb;
    }

    /**
     * If sprintf follows java.util.Formatter rules, %02x prints a negative byte as its unsigned
     * value, so (0xFF, 0x80, 0x00) becomes "ff8000".
     */
    public static String getColorHex(byte red, byte green, byte blue) {
        String hex = sprintf("%02x%02x%02x", red, green, blue);
        return hex;
    }

    public static String getColorHex(byte[] rgb) {
        // Returns null unless the array has exactly three entries.
        return (rgb != null && 3 == rgb.length) ? getColorHex(rgb[0], rgb[1], rgb[2]) : null;
    }

    /**
     * Null or unparsable text gives -1; a parse failure also prints a stack trace.
     */
    public static int parseInt(String intVal) {
        int result = DataObjectBase.UNINITIALIZED_VALUE;
        if (intVal != null) {
            try {
                result = Integer.parseInt(intVal);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Because -1 marks failure, the text "-1" also maps to the default; for example,
     * parseInt("-1", 0) returns 0.
     */
    public static int parseInt(String intVal, int defaultVal) {
        int result = parseInt(intVal);
        return result != DataObjectBase.UNINITIALIZED_VALUE ? result : defaultVal;
    }

    /**
     * Uses the same -1 failure value as parseInt, widened to long; parseLong("-1", 9L) returns 9.
     */
    public static long parseLong(String longVal) {
        long result = DataObjectBase.UNINITIALIZED_VALUE;
        if (longVal != null) {
            try {
                result = Long.parseLong(longVal);
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static long parseLong(String longVal, long defaultVal) {
        long result = parseLong(longVal);
        return result != DataObjectBase.UNINITIALIZED_VALUE ? result : defaultVal;
    }

    /**
     * Every statement in this class is built with this formatter. Values are placed in the SQL
     * text, not bound as parameters, so string values rely on quoteOrNullify for their quotes.
     */
    public static String sprintf(String msg, Object... params) {
        return DB.format(msg, params);
    }

    // Debugging only
    public static void executeDebugResult(String sql) {
        DB db = getDB();
        if (db != null && db.isOpened()) {
            // Each row map goes on its own line, and the combined text is logged once between two
            // separator lines.
            ArrayList<HashMap<String, String>> results = db.queryRecords(sql);
            StringBuilder sb = new StringBuilder();
             for (HashMap<String, String> result : results) {
                sb.append(result.toString() + "\n");
            }
            Logger.info(TAG, "=========================================");
            Logger.debug(TAG, "DEBUG Recordset is: %s", sb.toString());
            Logger.info(TAG, "=========================================");
        }
    }

    public static int recordCount(String tableName) {
        // COUNT(0) counts every row. A null table name returns -1 without a query, a closed
        // database gives 0 through executeScalarInt, and the name is not quoted.
        return (tableName != null) ? executeScalarInt(sprintf("SELECT COUNT(0) AS ct FROM %s", tableName)) : UNINITIALIZED_VALUE;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public String idString() {
        return String.valueOf(mId);
    }

    /**
     * A null name is ignored. Otherwise getStaticFieldNames is called only for its side effects
     * and its result is discarded.
     */
    public void setTableName(String tableName) {
        if (tableName != null) {
            mTableName = tableName;
            getStaticFieldNames();
        }
    }

    /**
     * Most instance SQL builders and the asynchronous insert, replace and update methods do
     * nothing, or report failure, while this is false.
     */
    public boolean isInitialized() {
        HashSet<String> fields = getStaticFieldNames();
        return this.mTableName != null && fields != null && fields.size() > 0;
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public void setIsDirty(boolean isDirty) {
        this.mIsDirty = isDirty;
    }

    /**
     * Returns the static list shared by all subclasses; it holds whatever the most recent
     * getStaticFieldInfo call stored, which may describe another table.
     */
    public ArrayList<HashMap<String, String>> getFullTableInfo() {
        return mFullTableInfo;
    }

    /**
     * Keeps only map entries whose key is a known column, in column-set order, and quotes each
     * value through quoteOrNullify. Returns [joined keys, joined values, "~"], or null for a null
     * map. For example, columns {_id, name} and map {name: "Lamp", x: "1"} give ["name", "'Lamp'",
     * "~"]. Callers split the strings again with TextUtils.split.
     */
    public String[] getValuesFromMap(HashMap<String, String> map) {
        if (map != null) {
            final String DATA_DELIM = "~";
            HashSet<String> fields = getStaticFieldNames();
            // The arrays are sized for every column. idx counts only the matches, and
            // Arrays.copyOf trims the unused tail before the join.
            String keys[] = new String[fields.size()];
            String values[] = new String[fields.size()];
            int idx = 0;
            for (String field : fields) {
                if (map.containsKey(field)) {
                    keys[idx] = field;
                    values[idx] = quoteOrNullify(field, map.get(field));
                    idx++;
                }
            }
            return new String[] { TextUtils.join(DATA_DELIM, Arrays.copyOf(keys, idx)), TextUtils.join(DATA_DELIM, Arrays.copyOf(values, idx)), DATA_DELIM };
        }
        return null;
    }

    /**
     * Each row becomes a new object through this prototype's cloneFromHashMap. The listener gets
     * an empty list when the query failed or returned nothing, and null without any query when the
     * database is closed. The database comes from DB.getInstance, not getDB.
     */
    public void executeDataObjectRecordset(String sql, final OnDataObjectResultListener listener) {
        // Captured because inside the anonymous listener "this" refers to the listener, not to
        // this object.
        final DataObjectBase self = this;
        DB db = DB.getInstance();
        if (db != null && db.isOpened()) {
            db.queryAsync(sql, new DB.OnQueryResultListener<ArrayList<HashMap<String, String>>>() {
                @Override
                public void onResult(ArrayList<HashMap<String, String>> results, boolean success) {
                    ArrayList<DataObjectBase> data = new ArrayList<>();
                    if (success && results != null && results.size() > 0) {
                        for (HashMap<String, String> raw : results)
                            data.add(self.cloneFromHashMap(raw));
                    }
                    if (listener != null) {
                        listener.onDataObjectResult(data);
                    }
                }
            });
        }
        else if (listener != null) {
            listener.onDataObjectResult(null);
        }
    }

    /**
     * Runs on the calling thread. Unlike the asynchronous form, it returns null both for a closed
     * database and for zero rows and never returns an empty list.
     */
    public ArrayList<? extends DataObjectBase> executeDataObjectRecordset(String sql) {
        DB db = DB.getInstance();
        if (db != null && db.isOpened()) {
            ArrayList<HashMap<String, String>> results = db.queryRecords(sql);
            if (results != null && results.size() > 0) {
                ArrayList<DataObjectBase> data = new ArrayList<>(results.size());
                for (HashMap<String, String> raw : results)
                    data.add(this.cloneFromHashMap(raw));
                return data;
            }
        }
        return null;
    }

    /**
     * Maps every known column to "" in the set's iteration order, which the LinkedHashMap keeps. A
     * null column set gives an empty map.
     */
    public HashMap<String, String> getEmptyFieldHashMap() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        HashSet<String> fields = getStaticFieldNames();
        if (fields != null) {
            Iterator<String> iter = fields.iterator();
            while (iter.hasNext()) {
                result.put(iter.next(), "");
            }
        }
        return result;
    }

    public String getBaseTableName() {
        return getTableName();
    }

    public int rowCount() {
        return recordCount(getTableName());
    }

    /**
     * Checks the table from getTableName(), not the base table.
     */
    public boolean exists(int _id) {
        return exists(getTableName(), _id);
    }

    public boolean exists() {
        return exists(getId());
    }

    public boolean existsWithValue(int _id, String fieldName, StringBuilder sbValue) {
        return exists(getTableName(), _id, fieldName, sbValue);
    }

    public boolean existsWithValue(String fieldName, StringBuilder sbValue) {
        return existsWithValue(getId(), fieldName, sbValue);
    }

    /**
     * Only map keys that are known columns are written, in column-set order, and _id is always
     * left out, so the new row's id is never taken from the map. For example, columns (_id, name)
     * with map {_id: "4", name: "Lamp"} give INSERT INTO "t"(name) VALUES('Lamp'). Returns null
     * for an uninitialized object or a null map; a map that matches no columns still produces a
     * statement with empty lists.
     */
    public String getInsertSql(HashMap<String, String> fieldMap) {
        String sql = null;
        if (isInitialized() && fieldMap != null) {
            HashSet<String> fields = getStaticFieldNames();
            LinkedHashMap<String, String> sqlMap = new LinkedHashMap<>();
            for (String fieldName : fields) {
                if (fieldMap.containsKey(fieldName) && !fieldName.equals("_id")) {
                    String value = quoteOrNullify(fieldName, fieldMap.get(fieldName));
                    if (fieldName != null && value != null) {
                        sqlMap.put(fieldName, value);
                    }
                }
            }
            ArrayList<String> keys = new ArrayList<>(sqlMap.keySet());
            ArrayList<String> vals = new ArrayList<>(sqlMap.values());
            sql = sprintf("INSERT INTO \"%s\"(%s) VALUES(%s)", getBaseTableName(),
                    TextUtils.join(",", keys.toArray(new String[keys.size()])),
                    TextUtils.join(",", vals.toArray(new String[vals.size()])));
        }
        return sql;
    }

    /**
     * Filters columns like getInsertSql but keeps _id. A map carrying an existing _id therefore
     * makes SQLite's REPLACE delete the conflicting row and insert the new values.
     */
    public String getReplaceSql(HashMap<String, String> fieldMap) {
        String sql = null;
        if (isInitialized() && fieldMap != null) {
            HashSet<String> fields = getStaticFieldNames();
            LinkedHashMap<String, String> sqlMap = new LinkedHashMap<>();
            for (String fieldName : fields) {
                if (fieldMap.containsKey(fieldName)) {
                    String value = quoteOrNullify(fieldName, fieldMap.get(fieldName));
                    if (fieldName != null && value != null) {
                        sqlMap.put(fieldName, value);
                    }
                }
            }
            ArrayList<String> keys = new ArrayList<>(sqlMap.keySet());
            ArrayList<String> vals = new ArrayList<>(sqlMap.values());
            sql = sprintf("REPLACE INTO \"%s\"(%s) VALUES(%s)", getBaseTableName(),
                    TextUtils.join(",", keys.toArray(new String[keys.size()])),
                    TextUtils.join(",", vals.toArray(new String[vals.size()])));
        }
        return sql;
    }

    /**
     * Builds one "col" = value pair per matching column except _id, joined by ", ", and picks the
     * row by the id argument, not by mId; an id of 0 passes the check. For example, id 7 with map
     * {name: "Desk"} gives UPDATE "t" SET "name" = 'Desk' WHERE _id = 7.
     */
    public String getUpdateSql(int id, HashMap<String, String> fieldMap) {
        String sql = null;
        if (isInitialized() && fieldMap != null && id > -1) {
            HashSet<String> fields = getStaticFieldNames();
            LinkedHashSet<String> sqlPairs = new LinkedHashSet<>();
            for (String fieldName : fields) {
                if (fieldMap.containsKey(fieldName) && !fieldName.equals("_id")) {
                    String value = quoteOrNullify(fieldName, fieldMap.get(fieldName));
                    sqlPairs.add(sprintf("\"%s\" = %s", fieldName, value));
                }
            }
            sql = sprintf("UPDATE \"%s\" SET %s WHERE _id = %d", getBaseTableName(),
                    TextUtils.join(", ", sqlPairs.toArray(new String[sqlPairs.size()])), id);
        }
        return sql;
    }

    /**
     * An mId of 0 or less selects the whole table, and a positive mId narrows the query to that
     * row. ORDER BY 1 sorts by the first column.
     */
    public String getSelectObjectsSql() {
        return mId <= 0 ? DataObjectBase.sprintf("SELECT * FROM \"%s\" ORDER BY 1", getTableName()) :
                DataObjectBase.sprintf("SELECT * FROM \"%s\" WHERE _id = %d ORDER BY 1", getTableName(), mId);
    }

    /**
     * Raw row maps for the whole table go to the listener through queryAsync. An uninitialized
     * object reports (null, false) at once.
     */
    public void select(final DB.OnQueryResultListener listener) {
        if (isInitialized()) {
            String sql = sprintf("SELECT * FROM \"%s\"", getTableName());
            executeDatabaseOperation(sql, false, listener);
        }
        else if (listener != null) {
            listener.onResult(null, false);
        }
    }

    /**
     * Needs a non-null table name and a positive id, but not a loaded column set.
     */
    public void selectById(int _id, final DB.OnQueryResultListener listener) {
        if (getTableName() != null && _id > 0) {
            String sql = sprintf("SELECT * FROM \"%s\" WHERE _id = %d", getTableName(), _id);
            executeDatabaseOperation(sql, false, listener);
        }
        else if (listener != null) {
            listener.onResult(null, false);
        }
    }

    /**
     * A null where clause targets this object's own row by mId.
     */
    public String selectScalar(String fieldName, String whereClause) {
        return selectScalar(getTableName(), fieldName, whereClause != null ? whereClause : sprintf("_id = %d", mId));
    }

    /**
     * Returns -1 both when no value came back and, through parseInt, when the text is not an
     * integer.
     */
    public int selectScalarInt(String integerFieldName, String whereClause) {
        String intVal = selectScalar(integerFieldName, whereClause);
        return intVal != null ? parseInt(intVal) : -1;
    }

    /**
     * Synchronous lookup through queryFirstRecord. The first row becomes a new object through
     * cloneFromHashMap, and this object is left unchanged. Unlike the listener overload, this
     * method does not check the id.
     */
    public DataObjectBase selectById(int _id) {
        DB db = getDB();
        if (db != null && db.isOpened()) {
            String sql = sprintf("SELECT * FROM \"%s\" WHERE _id = %d LIMIT 1",
                    getTableName(), _id);
            ArrayList<HashMap<String, String>> results = db.queryFirstRecord(sql);
            if (results != null && results.size() > 0) {
                return this.cloneFromHashMap(results.get(0));
            }
        }
        return null;
    }

    /**
     * Wraps select so that the listener is typed for row maps; a null listener is allowed.
     */
    public void fetch(final DB.OnQueryResultListener<ArrayList<HashMap<String, String>>> l) {
        select(new DB.OnQueryResultListener<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onResult(ArrayList<HashMap<String, String>> result, boolean success) {
                if (l != null) {
                    l.onResult(result, success);
                }
            }
        });
    }

    public void fetchById(final int id, final DB.OnQueryResultListener<ArrayList<HashMap<String, String>>> l) {
        selectById(id, new DB.OnQueryResultListener<ArrayList<HashMap<String, String>>>() {
            @Override
            public void onResult(ArrayList<HashMap<String, String>> result, boolean success) {
                if (l != null) {
                    l.onResult(result, success);
                }
            }
        });
    }

    /**
     * The recordset result is forwarded unchanged. If the table name is null, nothing runs and the
     * listener is never called.
     */
    public void selectObjects(final OnDataObjectResultListener listener) {
        if (getTableName() != null) {
            String sql = getSelectObjectsSql();
            executeDataObjectRecordset(sql, new OnDataObjectResultListener<ArrayList<DataObjectBase>>() {
                @Override
                public void onDataObjectResult(ArrayList<DataObjectBase> results) {
                    if (listener != null) {
                        listener.onDataObjectResult(results);
                    }
                }
            });
        }
    }

    /**
     * Depends on mId through getSelectObjectsSql: the whole table when mId is 0 or less, one row
     * otherwise.
     */
    public ArrayList<? extends DataObjectBase> selectObjects() {
        String sql = getTableName() != null ? getSelectObjectsSql() : null;
        return sql != null ? executeDataObjectRecordset(sql) : null;
    }

    /**
     * Sets this object's mId to _id before the query, and the change stays after the call. An _id
     * of 0 or less therefore returns the first row of the whole table as ordered by column 1.
     */
    public DataObjectBase selectObject(int _id) {
        mId = _id;
        ArrayList<? extends DataObjectBase> results = selectObjects();
        return (results != null && results.size() > 0) ? results.get(0) : null;
    }

    public boolean clear() {
        return clearTable(getBaseTableName());
    }

    public boolean clear(AtomicInteger rowCount) {
        return clearTable(getBaseTableName(), rowCount);
    }

    /**
     * Deletes by the current mId; an mId of -1 or 0 returns false without running any SQL.
     */
    public boolean delete() {
        return delete(getBaseTableName(), getId());
    }

    /**
     * The id argument, not mId, selects the row, and getFieldHashMap is only checked for null;
     * when it returns null, the listener is never called. The delete runs synchronously before the
     * callback.
     */
    public void remove(int id, final DB.OnQueryResultListener listener) {
        HashMap<String, String> map = getFieldHashMap();
        if (map != null) {
            boolean success = delete(getBaseTableName(), id);
            if (listener != null) {
                listener.onResult(null, success);
            }
        }
    }

    /**
     * getInsertSql runs on the calling thread, and the finished statement goes through
     * executeAsync.
     */
    public void insert(HashMap<String, String> fieldMap, final DB.OnQueryResultListener listener) {
        if (isInitialized() && fieldMap != null) {
            String sql = getInsertSql(fieldMap);
            executeDatabaseOperation(sql, listener);
        }
        else if (listener != null) {
            listener.onResult(null, false);
        }
    }

    /**
     * A null statement, from an uninitialized object or a null map, returns false without touching
     * the database.
     */
    public boolean insert(HashMap<String, String> fieldMap) {
        String sql = getInsertSql(fieldMap);
        return sql != null ? executeNonQuery(sql) : false;
    }

    public boolean insert() {
        return insert(getFieldHashMap());
    }

    /**
     * Values are handed to insertOrUpdateArraysAsync as stored in the map, without quoteOrNullify.
     * The arrays have one slot per column, so slots from index i onward stay null when the map
     * lacks some columns.
     */
    public void insertOnDuplicateKeyUpdate(HashMap<String, String> fieldMap, final DB.OnQueryResultListener listener) {
        if (isInitialized() && fieldMap != null) {
            HashSet<String> fields = getStaticFieldNames();
            String[] keys = new String[fields.size()];
            String[] values = new String[fields.size()];
            DB db;
            int i = 0;
            for (String fieldName : fields) {
                if (fieldMap.containsKey(fieldName)) {
                    keys[i] = fieldName;
                    values[i] = fieldMap.get(fieldName);
                    i++;
                }
            }
            db = getDB();
            if (db != null && db.isOpened()) {
                db.insertOrUpdateArraysAsync(getBaseTableName(), keys, values, new DB.OnQueryResultListener() {
                    @Override
                    public void onResult(ArrayList results, boolean success) {
                        if (listener != null) {
                            listener.onResult(results, success);
                        }
                    }
                });
            }
            else if (listener != null) {
                listener.onResult(null, false);
            }
        }
        else if (listener != null) {
            listener.onResult(null, false);
        }
    }

    public boolean insertOnDuplicateKeyUpdate(HashMap<String, String> fieldMap) {
        boolean result = false;
        if (isInitialized() && fieldMap != null) {
            // Round-trips through getValuesFromMap: the "~"-joined keys and quoted values are
            // split back into arrays, so these values arrive already quoted or as NULL, unlike in
            // the listener overload.
            String[] data = getValuesFromMap(fieldMap);
            if (data != null && 3 == data.length) {
                String[] keys = TextUtils.split(data[0], data[2]);
                String[] values = TextUtils.split(data[1], data[2]);
                DB db = getDB();
                if (db != null && db.isOpened()) {
                    result = db.insertOrUpdateFromArrays(getBaseTableName(), keys, values);
                }
            }
        }
        return result;
    }

    public boolean insertOrIgnore(HashMap<String, String> fieldMap) {
        boolean result = false;
        if (isInitialized() && fieldMap != null) {
            String[] data = getValuesFromMap(fieldMap);
            if (data != null && 3 == data.length) {
                String[] keys = TextUtils.split(data[0], data[2]);
                String[] values = TextUtils.split(data[1], data[2]);
                // The static insertOrIgnore records an SQLiteException instead of throwing it.
                result = insertOrIgnore(getBaseTableName(), keys, values);
            }
        }
        return result;
    }

    /**
     * Returns the helper's insertIgnoreFromArrays result directly, or -1 when the database is
     * closed, the object is uninitialized or the map is null.
     */
    public int insertOrIgnoreInsertId(HashMap<String, String> fieldMap) {
        DB db = getDB();
        if (db != null && db.isOpened() && isInitialized() && fieldMap != null) {
            String[] data = getValuesFromMap(fieldMap);
            if (data != null && 3 == data.length) {
                String[] keys = TextUtils.split(data[0], data[2]);
                String[] values = TextUtils.split(data[1], data[2]);
                return db.insertIgnoreFromArrays(getBaseTableName(), keys, values);
            }
        }
        return -1;
    }

    public void insert(final DB.OnQueryResultListener l) {
        HashMap<String, String> map = getFieldHashMap();
        if (map != null) {
            // The wrapping listener drops the rows and forwards only the success flag; a null
            // field map means no callback at all.
            insert(map, new DB.OnQueryResultListener<ArrayList<HashMap<String, String>>>() {
                @Override
                public void onResult(ArrayList<HashMap<String, String>> result, boolean success) {
                    if (l != null) {
                        l.onResult(null, success);
                    }
                }
            });
        }
    }

    public void insertOrUpdate(final DB.OnQueryResultListener l) {
        HashMap<String, String> map = getFieldHashMap();
        if (map != null) {
            // Goes through the listener form of insertOnDuplicateKeyUpdate, so values are passed
            // unquoted.
            insertOnDuplicateKeyUpdate(map, new DB.OnQueryResultListener<ArrayList>() {
                @Override
                public void onResult(ArrayList results, boolean success) {
                    if (l != null) {
                        l.onResult(null, success);
                    }
                }
            });
        }
    }

    public void replace(HashMap<String, String> fieldMap, final DB.OnQueryResultListener listener) {
        if (isInitialized() && fieldMap != null) {
            String sql = getReplaceSql(fieldMap);
            if (sql != null) {
                executeDatabaseOperation(sql, listener);
                // Returning here keeps the failure callback below from also running after a
                // statement was sent.
                return;
            }
        }
        if (listener != null) {
            listener.onResult(null, false);
        }
    }

    public boolean replace(HashMap<String, String> fieldMap) {
        String sql = getReplaceSql(fieldMap);
        return sql != null ? executeNonQuery(sql) : false;
    }

    public void replace(final DB.OnQueryResultListener l) {
        HashMap<String, String> map = getFieldHashMap();
        // An empty field map is treated like a null one: no statement and no callback.
        if (map != null && map.size() > 0) {
            replace(map, new DB.OnQueryResultListener<ArrayList>() {
                @Override
                public void onResult(ArrayList results, boolean success) {
                    if (l != null) {
                        l.onResult(null, success);
                    }
                }
            });
        }
    }

    public boolean replace() {
        HashMap<String, String> map = getFieldHashMap();
        return map != null && map.size() > 0 ? replace(map) : false;
    }

    public boolean update() {
        int id = getId();
        // Writes all current field values to the row named by mId.
        return update(id, getFieldHashMap());
    }

    public void update(int id, HashMap<String, String> fieldMap, final DB.OnQueryResultListener listener) {
        // id must be 0 or more; the SQL is logged before it goes to executeAsync.
        if (isInitialized() && fieldMap != null && id > -1) {
            String sql = getUpdateSql(id, fieldMap);
            Logger.info(TAG, "UPDATE SQL: %s", sql);
            executeDatabaseOperation(sql, listener);
        }
        else if (listener != null) {
            listener.onResult(null, false);
        }
    }

    public boolean update(int id, HashMap<String, String> fieldMap) {
        boolean result = false;
        if (isInitialized() && fieldMap != null && id > -1) {
            String sql = getUpdateSql(id, fieldMap);
            Logger.info(TAG, "UPDATE SQL: %s", sql);
            AtomicInteger rowCount = new AtomicInteger(0);
            // The result is executeNonQuery's boolean; the affected-row count appears only in the
            // log.
            result = executeNonQuery(sql, rowCount);
            Logger.info(TAG, "UPDATE SQL: %s - %d rows affected", sql, rowCount.get());
        }
        return result;
    }

    public void update(int id, final DB.OnQueryResultListener l) {
        HashMap<String, String> map = getFieldHashMap();
        if (map != null) {
            // Like the other listener wrappers, this forwards only the success flag.
            update(id, map, new DB.OnQueryResultListener<ArrayList>() {
                @Override
                public void onResult(ArrayList results, boolean success) {
                    if (l != null) {
                        l.onResult(null, success);
                    }
                }
            });
        }
    }

    public boolean updateSyncDate(int id, Long unixtime) {
        boolean result = false;
        HashSet<String> fields = getStaticFieldNames();
        // Runs only when the column set includes synced. A null, zero or negative unixtime writes
        // NULL. For example, id 3 and unixtime 5000 give UPDATE "t" SET synced = 5000 WHERE _id =
        // 3.
        if (fields != null && fields.contains("synced")) {
            String syncStr = (unixtime != null && unixtime > 0) ? String.valueOf(unixtime) : DB_NULL;
            String sql = sprintf("UPDATE \"%s\" SET synced = %s WHERE _id = %d", getBaseTableName(), syncStr, id);
            result = executeNonQuery(sql);
        }
        return result;
    }

    public boolean clearSyncDate(int id) {
        return updateSyncDate(id, null);
    }

    public HashMap<String, String> getStaticFieldInfo(String fieldName) {
        if (fieldName != null) {
            mFullTableInfo = getStaticTableInfo();
            if (mFullTableInfo != null && mFullTableInfo.size() > 0) {
                for (HashMap<String, String> field : mFullTableInfo) {
                    if (field.containsKey("name") && field.containsKey("notnull") &&
                            field.get("name") != null &&
                            field.get("name").equalsIgnoreCase(fieldName) &&
                            field.get("notnull") != null) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    public boolean canBeNull(String fieldName, StringBuilder fieldType, StringBuilder fieldDefault) {
        HashMap<String, String> field = getStaticFieldInfo(fieldName);
        boolean result = false;
        if (field != null && field.size() > 0 && field.containsKey("notnull") && field.get("notnull") != null) {
            fieldType.append(field.get("type") != null ? field.get("type") : "TEXT");
            fieldDefault.append(field.get("dflt_value") != null ? field.get("dflt_value") : "");
            boolean isNotNull = "1".equals(field.get("notnull"));
            result = !isNotNull;
        }
        return result;
    }

    public String quoteOrNullify(String fieldName, String value) {
        StringBuilder fieldType = new StringBuilder();
        StringBuilder defaultValue = new StringBuilder();
        if (value == null || "".equals(value.trim())) {
            if (canBeNull(fieldName, fieldType, defaultValue)) {
                return DB_NULL;
            }
            else {
                String def = defaultValue.toString().trim();
                // The checks use contains on the upper-cased type, so a type such as INT or BIGINT
                // matches neither branch and falls through to the quoted value.
                if (fieldType.toString().toUpperCase().contains("TEXT")) {
                    if (!def.equals("")) {
                        return def;
                    }
                }
                else if (fieldType.toString().toUpperCase().contains("INTEGER")) {
                    return !def.equals("") ? sprintf("'%s'", def) : "'0'";
                }
            }
        }
        // Single quotes make a string literal (a double-quoted value equal to a column name, e.g. a
        // bulb named "Power", was read as that column); embedded ones are doubled
        return sprintf("'%s'", (value != null) ? value.trim().replace("'", "''") : "");
    }

    protected HashSet<String> initializeFieldNames() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (getBaseTableName() != null) {
            DB db = getDB();
            if (db != null && db.isOpened()) {
                String sql = sprintf("PRAGMA table_info(%s)", getBaseTableName());
                ArrayList<HashMap<String, String>> results = db.queryRecords(sql);
                if (results != null && results.size() > 0) {
                    ArrayList<HashMap<String, String>> map = getStaticTableInfo();
                    if (map == null || map.size() == 0) {
                        setStaticTableInfo(results);
                    }
                    for (HashMap<String, String> col : results) {
                        if (col.containsKey("name") && col.get("name") != null) {
                            result.add(col.get("name"));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds each result object from one row map; it is called on a prototype instance by the
     * recordset and selectById methods.
     */
    protected abstract DataObjectBase cloneFromHashMap(HashMap<String, String> map);

    /**
     * Called from the map constructor after the table name is set.
     */
    protected abstract DataObjectBase loadFromHashMap(HashMap<String, String> map);

    /**
     * Supplies the column-to-value map for insert(), replace(), update() and their listener forms;
     * a null map makes them skip or return false.
     */
    protected abstract HashMap<String, String> getFieldHashMap();

    /**
     * Consulted by nearly every SQL builder. It also runs from the constructor through
     * setTableName, before subclass instance fields are initialized.
     */
    protected abstract HashSet<String> getStaticFieldNames();

    protected abstract void setStaticFieldNames(HashSet<String> fields);

    protected abstract ArrayList<HashMap<String, String>> getStaticTableInfo();

    protected abstract void setStaticTableInfo(ArrayList<HashMap<String, String>> table);

    /**
     * Also called from the base constructor, before subclass fields are initialized.
     */
    public abstract String getTableName();
}
