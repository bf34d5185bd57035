package unnamed;

/**
 * What the app reports about the phone it runs on.
 */
public class DeviceInfoParams {
    public String imei;
    public String imsi;
    public String deviceId;
    public String versionName;
    public String ttid;
    public String extra;
    public String appName;
}
