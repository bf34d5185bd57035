/*
 * Holds the shared state of a controllable light target (name, icon, color as both a hex string
 * and a three-byte RGB array, level, power, color temperature and timer) and maps it to and from
 * database field maps. Level and power are coupled: setters pass the level byte through
 * MeshCommands so its on flag and the cached percent follow mPower, which is why setLevel and
 * setPower both rewrite mLevel and mPercent. Color setters likewise rewrite both color forms
 * together. Static helpers convert lists between Tags, LightBulbs and this base type, gather
 * schedule targets, and write level and power straight to the devices and groups tables.
 */
package com.dalvinix.homebrite.dal.models.base;

import com.dalvinix.homebrite.bll.colleagues.MeshCommands;
import com.dalvinix.homebrite.bll.helpers.DB;
import com.dalvinix.homebrite.dal.models.LightBulbs;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.dalvinix.homebrite.dal.models.TagStates;
import com.dalvinix.homebrite.dal.models.Tags;
import com.dalvinix.homebrite.feitlib.TouchWheel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses supply rename and the table-specific SQL used by updateIcon and the record loaders.
 */
public abstract class TargetBase extends DataObjectBase {
    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    public static final int POWER_ON_PERCENT = 100;

    // default timer values
    protected static final int ZERO_TIMER = 0; // zero means no timer set

    protected String mName;
    protected String mIcon;
    /**
     * Kept paired with mRgb; each color setter recomputes the other form so the two stay in step.
     */
    protected String mHexColor = "FFFFFF";
    protected byte[] mRgb = {(byte)0xff, (byte)0xff, (byte)0xff}; // white
    protected int mPower = POWER_ON; // 1=On/0=Off
    /**
     * Holds a byte-sized level that also carries the on flag read and written through
     * MeshCommands; mPercent is derived from it.
     */
    protected int mLevel = DEFAULT_LEVEL; // on with 100% brightness
    /**
     * Cached result of MeshCommands.getLevelBits on mLevel, refreshed whenever a setter changes
     * mLevel and again by getLevelPercent.
     */
    protected int mPercent = POWER_ON_PERCENT; // 0-100
    protected int mColorTemp = DEFAULT_COLOR_TEMP; // kelvin
    protected long mTimer = ZERO_TIMER;

    @SuppressWarnings("unused")
    public TargetBase() {
        super();
    }

    @SuppressWarnings("unused")
    public TargetBase(String name) {
        // Uses -1, the same id loadFromHashMap assigns when no _id field is present.
        this(-1, name);
    }

    public TargetBase(int _id, String name) {
        this(_id, name, "FFFFFF", DEFAULT_COLOR_TEMP, DEFAULT_LEVEL, POWER_ON, null, ZERO_TIMER);
    }

    @SuppressWarnings("unused")
    public TargetBase(String name, String hexColor, int colorTemp, int level, int power, String icon, long timer) {
        this(-1, name, hexColor, colorTemp, level, power, icon, timer);
    }

    public TargetBase(int _id, String name, String hexColor, int colorTemp, int level, int power, String icon, long timer) {
        super();
        mId = _id;
        mName = name;
        mHexColor = hexColor;
        mRgb = getRgbFromHex(hexColor);
        mColorTemp = colorTemp;
        mLevel = level;
        mPercent = MeshCommands.getLevelBits((byte)mLevel);
        // Only exactly POWER_ON counts as on; any other value, e.g. 2 or -1, is stored as
        // POWER_OFF.
        mPower = (POWER_ON == power) ? POWER_ON : POWER_OFF;
        mIcon = icon;
        mTimer = timer;
    }

    public TargetBase(TargetBase other) {
        super();
        copy(other);
    }

    /**
     * Copies identity first, then delegates the light settings so the RGB array is cloned rather
     * than shared.
     */
    public void copy(TargetBase other) {
        mId = other.mId;
        mName = other.mName;
        mIcon = other.mIcon;
        mTimer = other.mTimer;

        copyTargetSettings(other);
    }

    public abstract boolean rename(String newName);

    /**
     * getRgb returns the hex string, so color is compared with String.equals and case counts:
     * "ffffff" does not match "FFFFFF".
     */
    public boolean targetSettingsMatch(TargetBase other) {
        return getLevel() == other.getLevel() &&
                getPower() == other.getPower() &&
                getColorTemp() == other.getColorTemp() &&
                (getRgb() == null ? other.getRgb() == null : getRgb().equals(other.getRgb()));
    }

    public void copyTargetSettings(TargetBase other) {
        if ( other != null ) {
            mLevel = other.mLevel;
            mPower = other.mPower;
            mColorTemp = other.mColorTemp;
            mHexColor = other.mHexColor;
            // Cloned because setRed, setGreen, setBlue and setRgb write into mRgb in place and
            // would otherwise change the other target's color too.
            mRgb = (other.mRgb != null) ? other.mRgb.clone() : null;
        }
    }

    /**
     * setHexColor is used so mRgb is rebuilt from the tag state's hex string; level and power are
     * copied as stored, without setLevel's flag syncing.
     */
    public void copyTargetSettingsFromTagState(TagStates tagState) {
        if ( tagState != null ) {
            mLevel = tagState.getLevel();
            mPower = tagState.getPower();
            mColorTemp = tagState.getColorTemp();
            setHexColor(tagState.getHexColor());
        }
    }

    public void copyLightCommandSettings(byte[] lightCommand) {
        copyLightCommandSettings(lightCommand, false);
    }

    public void copyLightCommandSettings(byte[] lightCommand, boolean bTurnOnIfNeeded) {
        // Only a 7-byte command is read: byte 3 is the level and bytes 4 to 6 are red, green and
        // blue; null or any other length leaves the target unchanged.
        if ( lightCommand != null && 7 == lightCommand.length ) {
            setLevel(lightCommand[3]);  // 3 == level
            setRgb(new byte[]{lightCommand[4], lightCommand[5], lightCommand[6]}); // rgb bytes
            // setLevel runs first, so the percent checked here already reflects the new level; a
            // nonzero percent turns power on, but a zero percent never turns it off.
            if ( bTurnOnIfNeeded && getLevelPercent() > 0 ) setPower(POWER_ON);
        }
    }

    @SuppressWarnings("unused")
    public boolean updateIcon(String iconPath) {
        boolean rc = false;
        // Blank or whitespace-only paths are rejected without touching mIcon or the database; the
        // database gets the trimmed path while mIcon keeps it untrimmed.
        if ( iconPath != null && !iconPath.trim().equals("") ) {
            mIcon = iconPath;
            // escape embedded double quotes so the path stays a single literal
            String sql = sprintf("UPDATE \"%s\" SET icon = \"%s\" WHERE _id = %d",
                getBaseTableName(),
                iconPath.trim().replace("\"", "\"\""),
                mId
            );
            // With the quote doubling, a path such as my"icon.png is written as my""icon.png;
            // false means either a rejected path or a failed update.
            rc = executeNonQuery(sql);
        }
        return rc;
    }

    public int getLevelPercent() {
        // Recomputed on every call because copy and copyTargetSettingsFromTagState assign mLevel
        // without refreshing mPercent.
        mPercent = MeshCommands.getLevelBits((byte)mLevel);
        return mPercent;
    }

    public int getTargetId() {
        return mId;
    }

    @SuppressWarnings("unused")
    public void setTargetId(int deviceId) {
        mId = deviceId;
    }

    public String getName() {
        return mName;
    }

    @SuppressWarnings("unused")
    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    @SuppressWarnings("unused")
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * Writes into the existing mRgb array instead of replacing it; arrays of any length other than
     * 3 are ignored.
     */
    public void setRgb(byte[] rgb) {
        if ( rgb != null && 3 == rgb.length ) {
            mRgb[0] = rgb[0];
            mRgb[1] = rgb[1];
            mRgb[2] = rgb[2];
            mHexColor = getColorHex(mRgb);
        }

    }

    @SuppressWarnings("unused")
    public byte getRed() {
        return mRgb[0];
    }

    /**
     * Each single-channel setter regenerates mHexColor from all three bytes so the hex form
     * matches the array.
     */
    public void setRed(byte red) {
        mRgb[0] = red;
        mHexColor = getColorHex(mRgb);
    }

    @SuppressWarnings("unused")
    public byte getGreen() {
        return mRgb[1];
    }

    @SuppressWarnings("unused")
    public void setGreen(byte green) {
        mRgb[1] = green;
        mHexColor = getColorHex(mRgb);
    }

    @SuppressWarnings("unused")
    public byte getBlue() {
        return mRgb[2];
    }

    public void setBlue(byte blue) {
        mRgb[2] = blue;
        mHexColor = getColorHex(mRgb);
    }

    /**
     * Returns the hex string, not the byte array; targetSettingsMatch relies on this for its color
     * comparison.
     */
    public String getRgb() {
        return getHexColor();
    }

    public String getHexColor() {
        return mHexColor;
    }

    /**
     * Whatever string arrives, including null, is handed to getRgbFromHex, which decides what mRgb
     * becomes.
     */
    public void setHexColor(String hexColor) {
        mHexColor = hexColor;
        mRgb = getRgbFromHex(mHexColor);
    }

    public boolean isPowerOn() {
        return (POWER_ON == mPower);
    }

    public int getPower() {
        return mPower;
    }

    /**
     * mPower keeps the value as given, but only POWER_ON sets the on flag in mLevel; e.g. 2 is
     * stored yet clears the flag.
     */
    public void setPower(int power) {
        mPower = power;
        mLevel = MeshCommands.setOnFlag((byte)mLevel, (POWER_ON == mPower));
        mPercent = MeshCommands.getLevelBits((byte)mLevel);
    }

    public void setPower(boolean power) {
        setPower((power) ? POWER_ON : POWER_OFF);
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        // The on flag is first forced to the current power state, then mPower is read back from
        // that flag via getOnFlag.
        mLevel = MeshCommands.setOnFlag((byte)level, isPowerOn());
        mPercent = MeshCommands.getLevelBits((byte)mLevel);
        int flag = MeshCommands.getOnFlag((byte)mLevel);
        mPower = (POWER_ON == flag) ? POWER_ON : POWER_OFF;
    }

    /**
     * The wheel angle becomes a level through TouchWheel.degreeToPercentage; with affectsPower, a
     * result above 0 turns power on and 0 or below turns it off, applied after setLevel.
     */
    public void setLevelByRotation(int rotation, boolean affectsPower) {
        int level = TouchWheel.degreeToPercentage(rotation);
        setLevel(level);
        if ( affectsPower ) {
            // power = POWER_ON if level > 0
            setPower(level > POWER_OFF);
        }
    }

    public int getColorTemp() {
        return mColorTemp;
    }

    public void setColorTemp(int colorTemp) {
        mColorTemp = colorTemp;
    }

    public long getTimer() {
        return mTimer;
    }

    @SuppressWarnings("unused")
    public void setTimer(long timer) {
        this.mTimer = timer;
    }

    @Override
    public boolean delete() {
        // Schedules are removed before the row itself, so no schedule is left naming a deleted
        // target.
        Schedules.removeScheduleForTarget(this);
        return super.delete();
    }

    @Override
    public int compareTo(DataObjectBase compareTo) {
        // Orders by name; when the other object is not a TargetBase the cast fails and the pair
        // compares as equal (0).
        int rc = 0;
        try {
            rc = getName().compareTo(((TargetBase) compareTo).getName());
        } catch(ClassCastException ex) { /* do nothing; not a TargetBase */ }
        return rc;
    }

    @Override
    public HashMap<String, String> getFieldHashMap() {
        // device_name is read by loadFromHashMap but not put here; a null icon is written as an
        // empty string.
        HashMap<String, String> fields = getEmptyFieldHashMap();
        fields.put("_id", String.valueOf(mId));
        fields.put("rgb", mHexColor);
        fields.put("color_temp", String.valueOf(mColorTemp));
        fields.put("level", String.valueOf(mLevel));
        fields.put("power", String.valueOf(mPower));
        fields.put("icon", (mIcon != null) ? mIcon : "");
        fields.put("timer", String.valueOf(mTimer));
        return fields;
    }

    @Override
    public TargetBase loadFromHashMap(HashMap<String, String> fields) {
        if ( fields != null ) {
            // Missing keys fall back to defaults: id -1, name empty, color FFFFFF, default
            // temperature and level, power off, icon null, timer 0.
            mId = (fields.containsKey("_id")) ? parseInt(fields.get("_id")) : -1;
            mName = (fields.containsKey("device_name")) ? fields.get("device_name") : "";
            mHexColor = (fields.containsKey("rgb") && fields.get("rgb") != null) ? fields.get("rgb") : "FFFFFF";
            mRgb = getRgbFromHex(mHexColor);
            mColorTemp = (fields.containsKey("color_temp")) ? parseInt(fields.get("color_temp"), DEFAULT_COLOR_TEMP) : DEFAULT_COLOR_TEMP;
            mLevel = (fields.containsKey("level")) ? parseInt(fields.get("level"), DEFAULT_LEVEL) : DEFAULT_LEVEL;
            mPercent = MeshCommands.getLevelBits((byte)mLevel);
            // Power is on only when the field parses to exactly 1; "2" or a missing key both give
            // POWER_OFF.
            mPower = (fields.containsKey("power") && POWER_ON == parseInt(fields.get("power"))) ? POWER_ON : POWER_OFF;
            // An empty icon written by getFieldHashMap comes back as an empty string, not null.
            mIcon = (fields.containsKey("icon") && fields.get("icon") != null) ? fields.get("icon") : null;
            mTimer = (fields.containsKey("timer")) ? parseLong(fields.get("timer"), ZERO_TIMER) : ZERO_TIMER;
        }
        return this;
    }

    @Override
    public String toString() {
        // Goes through getLevelPercent so the printed percent is freshly derived from mLevel.
        String me = sprintf("TargetBase {%s, percent=%d}", super.toString(), getLevelPercent());
        return me;
    }

    public static <T extends TargetBase> ArrayList<T> preventNullTargetList(ArrayList<T> bulbs) {
        // Returns the same list object when it is not null.
        return (bulbs == null) ? (new ArrayList<T>()) : bulbs;
    }

    @SuppressWarnings("unchecked")
    public static <T extends TargetBase> ArrayList<T> tagsToTargets(ArrayList<Tags> sourceTags) {
        ArrayList<T> targets = null;
        if ( sourceTags != null ) {
            targets = new ArrayList<>();
            for (Object tgt : sourceTags) {
                try {
                    targets.add((T)tgt);
                } catch(ClassCastException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return targets;
    }

    public static <T extends TargetBase> ArrayList<Tags> targetsToTags(ArrayList<T> targets) {
        ArrayList<Tags> sourceTags = null;
        // Returns null for null or empty input; otherwise only Tags instances are kept, so a list
        // holding only bulbs yields an empty list.
        if ( targets != null && targets.size() > 0 ) {
            sourceTags = new ArrayList<>();
            for (T tgt : targets) {
                if ( tgt instanceof Tags ) {
                    sourceTags.add((Tags)tgt);
                }
            }
        }
        return sourceTags;
    }

    @SuppressWarnings("unchecked")
    public static <T extends TargetBase> ArrayList<T> bulbsToTargets(ArrayList<LightBulbs> sourceBulbs) {
        ArrayList<T> targets = null;
        if ( sourceBulbs != null ) {
            targets = new ArrayList<>();
            for (Object bulb : sourceBulbs) {
                try {
                    targets.add((T)bulb);
                } catch(ClassCastException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return targets;
    }

    public static <T extends TargetBase> ArrayList<LightBulbs> targetsToBulbs(ArrayList<T> targets) {
        ArrayList<LightBulbs> sourceTags = null;
        // Mirrors targetsToTags: null for null or empty input, and only LightBulbs instances are
        // kept.
        if ( targets != null && targets.size() > 0 ) {
            sourceTags = new ArrayList<>();
            for (T tgt : targets) {
                if ( tgt instanceof LightBulbs ) {
                    sourceTags.add((LightBulbs)tgt);
                }
            }
        }
        return sourceTags;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<TargetBase> getScheduleTargets() {
        ArrayList<TargetBase> targets = new ArrayList<>();

        // add tags first
        Tags tag = new Tags();
        ArrayList<Tags> targetTags = (ArrayList<Tags>)tag.executeDataObjectRecordset(tag.getAssignedSelectObjectsSql());
        if ( targetTags != null ) {
            for (Tags t : targetTags) {
                if ( t.getTargetId() > 0 ) {
                    targets.add(t);
                }
            }
        }

        LightBulbs bulb = new LightBulbs();
        ArrayList<LightBulbs> bulbs = (ArrayList<LightBulbs>)bulb.executeDataObjectRecordset(bulb.getSelectObjectsSql());
        if ( bulbs != null ) {
            for (LightBulbs b : bulbs) {
                targets.add(b);
            }
        }

        return targets;
    }

    public static ArrayList<Integer> getScheduleFullTargetIds() {
        DB db = getDB();
        ArrayList<Integer> targets = new ArrayList<>();
        // A missing or closed database yields an empty list; ids that parse to 0 or below are
        // dropped.
        if  ( db != null && db.isOpened() ) {
            String sql = "SELECT _id FROM vw_schedule_booked_targets";
            ArrayList<String> results = db.queryFirstColumn(sql);
            if ( results != null && results.size() > 0 ) {
                for ( String sId : results) {
                    int id = parseInt(sId);
                    if ( id > 0 ) targets.add(id);
                }
            }
        }
        return targets;
    }

    public static boolean updateTag(int tagId, int level, int power) {
        // update all bulbs that are a child of the passed in tagId;
        // a tagId of 0 updates every device
        String sql =
            sprintf("UPDATE devices SET power = %d, level = %d " +
                        "WHERE EXISTS(" +
                        "   SELECT 1 FROM vw_bulb_tags AS t " +
                        "   WHERE t._id = %d " +
                        "   AND devices._id = t.device_id) OR %d = %d",
                    power, level, tagId, tagId, 0 );
        // The trailing condition makes tagId 0 match every device: with 0 it reads 0 = 0, with 5
        // it reads 5 = 0 and only devices linked to tag 5 change.
        boolean rc = executeNonQuery(sql);

        // Turning a tag off also turns off related groups: with tagId 0 every group whose _id is
        // not 0; otherwise every other group sharing a device with the tag, e.g. bulb 7 in tags 5
        // and 9 means updateTag(5, level, 0) sets group 9 off.
        boolean bForceOtherGroupUpdates = (power == POWER_OFF);
        if ( bForceOtherGroupUpdates ) {
            if (tagId == 0) {
                sql =
                        sprintf("UPDATE groups SET power = 0" +
                                    " WHERE _id <> %d",
                                0);
            } else {
                sql =
                        sprintf("UPDATE groups SET power = 0" +
                                    " WHERE groups._id IN(" +
                                    " SELECT t._id FROM vw_bulb_tags AS t" +
                                    " WHERE t.device_id IN(" +
                                    " SELECT DISTINCT b.device_id FROM vw_bulb_tags AS b WHERE b._id = %d" +
                                    " ) AND t._id <> %d" +
                                    " )",
                                tagId, tagId);
            }
            // Because && short-circuits, this update runs only if the device update succeeded, and
            // the result is true only if both did.
            rc = (rc && executeNonQuery(sql));
        }
        return rc;
    }

    public static boolean updateBulbTags(int bulbId, int level, int power) {
        // Any positive power becomes POWER_ON and zero or negative becomes POWER_OFF, e.g. 2 gives
        // 1 and -1 gives 0.
        int iPower = (power > POWER_OFF) ? POWER_ON : POWER_OFF;
        String sql = sprintf("UPDATE devices SET power = %d, level = %d WHERE _id = %d",
                iPower,
                level,
                bulbId
        );
        boolean rc = DB.getInstance().execute(sql);

        // now update any tag that includes this bulb
        sql = sprintf("UPDATE groups SET power = %d, level = %d " +
                "   WHERE EXISTS( " +
                "       SELECT 1 "+
                "           FROM vw_bulb_tags as t" +
                "           WHERE groups._id = t._id" +
                "               AND t.device_id = %d" +
                "   )",
                iPower,
                level,
                bulbId);
        // Every group containing the bulb gets the same level and power; this statement is skipped
        // when the device update failed.
        rc = (rc && DB.getInstance().execute(sql));
        return rc;
    }
}
