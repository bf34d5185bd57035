/*
 * Maps rows of the locations table, which serves as both view and base table, to objects holding
 * an id and a name. loadFromHashMap fills this instance from a row map, and cloneFromHashMap
 * copies it so one scratch object can be reused for each row. saveLocation writes the current id
 * and name through insertOrIgnore.
 */
package com.dalvinix.homebrite.dal.models;

import com.dalvinix.homebrite.dal.models.base.DataObjectBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Locations extends DataObjectBase {
    protected static final String BASE_TABLE_NAME    = "locations";
    protected static final String TABLE_NAME         = "locations";

    /**
     * The column-name set and table metadata are static, so every Locations instance shares them.
     * The column set is filled on first use.
     */
    protected static HashSet<String> TABLE_COLUMNS = new HashSet<>();
    protected static ArrayList<HashMap<String, String>> TABLE_INFO = new ArrayList<>();

    protected String mName;

    /**
     * The base class copy runs first, and mId is then set explicitly from the source.
     */
    public Locations(Locations other) {
        super(other);
        mName = other.mName;
        mId = other.mId;
    }

    public Locations(String name) {
        super();
        mName = name;
    }

    public Locations() {
        super();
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
        // Starts from the base class's empty map and fills only the name and id columns.
        HashMap<String, String> fields = getEmptyFieldHashMap();

        fields.put("location_name",  mName);
        fields.put("_id", String.valueOf(mId));

        return fields;
    }

    @Override
    protected DataObjectBase loadFromHashMap(HashMap<String, String> map) {
        // Every load replaces both fields: a missing _id gives -1 and a missing location_name
        // gives an empty string. As a result, no value carries over when the scratch object is
        // reused.
        mId     = map.containsKey("_id")           ? parseInt(map.get("_id")) : -1;
        mName   = map.containsKey("location_name") ? map.get("location_name") : "";

        return this;
    }

    @Override
    protected Locations cloneFromHashMap(HashMap<String, String> map) {
        loadFromHashMap(map);
        return new Locations(this);
    }

    @Override
    protected ArrayList<HashMap<String, String>> getStaticTableInfo() {
        return TABLE_INFO;
    }

    @Override
    protected void setStaticTableInfo(ArrayList<HashMap<String, String>> tableInfoDataset) {
        TABLE_INFO = tableInfoDataset;
    }

    public boolean saveLocation()
    {
        return insertOrIgnore(getFieldHashMap());
    }

    public String getName() {
        return mName;
    }
}
