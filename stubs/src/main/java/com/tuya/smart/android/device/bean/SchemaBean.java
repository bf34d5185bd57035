package com.tuya.smart.android.device.bean;

/**
 * Stand-in for the cloud SDK's description of one data point: its id and type ("bool", "value",
 * "string", "enum").
 */
public class SchemaBean {
    private String id;
    private String schemaType;

    public SchemaBean(String id, String schemaType) {
        this.id = id;
        this.schemaType = schemaType;
    }

    public String getId() { return id; }
    public String getSchemaType() { return schemaType; }
}
