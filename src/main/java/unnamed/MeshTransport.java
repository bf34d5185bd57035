package unnamed;

import com.calterex.mesh.Packet;

/**
 * How queued commands reach the bulbs: each command goes as the payload of one MCP data packet
 * (opcode 115) from the local address.
 */
public final class MeshTransport {

    public static void sendCommand(int bleAddress, byte[] data, boolean ack) {
        BbCodec codec = BbCodec.getInstance();
        Packet packet = codec.buildPacket(8 + data.length, (byte) 115, codec.getLocalAddress(), bleAddress);
        packet.writeBytes(data, 0, 8, data.length);
        if (ack) {
            codec.sendRequest(packet, 2, null, 1);
        } else {
            codec.sendPacket(packet);
        }
    }
}
