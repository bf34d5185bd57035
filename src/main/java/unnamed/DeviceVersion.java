/*
 * Immutable value pairing a target id with a major and a minor version number.
 */
package unnamed;

public class DeviceVersion {
    public final int targetId;
    public final int majorVersion;
    public final int minorVersion;
    public DeviceVersion(int targetId, int majorVersion, int minorVersion) {
        this.targetId = targetId;
        this.majorVersion = majorVersion;
        this.minorVersion= minorVersion;
    }
}
