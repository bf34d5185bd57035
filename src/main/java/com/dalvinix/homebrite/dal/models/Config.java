package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The Config database model.
 *
 */
public class Config extends DataObjectBase {

    /** Default key. */
    public static final String DEFAULT_NETWORK_KEY = "0000";

    /** The SQL database table name. */
    protected static final String TABLE_NAME = "config";

    /** The SQL database table columnn name hash set. */
    protected static HashSet<String> TABLE_COLUMNS = new HashSet<String>();

    /** The SQL database table info hash map array. */
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<HashMap<String, String>>();

    /**
     * Also used as the row id of the default configuration.
     */
    public static final int CONFIG_VERSION = 1;

    // Table Fields
    private String mNetworkKey;
    private static Config mDefaultConfig;
    public static final String TAG = Config.class.getSimpleName();

    /**
     * Default constructor.
     */
    public Config() {
        this(DEFAULT_NETWORK_KEY);
    }

    /**
     * Constructor.
     *
     * @param   id
     *          The row Id in the database.
     */
    public Config(int id) {
        // Overrides the CONFIG_VERSION id set by the delegated constructor.
        this(DEFAULT_NETWORK_KEY);
        mId = id;
    }

    /**
     * Constructor.
     *
     * @param   netKey
     *          The network key name.
     */
    public Config(String netKey) {
        // call superclass constructor.
        super();

        // Every config built from a key gets id CONFIG_VERSION, whatever the key.
        mId = CONFIG_VERSION;
        mNetworkKey = netKey;
    }

    /**
     * Constructor.
     *
     * @param   map
     *          The HashMap to load the Config object from.
     */
    public Config(HashMap<String, String> map) {
        // call superclass constructor.
        super(map);
    }

    /**
     * Copy constructor.
     *
     * @param   o
     *          The Config object to copy.
     */
    public Config(Config o) {
        // Calls no other constructor here; only the id and key are copied.
        this.mId = o.mId;
        this.mNetworkKey = o.mNetworkKey;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getTableName()
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#setStaticFieldNames(java.util.HashSet)
     */
    @Override
    protected void setStaticFieldNames(HashSet<String> tableFields) {
        TABLE_COLUMNS = tableFields;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#getStaticFieldNames()
     */
    @Override
    protected HashSet<String> getStaticFieldNames() {
        // Column names are loaded once into the shared set and then reused.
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
        fields.put("_id", String.valueOf(mId));
        // A null key is stored as null, not as text.
        fields.put("network_key", mNetworkKey);

        return fields;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#loadFromHashMap(java.util.HashMap)
     */
    @Override
    protected Config loadFromHashMap(HashMap<String, String> map) {
        // Parse the HashMap<String, String> and Load this object's fields.
        mId = (map.containsKey("_id") ? parseInt(map.get("_id"), CONFIG_VERSION) : CONFIG_VERSION);
        // An absent or null key falls back to DEFAULT_NETWORK_KEY; the id above likewise falls
        // back to CONFIG_VERSION.
        mNetworkKey = (map.containsKey("network_key") && map.get("network_key") != null ? map.get("network_key") : DEFAULT_NETWORK_KEY);
        return this;
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#cloneFromHashMap(java.util.HashMap)
     */
    @Override
    protected Config cloneFromHashMap(HashMap<String, String> map) {
        // Overwrites this instance before returning a copy of it.
        loadFromHashMap(map);
        return new Config(this);
    }

    /* (non-Javadoc)
     * @see com.dalvinix.homebrite.dal.models.base.DataObjectBase#selectObject(int)
     */
    @Override
    public Config selectObject(int _id) {
        Config config = null;
        try {
            config = (Config) super.selectObject(_id);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        // Null if the base class returns another type.
        return config;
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

    public String getNetworkKey() {
        return mNetworkKey;
    }

    public void setNetworkKey(String netkey) {
        mNetworkKey = netkey;
    }

    public int getConfigId() {
        return getId();
    }

    public void setConfigId(int configId) {
        setId(configId);
    }

    public static Config updateConfig(String netKey) {
        // The object's id is CONFIG_VERSION, so every call is written against the same row.
        Config config = new Config(netKey);
        config.replace();
        return config;
    }

    public static void clearConfig() {
        new Config().clear();
    }

    public static Config loadConfig(int _id) {
        // May return null; see selectObject.
        return new Config().selectObject(_id);
    }

    public static Config loadDefaultConfig() {
        // The default configuration is the row whose id equals CONFIG_VERSION.
        return loadConfig(CONFIG_VERSION);
    }

}
