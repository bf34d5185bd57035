/*
 * Event describing a mesh data packet by message code and target id, with an optional payload;
 * actualTargetId starts equal to targetId.
 */
package unnamed;

import com.dalvinix.homebrite.bll.colleagues.MeshCommands;

public class DataPacketEvent {
    public int message;
    public int targetId;
    public int actualTargetId;
    public static final String[] DESCRIPTIONS = new String[]{
            "PACKET SENT",
            "BULK DATA SENT",
            "ACK RECEIVED",
            "ACK TIMEOUT",
    };

    public byte[] data = new byte[]{0};

    public DataPacketEvent(int message, int targetId, byte[] data) {
        this.targetId = targetId;
        actualTargetId = targetId;
        this.message = message;
        this.data = data;
    }

    public DataPacketEvent(int message, int targetId) {

        this(message, targetId, null);
    }

    @Override
    public String toString() {
        // The description index is message minus 200, so codes 200 to 203 map to the four entries,
        // e.g. 202 gives ACK RECEIVED; data is null when the two-argument constructor was used.
        String description = DESCRIPTIONS[message - 200] != null ? DESCRIPTIONS[message - 200] : "";
        return "DataPacketEvent{" +
                "msg=" + message +
                ", description=" + description +
                ", targetId=" + targetId +
                ", actualTargetId=" + actualTargetId +
                ", data=" + MeshCommands.toBracketedHex(data) +
                '}';
    }
}
