/*
 * Event carrying a found bulb's UUID, UUID hash and RSSI to bus subscribers.
 */
package unnamed;

import java.util.UUID;

public class BulbFoundEvent {
    public UUID uuid;
    public int rssi;
    public int uuidHash;

    public BulbFoundEvent(UUID uuid, int uuidHash, int rssi) {
        this.uuid = uuid;
        this.uuidHash = uuidHash;
        this.rssi = rssi;
    }
}
