package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

/**
 * A scan result: a bridge found by address, or a bulb found by its UUID report. Two results are
 * equal when they name the same device, whatever their RSSI.
 */
public class ScanInfo {
    public String address;
    public int rssi;
    public UUID uuid;
    public int uuidHash;
    /** The device id given to the bulb. */
    public int extraFlags;

    public ScanInfo(BluetoothDevice device, int rssi) {
        this.address = device.getAddress();
        this.rssi = rssi;
    }

    public ScanInfo(UUID uuid, int rssi, int uuidHash) {
        this.uuid = uuid;
        this.rssi = rssi;
        this.uuidHash = uuidHash;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScanInfo)) return false;
        ScanInfo other = (ScanInfo) o;
        return uuidHash == other.uuidHash && Arrays.equals(new Object[]{address, uuid}, new Object[]{other.address, other.uuid});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{address, uuid, uuidHash});
    }

    @Override
    public String toString() {
        return "ScanInfo{address=" + address + ", uuid=" + uuid + ", uuidHash=" + uuidHash + ", rssi=" + rssi + ", deviceId=" + extraFlags + '}';
    }
}
