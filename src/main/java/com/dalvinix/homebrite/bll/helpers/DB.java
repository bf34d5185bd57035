package com.dalvinix.homebrite.bll.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import unnamed.Logger;
import unnamed.Preferences;

/**
 * Create-Read-Update-Delete SQLite Database Helper
 * <p/>
 * When launching your app, configure the database with the following:
 * DB.configure(context, "database.name.db", 5);
 * <p/>
 * To execute queries in another thread, first create a listener implementation of (OnQueryResultListener) like this.
 * OnQueryResultListener listener = new OnQueryResultListener&lt;ArrayList&lt;HashMap&lt;String, String&gt;&gt;&gt;() {
 *
 * @Override public void onResult(ArrayList&lt;HashMap&lt;String, String&gt;&gt; results, boolean success) {
 * // use results
 * }
 * };
 * <p/>
 * Then perform the query asynchronously like this.
 * DB.getInstance().queryAsync("SELECT * FROM users WHERE id = 1 LIMIT 1;", listener);
 * <p/>
 * Or perform a synchronous operation like this.
 * int changes = DB.getInstance().deleteRows("users", "id = 1", null);
 */
public class DB extends SQLiteOpenHelper {
    public static final String TAG = DB.class.getSimpleName();
    protected static String databasePath;
    protected static AtomicInteger connectionCount = new AtomicInteger();
    protected static OnDatabaseUpgradeListener upgradeListener;
    protected static String databaseName;
    protected static Integer databaseVersion = 1;
    protected static WeakReference<Context> contextRef;
    protected static boolean foreignKeysEnabled = true;
    protected static String lastErrorMessage = null;
    protected static String lastErrorStackTrace = null;
    protected static String keyPrefix = "aebf789-";
    protected static String versionKey = keyPrefix + DB.class.getSimpleName();
    protected static DB instance = null;
    protected static Object lock = new Object();
    protected SQLiteDatabase database;
    protected boolean opened = false;
    protected boolean created = false;
    protected boolean upgraded = false;
    private OnDatabaseUpgradeListener internalUpgradeListener = new OnDatabaseUpgradeListener() {
        @Override
        public void onDatabaseUpgraded(String newDatabasePath, DatabaseUpgradedStatus status) {
            try {
                getDatabase();
                if (upgradeListener != null) {
                    status = (null == database || !database.isOpen() ? DatabaseUpgradedStatus.NOT_UPGRADED : status);
                    upgradeListener.onDatabaseUpgraded(newDatabasePath, status);
                }
            } catch (SQLiteException ex) {
                DB.recordError(ex);
                if (upgradeListener != null) {
                    upgradeListener.onDatabaseUpgraded(newDatabasePath, DatabaseUpgradedStatus.NOT_UPGRADED);
                }
            } finally {
                // The external listener is notified only once
                upgradeListener = null;
            }
        }
    };

    protected DB() {
        super(contextRef.get(), databaseName, null, databaseVersion);
        databasePath = contextRef.get().getDatabasePath(databaseName).getAbsolutePath();
        openDatabaseAsync();
    }

    /**
     * Configure database
     *
     * @param context         context used to open the database
     * @param databaseName    name of the database file (also the asset copied on create or upgrade)
     * @param databaseVersion version of the database
     * @param foreignKeysOn   boolean flag to turn foreign keys either on or off
     */
    public static void configure(Context context, String databaseName, Integer databaseVersion, boolean foreignKeysOn) {
        foreignKeysEnabled = foreignKeysOn;
        synchronized (lock) {
            if (null == contextRef) {
                contextRef = new WeakReference<>(context);
            }
            if (null == DB.databaseName) {
                DB.databaseName = databaseName;
            }
            if (null != databaseVersion) {
                DB.databaseVersion = databaseVersion;
            }
        }
    }

    public static void configure(Context context, String databaseName, Integer databaseVersion) {
        configure(context, databaseName, databaseVersion, foreignKeysEnabled);
    }

    protected static boolean isConfigured() {
        return null != contextRef && null != databaseName && null != databaseVersion;
    }

    public static void setUpgradeListener(OnDatabaseUpgradeListener listener) {
        upgradeListener = listener;
    }

    /* * * * * * * *
     * Helper Methods
     * * * * * * * *
     */
    public static String stackTraceToString(Exception ex) {
        String stack = "";
        if (null != ex) {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            stack = result.toString();
        }

        return stack;
    }

    public static DB getInstance() throws IllegalStateException {
        return getInstance(versionKey);
    }

    public static DB getInstance(String sharedPrefVersionKey) throws IllegalStateException {
        if (!isConfigured()) {
            throw new IllegalStateException("Call DBConnection.configureDatabase(Context context, String databaseName, Integer databaseVersion) prior to singleton method.");
        } else {
            synchronized (lock) {
                if (null == instance) {
                    try {
                        instance = new DB(sharedPrefVersionKey);
                    } catch (SQLiteException ex) {
                        recordError(ex);
                    } catch (IllegalStateException iex) {
                        iex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return instance;
    }

    public static String getLastError() {
        return (null != lastErrorMessage ? lastErrorMessage : "");
    }

    /* * * * * * * * * * * *
     * DB-specific Helper Methods
     * * * * * * * * * * * */
    public static void recordError(SQLiteException exception) {
        if (null != exception) {
            lastErrorMessage = exception.getLocalizedMessage();
            lastErrorStackTrace = stackTraceToString(exception);

            Logger.error(TAG, "Last DB error: ", exception);
        }
    }

    /**
     * Returns a formatted string using US Locale
     *
     * @param msg    any formatted message to be used as format parameter for String.format
     * @param params depends on template params passed in
     * @return formatted string
     */
    public static String format(final String msg, Object... params) {
        return String.format(Locale.US, msg, params);
    }

    public static boolean copyDatabaseTo(Context ctx, String databaseFileName, String copyToPath) {
        if (null != databaseFileName && null != copyToPath) {
            String dbPath = ctx.getDatabasePath(databaseFileName).getAbsolutePath();
            if (FILES.fileExists(dbPath)) {
                try {
                    InputStream input = new FileInputStream(dbPath);
                    try {
                        OutputStream output = new FileOutputStream(copyToPath);

                        FILES.copyStream(input, output);
                    } finally {
                        input.close();
                    }
                    return true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return false;
    }

    public static String backupDatabase(Context ctx, String databaseFileName) {
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        String packageName = ctx.getPackageName();
        String baseDir = externalStorage + File.separator + "Android" + File.separator + "data" + File.separator + packageName;
        // Verify directory
        if (!FILES.fileExists(baseDir)) {
            // Create parent directory(ies)
            File dir = new File(baseDir);
            if (!dir.mkdirs()) {
                return null;
            }
        }

        Calendar c = Calendar.getInstance();
        String timestamp = format("%02d%02d%02d_%d%02d%02d",
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
        String copyToPath = baseDir + File.separator + format("%s_%s", timestamp, databaseFileName);
        Logger.info(TAG, "Attempting to copy database from: %s to %s", ctx.getDatabasePath(databaseFileName).getAbsolutePath(), copyToPath);

        if (!copyDatabaseTo(ctx, databaseFileName, copyToPath)) {
            copyToPath = null;
        }

        return copyToPath;
    }

    public static boolean importDatabase(Context ctx, String databaseFileName, File externalDatabase) {
        if (null != ctx && null != externalDatabase && externalDatabase.exists()) {
            String dbPath = ctx.getDatabasePath(databaseFileName).getAbsolutePath();
            try {
                InputStream input = new FileInputStream(externalDatabase);
                try {
                    OutputStream output = new FileOutputStream(dbPath);

                    FILES.copyStream(input, output);
                } finally {
                    input.close();
                }
                return true;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Constructor with a custom version key
     *
     * @param sharedPrefVersionKey namespaced key to store this db's version
     */
    protected DB(String sharedPrefVersionKey) {
        this();
        versionKey = sharedPrefVersionKey;
    }

    /**
     * Closes the database connection that was opened in the constructor
     *
     * @throws Throwable exception with stack trace
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * SQLiteDatabase callbacks
     */
    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);
        opened = true;
    }

    /**
     * Callback to create database
     *
     * @param sqLiteDatabase database connection
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        created = true;
    }

    /**
     * Callback to upgrade database
     *
     * @param sqLiteDatabase database connection
     * @param oldVersion     version the database was before the upgrade
     * @param newVersion     updated value
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        upgraded = true;
    }

    /**
     * Releases a connection and closes the helper if it was opened
     */
    @Override
    synchronized public void close() {
        Logger.info(TAG, "Closing DB");
        // Remember whether the helper was opened before releasing
        boolean wasOpen = opened;

        releaseDatabase();

        // Close database
        if (wasOpen) {
            super.close();
            opened = false;
        }
    }

    protected DB openDatabaseAsync() {
        Logger.info(TAG, "Opening DB");
        // Copy database if needed
        if (!opened) {
            // Perform this operation in another thread
            new UpgradeTask(internalUpgradeListener).execute();
        }

        return this;
    }

    protected synchronized SQLiteDatabase acquireDatabase() {
        int connections = connectionCount.incrementAndGet();
        if (1 == connections) {
            Logger.info(TAG, "Opening actual database!");
            database = getWritableDatabase();
            applyPragmas();
        }
        Logger.error(TAG, "Database connections: %d", connections);
        return database;
    }

    protected synchronized void releaseDatabase() {
        int current = connectionCount.get();
        if (current > 0) {
            int connections = connectionCount.decrementAndGet();
            // Check if we need to really close
            if (0 == connections) {
                // Try to close database
                Logger.info(TAG, "Closing actual database!");
                database.close();
            }
        }
        // Close database ultimately
        else if (null != database && database.isOpen()) {
            Logger.info(TAG, "Closing actual database!");
            database.close();
            // Reset the counter
            connectionCount.set(0);
        }
    }

    /**
     * Used along with supportsForeignKeys()
     * <p/>
     * Uses reference to this.database
     *
     * @return string representing Sqlite database version
     */
    public String getSqliteVersion() {
        String version = "0.0.0.0";
        if (null != this.database && this.database.isOpen()) {
            String sql = "SELECT sqlite_version();";
            version = queryScalar(sql);
        }

        return version;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Acquires the database connection if none is held or the held one was closed
     *
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDatabase() {
        if (null == database || !database.isOpen()) {
            acquireDatabase();
        }

        return database;
    }

    public int getChangeCount() {
        int changes = 0;
        getDatabase();
        if (null != database && database.isOpen()) {
            String val = queryScalar("SELECT changes()");
            if (null != val) {
                try {
                    changes = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return changes;
    }

    public int getLastInsertId() {
        int lastId = 0;
        getDatabase();
        if (null != database && database.isOpen()) {
            String val = queryScalar("SELECT last_insert_rowid()");
            if (null != val) {
                try {
                    lastId = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return lastId;
    }

    public boolean supportsForeignKeys() {
        return Version.isVersionAtLeast(getSqliteVersion(), "3.6.19");
    }

    public boolean supportsAutomaticIndex() {
        return Version.isVersionAtLeast(getSqliteVersion(), "3.7.17");
    }

    /**
     * Queries database and returns cursor results.
     * </p>
     * If a database object is not available or the query fails, null will be returned.
     *
     * @param sql sql query to perform
     * @return array list of hash maps containing database values with column names for keys, or null value
     */
    public ArrayList<HashMap<String, String>> queryRecords(String sql) {
        ArrayList<HashMap<String, String>> recordset = null;
        Cursor result = null;
        getDatabase();
        if (null != this.database && this.database.isOpen()) {
            try {
                result = this.database.rawQuery(sql, null);
                if (null != result) {
                    recordset = new ArrayList<>();
                    while (result.moveToNext()) {
                        int columnCount = result.getColumnCount();
                        HashMap<String, String> map = new HashMap<>();
                        for (int i = 0; i < columnCount; i++) {
                            String key = result.getColumnName(i);
                            String value = result.getString(i);
                            map.put(key, value);
                        }

                        recordset.add(map);
                    }
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            } catch (IllegalStateException ex) {
                Logger.error(TAG, "Illegal state:", ex);
            } finally {
                if (null != result) {
                    result.close();
                }
            }
        }

        return recordset;
    }

    public void queryAsync(String sql, OnQueryResultListener callback) {
        new QueryTask<>(callback).execute(new OnSendDatabaseQueryListener<ArrayList<HashMap<String, String>>>() {
            @Override
            public ArrayList<HashMap<String, String>> perform(QueryTask executingTask) {
                ArrayList<HashMap<String, String>> results = queryRecords(sql);
                // If result was obtained with at least one result, update success flag
                executingTask.setSuccess(!(null == results || results.size() <= 0));
                return results;
            }
        });
    }

    public ArrayList<HashMap<String, String>> queryFirstRecord(String sql) {
        ArrayList<HashMap<String, String>> recordset = null;
        Cursor result = null;
        getDatabase();
        if (null != this.database && this.database.isOpen()) {
            try {
                result = this.database.rawQuery(sql, null);
                if (null != result) {
                    recordset = new ArrayList<>();
                    // Configure array to be returned
                    if (result.moveToNext()) {
                        final int columnCount = result.getColumnCount();
                        final HashMap<String, String> map = new HashMap<>();
                        for (int i = 0; i < columnCount; i++) {
                            final String key = result.getColumnName(i);
                            final String value = result.getString(i);
                            map.put(key, value);
                        }

                        recordset.add(map);
                    }
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            } finally {
                if (null != result) {
                    result.close();
                }
            }
        }

        return recordset;
    }

    public ArrayList<String> queryFirstColumn(String sql) {
        return queryColumn(sql, 0);
    }

    public ArrayList<String> queryColumn(String sql, int columnIndex) {
        ArrayList<String> array = null;
        Cursor result = null;
        getDatabase();
        if (null != this.database && this.database.isOpen()) {
            try {
                result = this.database.rawQuery(sql, null);
                if (null != result) {
                    array = new ArrayList<>();

                    int columnCount = result.getColumnCount();
                    // Fall back to the first column if the index is out of range
                    int valueIndex = columnIndex < columnCount ? columnIndex : 0;
                    while (result.moveToNext()) {
                        String value = result.getString(valueIndex);
                        array.add(value);
                    }
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            } finally {
                if (null != result) {
                    result.close();
                }
            }
        }

        return array;
    }

    /**
     * To be used to return a single value one of the following usages:
     * SELECT [single_column] FROM [table] [WHERE [condition] [AND [condition]]...[LIMIT 1]]
     * SELECT COUNT([*|concat([MAX()|MIN()],column_name,...] FROM ...
     *
     * @param sql select query to perform
     * @return string value of field
     */
    public String queryScalar(String sql) {
        String value = null;
        Cursor result = null;
        getDatabase();
        if (null != this.database && this.database.isOpen()) {
            try {
                result = this.database.rawQuery(sql, null);
                // Guard against possible null pointer exception
                if (null != result && result.moveToNext()) {
                    value = result.getString(0);
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            } finally {
                if (null != result) {
                    result.close();
                }
            }
        }

        return value;
    }

    /**
     * Executes non-select SQL query.
     *
     * @param sql SQL statement to operate
     * @return true if the statement was executed, false otherwise
     */
    public boolean execute(String sql) {
        try {
            getDatabase();
            if (null != this.database && this.database.isOpen()) {
                this.database.execSQL(sql);
                String usql = sql.toUpperCase();
                if (usql.contains("UPDATE") || usql.contains("INSERT") || usql.contains("DELETE") || usql.contains("REPLACE")) {
                    getChangeCount();
                }
                return true;
            }
        } catch (SQLiteException ex) {
            recordError(ex);
        }

        return false;
    }

    /**
     * Executes non-select SQL query.
     *
     * @param sql                     SQL statement to operate
     * @param rowsAffectedOrInsertId  receives the last insert id for INSERT/REPLACE, else the number of changed rows
     * @return true if the statement was executed, false otherwise
     */
    public boolean executeWithCount(String sql, AtomicInteger rowsAffectedOrInsertId) {
        boolean success = execute(sql);
        if (success && null != rowsAffectedOrInsertId) {
            String compare;
            if (null != sql) {
                compare = sql.trim().toLowerCase();
            } else {
                compare = "";
            }

            boolean isInsertReplace;
            if (compare.startsWith("insert") || compare.startsWith("replace")) {
                isInsertReplace = true;
            } else {
                isInsertReplace = false;
            }

            if (!isInsertReplace) {
                rowsAffectedOrInsertId.set(getChangeCount());
            } else {
                rowsAffectedOrInsertId.set(getLastInsertId());
            }
        }

        return success;
    }

    @SuppressWarnings("unchecked")
    public void executeAsync(final String sql, OnQueryResultListener callback) {
        new QueryTask(callback).execute(new OnSendDatabaseQueryListener() {
            @Override
            public ArrayList perform(QueryTask executingTask) {
                executingTask.setSuccess(execute(sql));
                return null;
            }
        });
    }

    /**
     * Deletes rows from database.
     *
     * @param tableName   table name from which to delete
     * @param whereClause "WHERE" statement expression
     * @param whereArgs   if the `whereClause` requires arguments, they can be passed in here
     * @return number of rows deleted
     */
    public int deleteRows(String tableName, String whereClause, String[] whereArgs) {
        try {
            getDatabase();
            if (null != this.database && this.database.isOpen()) {
                return this.database.delete(tableName, whereClause, whereArgs);
            }
        } catch (SQLiteException ex) {
            recordError(ex);
        }

        return 0;
    }

    public int updateWithKeys(String tableName, String[] keys, String[] values, String whereClause) {
        String keysString = TextUtils.join("~", keys);
        String valuesString = TextUtils.join("~", values);
        Object[] os = splitKeyValues(keysString, valuesString, "~");
        try {
            ContentValues data = (ContentValues) os[0];
            if (null != data && data.size() > 0) {
                return updateRows(tableName, data, whereClause);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Updates row(s) in table
     *
     * @param tableName   table name to update row(s) in
     * @param data        data to write to database
     * @param whereClause statement to only update rows with specific entries
     * @return number of rows affected
     */
    public int updateRows(String tableName, ContentValues data, String whereClause) {
        if (null != data && data.size() > 0) {
            try {
                getDatabase();
                if (null != this.database && this.database.isOpen()) {
                    int rowsAffected = this.database.update(tableName, data, whereClause, null);
                    return rowsAffected;
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            }
        }

        return 0;
    }

    /**
     * Updates delimited string values in database
     *
     * @param tableName Table name where update will be applied
     * @param keys      Field names and optional _id keyword to restrict the update to one row
     * @param values    values to set or match
     * @param dataDelim delimiter in `keys` and `values` strings used to separate field names and values
     * @return rows affected if greater than 0 (success), 0 if failed
     */
    public int updateDelimited(String tableName, String keys, String values, String dataDelim) {
        int rowsAffected = 0;
        String sql;
        String[] pairs = buildUpdateParts(keys, values, dataDelim);
        if (null != pairs && pairs.length > 0) {
            String[] valPairs = TextUtils.split(pairs[1], pairs[2]);
            String keyPair = (null != pairs[0] ? pairs[0] : null);
            String keyPartClause = (null != keyPair ? " AND " + keyPair : "");
            sql = format("UPDATE %s SET %s WHERE 1=1 %s", tableName, TextUtils.join(",", valPairs), keyPartClause);
            // Execute update query string statement
            database.execSQL(sql);
            rowsAffected = getChangeCount();
        }

        return rowsAffected;
    }

    public ContentValues toContentValues(String[] keys, String[] values) {
        ContentValues contentValues = new ContentValues();
        try {
            if (keys.length == values.length) {
                int i = 0;
                for (String key : keys) {
                    if (!"_id".equals(key)) {
                        String val = values[i];
                        contentValues.put(key, val);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contentValues;
    }

    public long insertFromKeyArrays(String tableName, String[] keys, String[] values) {
        ContentValues data = toContentValues(keys, values);
        if (null != data && data.size() > 0) {
            return insertRow(tableName, data);
        }

        return 0;
    }

    public long insertFromJoinedKeys(String tableName, String[] keys, String[] values) {
        String keysString = TextUtils.join("~", keys);
        String valuesString = TextUtils.join("~", values);
        Object[] os = splitKeyValues(keysString, valuesString, "~");
        try {
            ContentValues data = (ContentValues) os[0];
            if (null != data && data.size() > 0) {
                return insertRow(tableName, data);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    public long insertRow(String tableName, ContentValues data) {
        long rowsAffected = 0;
        if (null != data && data.size() > 0) {
            try {
                getDatabase();
                if (null != this.database && this.database.isOpen()) {
                    rowsAffected = this.database.insert(tableName, null, data);
                }
            } catch (SQLiteException ex) {
                recordError(ex);
            }
        }

        return rowsAffected;
    }

    /**
     * Inserts a delimited string of keys and values using INSERT OR IGNORE
     *
     * @param tableName    table name where row will be inserted
     * @param keys         database field names
     * @param values       values of field values
     * @param dataDelim    character used to delimit each key and value string
     * @return row id of the last insert
     */
    public int insertOrIgnore(String tableName, String keys, String values, String dataDelim) {
        int rowId = 0;
        try {
            getDatabase();
            if (null != this.database && this.database.isOpen()) {
                String[] insertValues;
                insertValues = buildInsertParts(keys, values, dataDelim); // returns key pair, comma separated field names and comma separated values
                Object[] bindArgs = insertBindArgs(keys, values, dataDelim);
                String placeholders = TextUtils.join(",", Collections.nCopies(bindArgs.length, "?"));
                String sql = format("INSERT OR IGNORE INTO %s(%s) VALUES(%s)", tableName, insertValues[1], placeholders);
                database.execSQL(sql, bindArgs);
                // An ignored row changes nothing and leaves last_insert_rowid() at an earlier insert
                rowId = getChangeCount() > 0 ? getLastInsertId() : 0;
            }
        } catch (SQLiteException ex) {
            recordError(ex);
        }

        return rowId;
    }

    private Object[] insertBindArgs(String keys, String values, String dataDelim) {
        String[] keyArray = TextUtils.split(keys, dataDelim);
        String[] valArray = TextUtils.split(values, dataDelim);
        ArrayList<Object> args = new ArrayList<>();
        for (int idx = 0; idx < keyArray.length && idx < valArray.length; idx++) {
            if (!"_id".equals(keyArray[idx])) {
                // The values come as SQL literals (DataObjectBase.quoteOrNullify): NULL, or the
                // text in single quotes with inner ones doubled; bound as they were, the quotes
                // were stored too
                String val = valArray[idx];
                boolean quoted = val.length() > 1 && val.startsWith("'") && val.endsWith("'");
                args.add("NULL".equals(val) ? null : quoted ? val.substring(1, val.length() - 1).replace("''", "'") : val);
            }
        }
        return args.toArray();
    }

    public int insertIgnoreFromArrays(String tableName, String[] keys, String[] values) {
        String keyNames = TextUtils.join("~", keys);
        String dataValues = TextUtils.join("~", values);
        return insertOrIgnore(tableName, keyNames, dataValues, "~");
    }

    /**
     * Inserts a row, or updates it if nothing was inserted, within one transaction
     *
     * @param tableName    table name in which any values exist
     * @param keys         database field names and optional "_id" that if a positive value exists, will restrict the update to that row
     * @param values       values of database field names in the same order of keys
     * @param dataDelim    character used to delimit each key and value string
     * @return true if a row was inserted or updated
     */
    @SuppressWarnings("UnusedAssignment")
    public boolean insertOrUpdate(String tableName, String keys, String values, String dataDelim) {
        try {
            getDatabase();
            if (null != this.database && this.database.isOpen()) {
                // Start transaction
                this.database.beginTransaction();
                // Try to insert first, then fall back to updating the row selected by a positive _id
                String[] updateParts = buildUpdateParts(keys, values, dataDelim);
                if (insertOrIgnore(tableName, keys, values, dataDelim) > 0) {
                    this.database.setTransactionSuccessful();
                    return true;
                } else if (null != updateParts && null != updateParts[0] && updateDelimited(tableName, keys, values, dataDelim) > 0) {
                    this.database.setTransactionSuccessful();
                    return true;
                } else {
                    Logger.warn(TAG, "insertOnDuplicateKeyUpdate failed to insert/update any rows");
                }
            }
        } catch (SQLiteException ex) {
            recordError(ex);
        } catch (Exception ex) {
            Logger.error(TAG, "Exception:", ex);
        } finally {
            // End the transaction, committing if it was marked successful
            if (null != this.database && this.database.isOpen() && this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return false;
    }

    public boolean insertOrUpdateFromArrays(String tableName, String[] keys, String[] values) {
        String keyNames = TextUtils.join("~", keys);
        String dataValues = TextUtils.join("~", values);
        return insertOrUpdate(tableName, keyNames, dataValues, "~");
    }

    public void insertOrUpdateAsync(final String tableName, final String keys, final String values, final String dataDelim, OnQueryResultListener callback) {
        new QueryTask(callback).execute(new OnSendDatabaseQueryListener() {
            @Override
            public ArrayList perform(QueryTask executingTask) {
                executingTask.setSuccess(insertOrUpdate(tableName, keys, values, dataDelim));
                return null;
            }
        });
    }

    public void insertOrUpdateArraysAsync(final String tableName, final String[] keys, final String[] values, OnQueryResultListener callback) {
        final String keyNames = TextUtils.join("~", keys);
        final String dataValues = TextUtils.join("~", values);
        insertOrUpdateAsync(tableName, keyNames, dataValues, "~", callback);
    }

    public String quoteString(String s, String defValue) {
        // Embedded double quotes are doubled so the value stays one token
        return (null != s ? format("\"%s\"", s.trim().replace("\"", "\"\"")) : defValue);
    }

    protected void applyPragmas() {
        if (supportsForeignKeys()) {
            // Turn foreign keys on or off as configured
            String isEnabled = queryScalar("PRAGMA foreign_keys");
            if (foreignKeysEnabled && !isEnabled.equals("1")) {
                execute("PRAGMA foreign_keys = ON;");
            } else if (!foreignKeysEnabled && isEnabled.equals("1")) {
                execute("PRAGMA foreign_keys = OFF;");
            }

            isEnabled = queryScalar("PRAGMA foreign_keys");
        }
        if (supportsAutomaticIndex()) {
            queryScalar("PRAGMA automatic_index = OFF;");
        }
    }

    /**
     * Splits delimited keys and values into content values and an optional "_id" clause
     *
     * @param keys      key/field names
     * @param values    values of keys
     * @param dataDelim delimiter used between each key and value
     * @return array: [0]=ContentValues without "_id", [1]=keyPair clause for a positive "_id" value or null
     */
    protected Object[] splitKeyValues(String keys, String values, String dataDelim) {
        ContentValues contentValues = new ContentValues();
        String keyPair = null;
        try {
            String[] keyArray = TextUtils.split(keys, dataDelim);
            String[] valArray = TextUtils.split(values, dataDelim);
            int keyPairIdx = -1;
            if (keyArray.length == valArray.length) {
                int idx = 0;
                for (String key : keyArray) {
                    String val = valArray[idx];
                    // A positive "_id" selects the row, other keys become values
                    if ("_id".equals(key)) {
                        try {
                            if (!String.valueOf(-1).equals(val) && Integer.parseInt(val) > 0) {
                                keyPairIdx = idx;
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        contentValues.put(key, val);
                    }
                    idx++;
                }
                if (keyPairIdx > 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[keyPairIdx], valArray[keyPairIdx]);
                } else if (keyPairIdx == 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[0], valArray[0]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new Object[]{contentValues, keyPair};
    }

    /**
     * Splits delimited keys and values into the parts of an UPDATE statement
     *
     * @param keys      key/field names to compare to on WHERE clause and SET
     * @param values    values of keys
     * @param dataDelim delimiter used between each key and value
     * @return array: [0]=keyPair clause for a positive "_id" value or null, [1]=SET pairs joined by "~", [2]="~"
     */
    protected String[] buildUpdateParts(String keys, String values, String dataDelim) {
        try {
            final String[] keyArray = TextUtils.split(keys, dataDelim);
            final String[] valArray = TextUtils.split(values, dataDelim);
            if (keyArray.length == valArray.length) {
                final ArrayList<String> pairs = new ArrayList<>();
                String keyPair = null;
                int keyPairIdx = -1;
                // A positive "_id" selects the row, other keys become SET pairs
                for (int idx = 0, l = valArray.length; idx < l; idx++) {
                    final String key = keyArray[idx];
                    final String val = valArray[idx];
                    if ("_id".equals(key)) {
                        try {
                            if (!String.valueOf(-1).equals(val) && Integer.parseInt(val) > 0) {
                                keyPairIdx = idx;
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        pairs.add(format("\"%s\" = %s", key, val));
                    }
                }

                if (keyPairIdx > 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[keyPairIdx], valArray[keyPairIdx]);
                } else if (keyPairIdx == 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[0], valArray[0]);
                }
                String dataDelimiter = "~";
                return new String[]{keyPair, TextUtils.join(dataDelimiter, pairs), dataDelimiter};
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    protected String[] buildInsertPartsWithReplace(String keys, String values, String dataDelim, boolean replace) {
        try {
            final String[] keyArray = TextUtils.split(keys, dataDelim);
            final String[] valArray = TextUtils.split(values, dataDelim);
            if (keyArray.length == valArray.length) {
                final ArrayList<String> keyList = new ArrayList<>();
                final ArrayList<String> valList = new ArrayList<>();
                String keyPair = null;
                int keyPairIdx = -1;
                // A positive "_id" is only used when replacing, other keys become columns
                for (int idx = 0, l = valArray.length; idx < l; idx++) {
                    final String key = keyArray[idx];
                    final String val = valArray[idx];
                    if ("_id".equals(key)) {
                        try {
                            if (replace && !String.valueOf(-1).equals(val) && Integer.parseInt(val) > 0) {
                                keyPairIdx = idx;
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        keyList.add(format("\"%s\"", key));
                        valList.add(val);
                    }
                }
                if (keyPairIdx > 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[keyPairIdx], valArray[keyPairIdx]);
                } else if (keyPairIdx == 0) {
                    keyPair = format("\"%s\" = \"%s\"", keyArray[0], valArray[0]);
                }
                String dataDelimiter = ",";
                return new String[]{keyPair, TextUtils.join(dataDelimiter, keyList), TextUtils.join(dataDelimiter, valList), dataDelimiter};
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString(), ex);
        }

        return null;
    }

    protected String[] buildInsertParts(String keys, String values, String dataDelim) {
        return buildInsertPartsWithReplace(keys, values, dataDelim, false);
    }

    protected DatabaseUpgradedStatus copyDatabaseIfNeeded() throws IOException {
        DatabaseUpgradedStatus status;
        // By calling this method an empty database is created into the default system path of your application so we are going to be able to overwrite that database with our database.
        // For an existing database it compares versions and sets the upgrade flag when needed.
        this.getWritableDatabase();
        if (created) {
            try {
                copyDatabaseFromAssets();
                status = DatabaseUpgradedStatus.CREATED;
            } catch (Exception ex) {
                // Delete the database created
                File file = new File(databasePath);
                if (file.exists()) {
                    file.delete();
                }
                throw new IOException("Error copying database: " + ex.getMessage());
            }
        } else if (upgraded) {
            try {
                copyDatabaseFromAssets();
                status = DatabaseUpgradedStatus.UPGRADED;
            } catch (Exception ex) {
                // Delete the database created
                File file = new File(databasePath);
                if (file.exists()) {
                    file.delete();
                }

                throw new IOException("Error copying database: " + ex.getMessage());
            }
        } else {
            // Database was neither created nor upgraded
            status = DatabaseUpgradedStatus.NOT_UPGRADED;
        }

        return status;
    }

    protected void copyDatabaseFromAssets() throws IOException {
        // To get the latest upgrade, close the current database
        close();
        //Open your local db as the input stream
        InputStream myInput = contextRef.get().getAssets().open(databaseName);
        // Path to the just created empty database
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(databasePath);
        // Transfer bytes from the input file to the output file
        FILES.copyStream(myInput, myOutput);
        // Access the copied database so SQLiteHelper will cache it and mark it as created.
        getWritableDatabase().close();
        // 'connectionCount' should be 0 here since no connection can be done due to copying process
        connectionCount.set(0);
        // Save the database version
        saveVersion();
    }

    protected void saveVersion() {
        Preferences.putInt(getVersionKey(), databaseVersion);
    }

    public String getVersionKey() {
        return versionKey;
    }

    /**
     * Callback to be triggered when a query task completes
     */
    public interface OnQueryResultListener<T extends ArrayList> {
        public void onResult(T results, boolean success);
    }

    public interface OnDatabaseUpgradeListener {
        public void onDatabaseUpgraded(String newDatabasePath, DatabaseUpgradedStatus status);
    }

    /**
     * Work to be performed by a query task in the background
     */
    interface OnSendDatabaseQueryListener<T extends ArrayList> {
        public T perform(QueryTask executingTask);
    }

    public static class Version implements Comparable {
        public Integer major;
        public Integer minor;
        public Integer patch;
        public Integer build = Integer.MAX_VALUE; // Integer.MAX_VALUE means no build number

        /**
         * Parses version into major, minor, patch, and optional build values.
         * If any required values are missing or there are problems parsing numeric values,
         * the unparsed values stay null.
         *
         * @param version to be parsed, cannot be null
         */
        public Version(String version) {
            String[] versions = Pattern.compile(".", Pattern.LITERAL).split(version);
            if (null != versions && versions.length >= 3) {
                try {
                    major = Integer.valueOf(versions[0]);
                    minor = Integer.valueOf(versions[1]);
                    patch = Integer.valueOf(versions[2]);
                    build = (4 == versions.length ? Integer.valueOf(versions[3]) : Integer.MAX_VALUE);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareVersion((Version) o);
        }

        public int compareVersion(Version o) {
            return (this.major != o.major
                    ? this.major.compareTo(o.major)
                    : this.minor != o.minor
                    ? this.minor.compareTo(o.minor)
                    : this.patch != o.patch
                    ? this.patch.compareTo(o.patch)
                    : this.build != o.build
                    ? this.build.compareTo(o.build)
                    : 0);
        }

        public static int compareVersions(String currentVersion, String compareVersion) {
            final Version v1 = parseVersion(currentVersion);
            final Version v2 = parseVersion(compareVersion);

            return v1.compareVersion(v2);
        }

        public static boolean isVersionAtLeast(String currentVersion, String compareVersion) {
            final int result = compareVersions(currentVersion, compareVersion);

            return 1 == result || 0 == result;
        }

        public static Version parseVersion(String version) {
            return new Version(version);
        }

        @Override
        public String toString() {
            return "" + major + "." + minor + "." + patch + (build == Integer.MAX_VALUE ? "" : "." + build);
        }
    }

    public enum DatabaseUpgradedStatus {
        NOT_UPGRADED(0), UPGRADED(1), CREATED(2);

        public static final DatabaseUpgradedStatus[] values = DatabaseUpgradedStatus.values();
        private int code;

        DatabaseUpgradedStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Performs UPDATE, INSERT, DELETE, etc. queries asynchronously
     */
    class QueryTask<T> extends AsyncTask<OnSendDatabaseQueryListener, Void, Void> {
        private boolean success = false;
        private OnQueryResultListener listener;
        private ArrayList<T> results;

        public QueryTask(OnQueryResultListener listener) {
            this.listener = listener;
        }

        /**
         * If your app has different scenario of success beyond obtaining one result,
         * set the flag manually.
         *
         * @param success boolean
         */
        public void setSuccess(boolean success) {
            this.success = success;
        }

        @Override
        protected Void doInBackground(OnSendDatabaseQueryListener... callbacks) {
            OnSendDatabaseQueryListener callback = (null != callbacks && callbacks.length > 0 ? callbacks[0] : null);
            if (null != callback) {
                results = callback.perform(this);
                // If result was obtained with at least one result, update success flag
                if (!(null == results || results.size() <= 0)) {
                    success = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyListener(aVoid);
        }

        protected void notifyListener(Void aVoid) {
            if (listener != null) {
                listener.onResult(results, success);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Applies the db copy if needed and reports the upgrade status
     */
    class UpgradeTask extends AsyncTask<Void, Void, Void> {
        private DatabaseUpgradedStatus status = DatabaseUpgradedStatus.NOT_UPGRADED;
        private OnDatabaseUpgradeListener listener;

        public UpgradeTask(OnDatabaseUpgradeListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return copyDatabase(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyUpgradeListener(aVoid);
        }

        protected Void copyDatabase(Void... params) {
            try {
                status = copyDatabaseIfNeeded();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void notifyUpgradeListener(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null) {
                listener.onDatabaseUpgraded(databasePath, status);
            }
        }
    }
}
