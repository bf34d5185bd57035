/*
 * Mutable holder of a target id, payload bytes, length and ReceivedDataHolder.
 */
package unnamed;

import com.dalvinix.homebrite.bll.colleagues.MeshCommands;

public class MeshMessage {
    public int targetId;
    public byte [] data;
    public int length;
    public MeshCommands.ReceivedDataHolder holder;
}
