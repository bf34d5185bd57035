/*
 * Maps light bulb rows from the vw_bulbs view onto objects and back, writing edits to the devices
 * base table and bulb-to-tag links to the group_states table. Rows come in as string maps:
 * loadFromHashMap fills this instance, and cloneFromHashMap returns a copy of it, so one scratch
 * object can be refilled for each row while the copies stay separate. Firmware and hardware are
 * stored as ints packed high byte first and unpacked for display and icon lookup. The MAC address
 * is read from the last twelve characters of the UUID string. Static helpers build SQL with
 * sprintf for lookups, id allocation and bulk deletes.
 */
package com.dalvinix.homebrite.dal.models;

import android.content.Context;
import android.content.res.Resources;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;
import com.dalvinix.homebrite.dal.models.base.TargetBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import unnamed.Logger;

public class LightBulbs extends TargetBase {

    public static final String TAG = LightBulbs.class.getSimpleName();

    // region Static Fields

    /**
     * Base table name for bulbs
     */
    protected final static String BASE_TABLE_NAME   = "devices";

    /**
     * View name for bulb data
     */
    protected final static String TABLE_NAME        = "vw_bulbs";

    /**
     * Group States XREF Table name
     */
    protected final static String XREF_TABLE_GROUPS = "group_states";
    /**
     * Columns used in the cross-reference table for bulbs and groups
     */
    protected final static String[] XREF_TABLE_GROUPS_COLS = { "group_id", "device_id", "tag_index", "rgb", "color_temp", "level", "power" };

    /**
     * Default Bulb Name
     */
    public static final String DEFAULT_NEW_BULB_NAME = "Light Bulb ";

    /**
     * Column names are shared by every instance. getStaticFieldNames fills this set on first use,
     * and again whenever it is found empty.
     */
    protected static HashSet<String> TABLE_COLUMNS = new HashSet<>();
    /**
     * Table metadata shared by every instance; it is read and replaced only through
     * getStaticTableInfo and setStaticTableInfo.
     */
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<>();

    // endregion

    // region Instance Fields

    private String mUuid;
    /**
     * Packed version: major in the bits above the low byte, minor in the low byte. For example
     * 0x0203 is shown as "2.03" by getFirmwareVersion.
     */
    private int mFirmware;
    /**
     * Packed as high byte << 8 | low byte by setHardware(byte, byte). Only the low byte picks the
     * icon.
     */
    private int mHardware;
    private boolean mStateKnown;

    /**
     * The copy constructor does not copy this list, so copies start with an empty one. replaceTags
     * sets it to null after writing a non-empty tag list.
     */
    private ArrayList<Tags> mTags = new ArrayList<>();

    // endregion Instance Fields

    // region Constructors

    public LightBulbs() {
        super();
        mStateKnown = false;
    }

    public LightBulbs(int _id, String uuid, String name) {
        super(_id, name);
        mStateKnown = false;
        mUuid = uuid;
    }

    public LightBulbs(int _id, String uuid, String name, boolean stateKnown, String hexColor, int colorTemp, int level, int power, String icon, long timer) {
        super(_id, name, hexColor, colorTemp, level, power, icon, timer);
        mUuid = uuid;
        mStateKnown = stateKnown;
    }

    /**
     * The base class copies the shared target fields. The UUID, known state and both packed
     * versions are copied here, but the tag list is not.
     */
    public LightBulbs(LightBulbs other) {
        super(other);
        this.mUuid = other.mUuid;
        this.mStateKnown = other.mStateKnown;
        this.mFirmware = other.mFirmware;
        this.mHardware = other.mHardware;
    }

    /**
     * mStateKnown is not set here, so it keeps the Java default of false.
     */
    public LightBulbs(String uuid, String name) {
        super(name);
        mUuid = uuid;
    }

    // endregion

    // region Static Table Methods

    @Override
    public boolean rename(String name) {
        // A null name, or one that is blank after trimming, returns false and leaves mName
        // unchanged. Any other name is stored untrimmed.
        boolean result = false;

        if (null != name && !"".equals(name.trim())) {
            mName = name;
            // Embedded single quotes are doubled to fit the single-quoted SQL literal, so Den's is
            // stored as typed. The write goes to the base table, not the view.
            String sql = sprintf("UPDATE %s SET device_name = '%s' WHERE _id = %d", getBaseTableName(), mName.replace("'", "''"), mId);
            result = executeNonQuery(sql);
        }

        return result;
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
    protected LightBulbs cloneFromHashMap(HashMap<String, String> map) {
        // This overwrites this instance's fields with the map before copying it, so the scratch
        // object always holds the last row loaded.
        loadFromHashMap(map);
        return new LightBulbs(this);
    }

    @Override
    public String getSelectObjectsSql() {
        // The view name is quoted as an SQL identifier, and the rows are sorted by bulb name.
        return sprintf("SELECT * FROM \"%s\" ORDER BY device_name", getTableName());
    }

    @Override
    public HashMap<String, String> getFieldHashMap() {

        // Starts from the base class's columns and adds the bulb columns. A null name is written
        // as an empty string, and the known state is written as "1" or "0".
        HashMap<String, String> fields = super.getFieldHashMap();

        fields.put("device_name",  String.valueOf(mName != null ? mName : ""));
        fields.put("uuid",         mUuid);
        fields.put("state_known",  mStateKnown ? "1" : "0");
        fields.put("hardware",     String.valueOf(mHardware));
        fields.put("firmware",     String.valueOf(mFirmware));

        return fields;
    }

    @Override
    public LightBulbs loadFromHashMap(HashMap<String, String> map) {
        if (map != null) {
            // The base fields load first, so the bulb-specific keys below override them. For
            // example, device_id replaces whatever id the base loader set.
            super.loadFromHashMap(map);
            mId = map.containsKey("device_id")   ? parseInt(map.get("device_id"), mId) : mId;
            mName = map.containsKey("device_name") ? map.get("device_name") : mName;
            // Unlike the other fields, this one does not keep its previous value. A row without
            // state_known resets it to false, even on a reused scratch object.
            mStateKnown = map.containsKey("state_known") && 1 == parseInt(map.get("state_known"));
            // The current UUID is kept when the key is missing or its value is null.
            mUuid = map.containsKey("uuid") && null != map.get("uuid") ? map.get("uuid") : mUuid;
            mHardware = map.containsKey("hardware") ? parseInt(map.get("hardware"), mHardware) : mHardware;
            mFirmware = map.containsKey("firmware") ? parseInt(map.get("firmware"), mFirmware) : mFirmware;
        }

        return this;
    }

    @Override
    protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
        return TABLE_INFO;
    }

    @Override
    protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfoDataset) {
        TABLE_INFO = tableInfoDataset;
    }

    // endregion

    public int getBulbHardwareIconResourceId(Context ctx) {
        int raw_id = 0;

        // Returns 0 when no hardware version is set or there is no Context.
        // Resources.getIdentifier also returns 0 when no drawable has that name.
        if (mHardware > 0 && null != ctx) {
            Resources res = ctx.getResources();
            // Only the low byte is used, padded to two digits. Hardware 0x0107 looks up
            // "ic_bulb_07".
            String imgName = sprintf("ic_bulb_%02d", mHardware & 0xFF);
            raw_id = res.getIdentifier(imgName, "drawable", ctx.getPackageName());
        }

        return raw_id;
    }

    public int getHardware() {
        return mHardware;
    }

    public String getHardwareVersion() {
        return String.valueOf(mHardware);
    }

    public void setHardware(int hardware) {
        mHardware = hardware;
    }

    public void setHardware(byte hiByte, byte loByte) {
        // Masking with 0xFF stops sign extension of negative bytes. High byte 0x01 and low byte
        // 0x07 give 0x0107 (263), and a low byte of (byte) 0x80 adds 128 rather than -128.
        int hwPacked = (hiByte & 0xFF) << 8 | (loByte & 0xFF);
        setHardware(hwPacked);
    }

    public int getFirmware() {
        return mFirmware;
    }

    public String getFirmwareVersion() {
        // With mFirmware 515 (0x0203), major is 2 and minor is 3, so the method returns "2.03".
        int major = (mFirmware >> 8);
        int minor = (mFirmware & 0xFF);

        return sprintf("%d.%02d", major, minor);
    }

    public void setFirmware(int firmware) {
        mFirmware = firmware;
    }

    public void setFirmware(int major, int minor) {
        // minor is not masked, so it must be in the range 0..255 to avoid colliding with major.
        // Major 2 and minor 3 pack to 515.
        int fwPacked = (major << 8) | minor;
        setFirmware(fwPacked);
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    /**
     * Accepts a trimmed UUID string of 32 to 36 characters. Strings longer than 32 characters, or
     * containing a dash, have every non-hex character stripped and must then be exactly 32 hex
     * digits. Any other input gives null.
     */
    public UUID getUuidObject() {
        UUID uuid = null;

        if (null != mUuid) {
            String uuid1 = mUuid.trim();
            final int UUID_LEN = 32;
            final int WITH_DASH = 36;

            if (uuid1.length() >= UUID_LEN && uuid1.length() <= WITH_DASH) {

                if (((uuid1.length() > UUID_LEN)) || (-1 != mUuid.indexOf("-"))) {
                    uuid1 = uuid1.replaceAll("[^0-9a-fA-F]", "");
                }

                if (UUID_LEN == uuid1.length()) {
                    try {
                        // BigInteger is used because 16 hex digits can exceed Long.MAX_VALUE.
                        // longValue keeps the low 64 bits, so "ffffffffffffffff" becomes -1 as the
                        // UUID's two's-complement half requires.
                        long most = new BigInteger(uuid1.substring(0, 16), 16).longValue(); // Most sig. 16 characters
                        long least = new BigInteger(uuid1.substring(16), 16).longValue();   // Least sig. remaining 16 characters
                        uuid = new UUID(most, least);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return uuid;
    }

    public boolean isStateKnown() {
        return mStateKnown;
    }

    public void setStateKnown(boolean known) {
        mStateKnown = known;
    }

    // region Tag Methods

    public boolean clearTags() {
        // Removes every group_states link for this bulb. clearTag narrows the delete to one group.
        return delete(XREF_TABLE_GROUPS, sprintf("device_id = %d", getId()), null);
    }

    public boolean clearTag(int tagId) {
        return delete(XREF_TABLE_GROUPS, sprintf("device_id = %d AND group_id = %d", getId(), tagId), null);
    }

    /**
     * Clears every link, then writes one row per Tags entry in the list, skipping other target
     * types. Each tag first gets copyTargetSettings(this), and its color, colour temperature,
     * level and power become the row values. The result is true if the clear succeeded or any row
     * was written. An empty or null list returns only the clear's result.
     */
    public boolean replaceTags(ArrayList<TargetBase> newTags) {
        boolean result = false;
        int ct = clearTags() ? 1 : 0;

        if (null != newTags && newTags.size() > 0) {
            for (TargetBase target : newTags) {
                if (target instanceof Tags) {
                    Tags t = (Tags) target;
                    t.copyTargetSettings(this);
                    String[] values = {
                        t.idString(), idString(), String.valueOf(t.getTagIndex()), t.getHexColor(), String.valueOf(t.getColorTemp()), String.valueOf(t.getLevel()), String.valueOf(t.getPower())
                    };

                    // The where clause picks out the row for this tag/bulb pair. A match is
                    // updated, and the row is inserted otherwise.
                    if (updateOrInsert(XREF_TABLE_GROUPS, XREF_TABLE_GROUPS_COLS, values, sprintf("group_id = %d AND device_id = %d", t.getId(), getId()), true)) {
                        ++ct;
                    }
                 }
            }

            mTags = null;
        }

        result = ct > 0;

        return result;
    }

    public boolean removeTags(ArrayList<Tags> tags) {
        // The result of each delete is ignored, so the method reports true whatever the deletes
        // did.
        for (Tags t : tags) {
            clearTag(t.getId());
        }

        return true;
    }

    public void getTags(OnDataObjectResultListener<ArrayList<Tags>> listener) {
        Tags.getAllTagsOfBulb(getId(), listener);
    }

    public TagStates getTagState(int tagId) {
        // A tag id of zero or less returns null without querying.
        return tagId > 0 ? TagStates.getTagState(tagId, mId) : null;
    }

    public String getMacAddress() {
        String mac = null;

        if (null != mUuid) {
            // Takes the last 12 characters, upper-cases them and adds a colon after every second
            // character except the last. A UUID ending in "aabbccddeeff" gives
            // "AA:BB:CC:DD:EE:FF".
            mac = mUuid.substring( mUuid.length() - 12, mUuid.length() );
            mac = mac.toUpperCase();
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < mac.length(); i++) {
                builder.append(mac.charAt(i));
                if (i % 2 == 1 && i < mac.length() - 1) {
                    builder.append(":");
                }
            }

            mac = builder.toString();
        }

        return mac;
    }

    /**
     * Returns six zero bytes when there is no UUID. A hex pair that fails to parse leaves its byte
     * at 0. The no-argument overload reverses the byte order.
     */
    public byte[] getMacAddressAsData(boolean reverseBytes) {
        byte[] macAddrData = new byte[6];

        if (null != mUuid) {
            byte b;
            String mac =  mUuid.substring( mUuid.length() - 12, mUuid.length() ); // last 6 bytes of UUID (which is MAC address) are significant
            mac = mac.toUpperCase();

            for (int i = 0, x = 0, l = mac.length(); i < l; i += 2, ++x) {
                try {
                    b = (byte) Integer.parseInt("" + mac.charAt(i) + mac.charAt(i + 1), 16);
                    macAddrData[x] = b;
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }

            if (reverseBytes) {
                int first = 0;
                int last = macAddrData.length - 1;

                // Swaps from both ends toward the middle, so AA BB CC DD EE FF becomes FF EE DD CC
                // BB AA.
                for (int i = last; i > first; --i, ++first) {
                    b = macAddrData[i];
                    macAddrData[i] = macAddrData[first];
                    macAddrData[first] = b;
                }
            }
        }

        return macAddrData;
    }

    public byte[] getMacAddressAsData() {
        return getMacAddressAsData(true);
    }

    // endregion

    // region Static Read-Write Table Methods

    public static boolean updateTagState(int deviceId, Tags tag) {
        // Only the row for this tag/device pair changes, and tag_index is left as it was.
        String sql = sprintf("UPDATE %s SET level = %d, rgb = \"%s\", color_temp = %d, power = %d WHERE group_id = %d AND device_id = %d",
                XREF_TABLE_GROUPS, tag.getLevel(), tag.getHexColor(), tag.getColorTemp(), tag.getPower(), tag.getId(), deviceId);

        return executeNonQuery(sql);
    }

    public static void getAllBulbsForTag(int tagId, final OnDataObjectResultListener<ArrayList<LightBulbs>> listener) {
        // Rows are filtered on _id equal to the tag id. The wrapper logs the list and passes it
        // on, and with a null listener the results are dropped.
        final String sql = sprintf("SELECT DISTINCT * FROM vw_tag_states WHERE _id = %d ORDER BY 1", tagId);

        new LightBulbs().executeDataObjectRecordset(sql, new OnDataObjectResultListener<ArrayList<LightBulbs>>() {
            @Override
            public void onDataObjectResult(ArrayList<LightBulbs> results) {
                if (null != listener) {

                    Logger.debug(TAG, "Bulbs for tag are: %s", results);

                    listener.onDataObjectResult(results);
                }
            }
        });
    }

    public static LightBulbs getBulbById(int bulbId) {
        String sql = sprintf("SELECT DISTINCT * FROM vw_bulbs WHERE _id = %d", bulbId);
        LightBulbs dbo = new LightBulbs();
        ArrayList<LightBulbs> bulbs = (ArrayList<LightBulbs>) dbo.executeDataObjectRecordset(sql);

        if (null != bulbs && !bulbs.isEmpty()) {
            dbo = bulbs.get(0);
        }

        // When the query finds no row, dbo is still the blank instance. A target id of -1 then
        // makes the method return null.
        if (dbo.getTargetId() == -1) {
            dbo = null;
        }

        return dbo;
    }

    public static String getBulbNameById(int bulbId) {
        return selectScalar("vw_bulbs", "device_name", String.format("_id = %d", bulbId));
    }

    public static int fetchNextOrMatchingDeviceId(String uuid, StringBuilder deviceNameOut) {
        return fetchNextOrMatchingDeviceId(uuid, null, deviceNameOut);
    }

    /**
     * A 36-character UUID contributes characters 24..35, the MAC part; any other string is matched
     * whole. SUBSTR(uuid, 25, 12) counts from 1, so it reads the same characters from stored
     * UUIDs.
     */
    public static int fetchNextOrMatchingDeviceId(String uuid, String bulbNameDefault, StringBuilder deviceNameOut) {
        String macAddr;

        if (36 == uuid.length()) {
            macAddr = uuid.substring(24, 36);
        }
        else {
            macAddr = uuid;
        }

        // Quotes are doubled so the values can be embedded in SQL string literals
        String safeMacAddr = macAddr.replace("'", "''");

            // COALESCE tries three values in order: the id of a device with this MAC, then one
            // past the largest id, then DEVICE_ADDR_BASE. The third applies when the table is
            // empty, because MAX(_id) + 1 is NULL then.
            String sql = sprintf("SELECT COALESCE((SELECT _id FROM devices WHERE SUBSTR(uuid, 25, 12) = '%s'),(SELECT MAX(_id) +1 FROM devices), %d) AS nextId ",
            safeMacAddr, DEVICE_ADDR_BASE);

        Logger.debug(TAG, "DEBUG sql: %s", sql);

        int deviceId = executeScalarInt(sql, DEVICE_ADDR_BASE);
        String name;

        if (bulbNameDefault != null) {
            name = bulbNameDefault;
        }
        else {
            name = DEFAULT_NEW_BULB_NAME;
        }

        String nameFromQuery = null;

        // Ids below DEVICE_ADDR_BASE skip the lookup. For ids at or above it, a matching row with
        // no name falls back to the default name.
        if (deviceId >= DEVICE_ADDR_BASE) {
            nameFromQuery = executeScalarValue(sprintf("SELECT COALESCE(device_name, '%s') FROM vw_bulbs WHERE SUBSTR(uuid, 25, 12) = '%s' ",
                name.replace("'", "''"), safeMacAddr));
        }

        if (null == nameFromQuery) {
            // When no row matched, the bulb is new and is numbered from its offset above
            // DEVICE_ADDR_BASE. An offset of 4 gives the default name, a space and "  5",
            // right-aligned in three columns.
            int bulbNumber = (deviceId - DEVICE_ADDR_BASE) + 1;
            nameFromQuery = String.format(Locale.US, "%s %3d", name, bulbNumber);
        }

        if (null != deviceNameOut) {
            // The name is appended, so the caller should pass an empty builder.
            deviceNameOut.append(nameFromQuery);
        }

        return deviceId;
    }

    public static void fetchAllBulbs(OnDataObjectResultListener listener) {
        LightBulbs lightBulbs = new LightBulbs();
        lightBulbs.selectObjects(listener);
    }

    public static boolean hasBulbs() {
        String sql = "SELECT COUNT(0) AS ct FROM vw_bulbs";
        int foundRows = executeScalarInt(sql);

        Logger.info(TAG, "Found existing bulbs: %d", foundRows);

        return foundRows != 0;
    }

    /**
     * Deletes every device and every group whose _id is above 0. Only the device delete's result
     * is returned; the group delete's result is just logged.
     */
    public static boolean clearBulbs() {
        String sql = "DELETE FROM devices";
        boolean success = executeNonQuery(sql);
        boolean success2 = executeNonQuery("DELETE FROM groups WHERE _id > 0");

        Logger.debug(TAG, "Cleared bulbs and tags: %s - %s", success, success2);

        return success;
    }

    // endregion
}
