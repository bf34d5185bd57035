/*
 * Models one light state row of the "group_states" table, held either for a device or for a tag
 * index. The color is kept in two forms, a hex string and three RGB bytes, and every color setter
 * updates both. getFieldHashMap and loadFromHashMap map the fields to string columns and back.
 * Power is held as POWER_OFF or POWER_ON.
 */
package com.dalvinix.homebrite.dal.models.base;

import java.util.HashMap;

public abstract class StateBase extends DataObjectBase {
    /*
     * Constants / Global Vars
     */
    public static final String TAG = StateBase.class.getSimpleName();
    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    protected static final String BASE_TABLE_NAME = "group_states";

    /**
     * -1 means unset. isTagState relies on mTagIndex staying -1 for states that are not tag
     * states.
     */
    protected int mDeviceId = -1;
    protected int mTagGroupId = -1;
    protected int mTagIndex = -1;
    protected String mHexColor = "FFFFFF";
    /**
     * Must mirror mHexColor; the hex setter and the per-channel setters each update the other
     * form.
     */
    protected byte[] mRgb = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    protected int mColorTemp = DEFAULT_COLOR_TEMP;
    protected int mLevel = DEFAULT_LEVEL;
    protected int mPower = 0;
    protected long mSyncedDate = 0;

    /*
     * Constructors
     */
    public StateBase() {
        super();
    }

    /**
     * Passes the hex string from getRgb, which the full constructor parses back into bytes.
     */
    public StateBase(StateBase state) {
        this(state.getId(),
                state.getDeviceId(),
                state.getTagIndex(),
                state.getTagGroupId(),
                state.getRgb(),
                state.getColorTemp(),
                state.getLevel(),
                state.getPower());
    }

    public StateBase(String hexColor, int device_id, int colorTemp, int level, int power) {
        // A device state: the id, tag index and group id are all -1.
        this(-1, device_id, -1, -1, hexColor, colorTemp, level, power);
    }

    public StateBase(int device_id, int tagIndex, String hexColor, int colorTemp, int level, int power) {
        this(-1, device_id, tagIndex, -1, hexColor, colorTemp, level, power);
    }

    /**
     * A group state: the id, device id and tag index are all -1.
     */
    public StateBase(int group_id, String hexColor, int colorTemp, int level, int power) {
        this(-1, -1, -1, group_id, hexColor, colorTemp, level, power);
    }

    public StateBase(int _id, int device_id, int tagIndex, int groupId, String hexColor,
                     int colorTemp, int level, int power) {
        this.mId = _id;
        this.mDeviceId = device_id;
        this.mTagGroupId = groupId;
        this.mTagIndex = tagIndex;

        this.mHexColor = hexColor;
        this.mRgb = getRgbFromHex(hexColor);
        this.mColorTemp = colorTemp;
        this.mLevel = level;
        // Any nonzero power is stored as POWER_ON, so 255 becomes 1.
        this.mPower = (power == POWER_OFF) ? POWER_OFF : POWER_ON;
    }

    /*
     * Overridden Methods
     */

    @Override
    public String getBaseTableName() {
        return BASE_TABLE_NAME;
    }

    /*
     * Data Manipulation Methods
     */
    @Override
    protected HashMap<String, String> getFieldHashMap() {
        HashMap<String, String> fieldMap = getEmptyFieldHashMap();

        // mId is written as group_id, and loadFromHashMap reads mId back from group_id, so the
        // round trip keeps the id. mTagGroupId is not written.
        fieldMap.put("group_id", String.valueOf(mId));
        fieldMap.put("device_id", String.valueOf(mDeviceId));
        fieldMap.put("tag_index", String.valueOf(mTagIndex));
        fieldMap.put("rgb", String.valueOf(mHexColor));
        fieldMap.put("color_temp", String.valueOf(mColorTemp));
        fieldMap.put("level", String.valueOf(mLevel));
        fieldMap.put("power", String.valueOf(mPower));
        fieldMap.put("synced", String.valueOf(mSyncedDate));

        return fieldMap;
    }

    @Override
    protected DataObjectBase loadFromHashMap(HashMap<String, String> fieldMap) {
        if (fieldMap != null) {
            mId = fieldMap.containsKey("group_id") ?
                    parseInt(fieldMap.get("group_id"), mId) : mId;

            mDeviceId = fieldMap.containsKey("device_id") ?
                    parseInt(fieldMap.get("device_id"), mDeviceId) : mDeviceId;

            mTagIndex = fieldMap.containsKey("tag_index") ?
                    parseInt(fieldMap.get("tag_index"), mTagIndex) : mTagIndex;

            mHexColor = fieldMap.containsKey("rgb") && fieldMap.get("rgb") != null ?
                    fieldMap.get("rgb") : mHexColor;
            // Recomputed even when rgb is absent, keeping the bytes in step with the retained hex
            // string.
            mRgb = getRgbFromHex(mHexColor);

            mColorTemp = fieldMap.containsKey("color_temp") ?
                    parseInt(fieldMap.get("color_temp"), mColorTemp) : mColorTemp;

            mLevel = fieldMap.containsKey("level") ?
                    parseInt(fieldMap.get("level"), mLevel) : mLevel;

            // Only an exact 1 counts as on; a missing column or any other value gives POWER_OFF.
            mPower = fieldMap.containsKey("power") &&
                    1 == parseInt(fieldMap.get("power")) ? POWER_ON : POWER_OFF;

            mSyncedDate = fieldMap.containsKey("synced") ?
                    parseLong(fieldMap.get("synced")) : mSyncedDate;
        }

        return this;
    }

    /*
     * Getters/Setters
     */
    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public int getTagIndex() {
        return mTagIndex;
    }

    public void setTagIndex(int mTagIndex) {
        this.mTagIndex = mTagIndex;
    }

    public int getTagGroupId() {
        return mTagGroupId;
    }

    public void setTagGroupId(int mTagGroupId) {
        this.mTagGroupId = mTagGroupId;
    }

    public int getColorTemp() {
        return this.mColorTemp;
    }

    public void setColorTemp(int colorTemp) {
        this.mColorTemp = colorTemp;
    }

    public int getLevel() {
        return this.mLevel;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public int getPower() {
        return this.mPower;
    }

    /**
     * Stores the value as given, without the mapping to 0 or 1 that the constructor applies.
     */
    public void setPower(int power) {
        this.mPower = power;
    }

    public String getRgb() {
        return getHexColor();
    }

    public String getHexColor() {
        return this.mHexColor;
    }

    public void setHexColor(String hexColor) {
        this.mHexColor = hexColor;
        this.mRgb = getRgbFromHex(mHexColor);
    }

    public byte getRed() {
        return mRgb[0];
    }

    public void setRed(byte red) {
        // Changes the byte array in place, then rebuilds the hex string from all three channels.
        mRgb[0] = red;
        mHexColor = getColorHex(mRgb);
    }

    public byte getGreen() {
        return mRgb[1];
    }

    public void setGreen(byte green) {
        mRgb[1] = green;
        mHexColor = getColorHex(mRgb);
    }

    public byte getBlue() {
        return mRgb[2];
    }

    public void setBlue(byte blue) {
        mRgb[2] = blue;
        mHexColor = getColorHex(mRgb);
    }

    public boolean isTagState() {
        // A state is a tag state when its tag index is 0 or more.
        return this.mTagIndex > -1;
    }

    public long getSyncedDate() {
        return this.mSyncedDate;
    }

    public void setSyncedDate(long unixtime) {
        this.mSyncedDate = unixtime;
    }
}
