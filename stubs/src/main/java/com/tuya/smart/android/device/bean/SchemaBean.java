package com.tuya.smart.android.device.bean;

/**
 * Stand-in for the cloud SDK's description of one data point: its id and type ("bool", "value",
 * "string", "enum"), and a number's range (min, max, step; null if none).
 */
public class SchemaBean {
    private final String id;
    private final String schemaType;
    private final int[] range;

    public SchemaBean(String id, String schemaType, int[] range) {
        this.id = id;
        this.schemaType = schemaType;
        this.range = range;
    }

    public String getId() { return id; }
    public String getSchemaType() { return schemaType; }
    public int[] getRange() { return range; }
}
