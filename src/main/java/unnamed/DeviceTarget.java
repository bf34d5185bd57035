/*
 * Pairs a mesh target id with its ReceivedDataHolder; both fields are public and mutable.
 */
package unnamed;

import com.dalvinix.homebrite.bll.colleagues.MeshCommands;

public class DeviceTarget {
    public int targetId;
    public MeshCommands.ReceivedDataHolder holder;

    public DeviceTarget(int targetId, MeshCommands.ReceivedDataHolder holder) {
        this.targetId = targetId;
        this.holder = holder;
    }
}
