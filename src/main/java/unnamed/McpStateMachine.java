/*
 * Runs MCP exchanges with a mesh device: sending a byte stream in chunks, receiving one, taking a
 * single data packet, and reading a device info reply. The opcode in byte 7 picks the handler, and
 * the handlers share streamOffset and dataSequence, which setState resets. When sending, entering
 * DATASTREAM marks the machine as streaming and each opcode 114 ack names the next offset to send.
 * Once all bytes are acknowledged, an opcode 112 packet with the total length leads to FLUSH END.
 * When receiving, opcode 113 chunks must arrive at the expected offset and each one is answered
 * with an opcode 114 ack.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.Packet;

final class McpStateMachine extends ProtocolStateMachine
{
    private final PacketState streamAckHandler;
    private final PacketState streamRxHandler;
    private final PacketState dataReceiveHandler;
    private final PacketState dataStreamHandler;
    private final BundleState startHandler;
    private final PacketState flushEndHandler;
    private final PacketState deviceInfoHandler;
    /**
     * Offset of the last chunk sent, taken from the device's ack.
     */
    private int streamOffset;
    /**
     * Next byte offset expected from the device while receiving; grows by the length of each
     * accepted chunk.
     */
    private int dataSequence;
    
    McpStateMachine(final int meshRequestId, final Handler handler) {
        super(2, meshRequestId, handler);
        this.streamAckHandler = new StreamAckState();
        this.streamRxHandler = new StreamRxState();
        this.dataReceiveHandler = new DataReceiveState();
        this.dataStreamHandler = new DataStreamState();
        this.startHandler = new StartState();
        this.flushEndHandler = new FlushEndState();
        this.deviceInfoHandler = new DeviceInfoState();
        // IDLE and STREAM RX both take stream announcements (112) and chunks (113), so a receive
        // can start from IDLE; only IDLE takes single data packets (115).
        this.addState(2, "MCP: IDLE").onMessage((byte)112, this.streamAckHandler).onMessage((byte)115, this.dataReceiveHandler).onMessage((byte)113, this.streamRxHandler);
        // DATASTREAM and FLUSH END both handle opcode 114 with different handlers: first the acks
        // of chunks, then an ack whose value is zero.
        this.addState(3, "MCP:DATASTREAM").onMessage((byte)114, this.dataStreamHandler).onEnter(this.startHandler);
        this.addState(6, "MCP:FLUSH END").onMessage((byte)114, this.flushEndHandler);
        this.addState(7, "MCP:CONFIG GET INFO", 210).onMessage((byte)12, this.deviceInfoHandler);
        this.addState(4, "MCP: STREAM RX").onMessage((byte)112, this.streamAckHandler).onMessage((byte)113, this.streamRxHandler);
    }
    
    @Override
    void setState(final int id) {
        super.setState(id);
        this.streamOffset = 0;
        this.dataSequence = 0;
    }
    
    @Override
    protected int getMessageType(final Packet packet) {
        // getByte(7) yields a signed byte, so an opcode of 0x80 or more is sign-extended, and the mask
        // test sees it.
        final int opcode = packet.getByte(7);
        int messageType;
        // Opcodes with the top bit set are two bytes long
        if ((opcode & 0xFFFFFF80) == 0xFFFFFF80) {
            // Example: byte 7 = 0x8A gives a two-byte type from bytes 7..8, while 0x72 gives 0x72
            // & 0xFFFFFF80 = 0, so the type is 114.
            messageType = packet.readInt(7, 2, false);
        }
        else {
            messageType = opcode;
        }
        return messageType;
    }
    
    @Override
    protected void writeSequence(final Packet packet) {
        // Every outgoing packet gets a three-byte sequence at offset 0 from the BbCodec instance's
        // counter rather than from one kept by this machine.
        packet.writeLong(BbCodec.getInstance().nextSequence(), 0, 3, true);
    }
    
    @Override
    void sendResult() {
        // Both branches post message 201 with the device id and request id. In request mode 1 the
        // expected message comes from the registry entry for the request opcode; otherwise it is
        // the response message type.
        if (this.getRequestMode() == 1) {
            final int expectedMessage = com.calterex.mesh.McpMessageRegistry.forOpcode(this.getRequestOpcode()).getMessageCode();
            final Bundle bundle = new Bundle();
            final Message message = Message.obtain(this.getHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", expectedMessage);
            bundle.putInt("DEVICEID", this.getDeviceId());
            bundle.putInt("MESHREQUESTID", this.getMeshRequestId());
            message.setData(bundle);
            message.sendToTarget();
        }
        else {
            final Bundle bundle = new Bundle();
            final Message message = Message.obtain(this.getHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", this.getResponseMessageType());
            bundle.putInt("DEVICEID", this.getDeviceId());
            bundle.putInt("MESHREQUESTID", this.getMeshRequestId());
            message.setData(bundle);
            message.sendToTarget();
        }
    }
    
    class DeviceInfoState extends PacketState
    {
        private DeviceInfoState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Answers opcode 12 in state 7. Byte 8 names the info type by DeviceInfo ordinal:
            // VID_PID_VERSION gives vid at 9..10, pid at 11..12 and version at 13..16. APPEARANCE
            // gives a 3-byte value from 9, and any other type an 8-byte value from 9. The reply
            // goes out under the response message type after the machine stops.
            final byte infoType = packet.getByte(8);
            final Bundle result = new Bundle();
            result.putInt("MESHREQUESTID", McpStateMachine.this.getMeshRequestId());
            result.putInt("DEVICEID", packet.readInt(3, 2, true));
            result.putByte("DEVICEINFO", infoType);
            if (infoType == (byte)ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
                final byte[] vid = packet.readBytes(9, 2, true);
                final byte[] pid = packet.readBytes(11, 2, true);
                final byte[] version = packet.readBytes(13, 4, true);
                result.putByteArray("VIDINFORMATION", vid);
                result.putByteArray("PIDINFORMATION", pid);
                result.putByteArray("VERSIONINFORMATION", version);
            }
            else if (infoType == (byte)ConfigModelApi.DeviceInfo.APPEARANCE.ordinal()) {
                result.putLong("DEVICEINFORMATION", packet.readLong(9, 3, true));
            }
            else {
                result.putLong("DEVICEINFORMATION", packet.readLong(9, 8, true));
            }
            McpStateMachine.this.stop();
            final Message message = Message.obtain(McpStateMachine.this.getHandler(), McpStateMachine.this.getResponseMessageType());
            message.setData(result);
            message.sendToTarget();
            return null;
        }
    }
    
    final class StreamRxState extends PacketState
    {
        private StreamRxState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // A chunk is accepted only when its offset in bytes 8..9 equals dataSequence, and its
            // payload runs from byte 10 to the end. Example: with dataSequence 8, an 8-byte chunk
            // at 8 moves it to 16 and posts message 214, while a repeat of that chunk is not
            // posted again.
            final int sequenceNumber = packet.readInt(8, 2, true);
            final int sourceId = packet.readInt(3, 2, true);
            if (sequenceNumber == McpStateMachine.this.dataSequence) {
                final byte[] data = packet.readBytes(10, packet.length() - 10, false);
                final Message message = Message.obtain(McpStateMachine.this.getHandler(), 214);
                final Bundle result = new Bundle();
                McpStateMachine.this.dataSequence += data.length;
                result.putByteArray("DATA", data);
                result.putInt("DATASQN", sequenceNumber);
                result.putInt("DEVICEID", sourceId);
                message.setData(result);
                message.sendToTarget();
            }
            // The 10-byte opcode 114 ack is sent in both cases and carries dataSequence, so after
            // a lost or repeated chunk the device learns which offset is still expected.
            final Packet response = BbCodec.getInstance().buildPacket(10, (byte)114, BbCodec.getInstance().getLocalAddress(), sourceId);
            response.writeLong(McpStateMachine.this.dataSequence, 8, 2, true);
            return response;
        }
    }
    
    class StartState extends BundleState
    {
        private StartState() {
        }
        
        @Override
        void handle(final Bundle bundle) {
            // Runs on entry to DATASTREAM: the send starts at offset 0 and the machine is marked
            // as streaming.
            McpStateMachine.this.streamOffset = 0;
            McpStateMachine.this.setStreaming(true);
        }
    }
    
    class FlushEndState extends PacketState
    {
        private FlushEndState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Only an ack with zero in bytes 8..9 completes the send, and the device id and data
            // are then taken from the request bundle; any other value is ignored with no reply.
            if (packet.readInt(8, 2, true) == 0) {
                McpStateMachine.this.stop();
                final int deviceId = bundle.getInt("DEVICEID");
                final byte[] byteArray = bundle.getByteArray("DATASTREAM");
                final Message message = Message.obtain(McpStateMachine.this.getHandler(), McpStateMachine.this.getResponseMessageType());
                final Bundle result = new Bundle();
                result.putInt("MESHREQUESTID", McpStateMachine.this.getMeshRequestId());
                result.putInt("DEVICEID", deviceId);
                result.putByteArray("DATA", byteArray);
                message.setData(result);
                message.sendToTarget();
            }
            return null;
        }
    }
    
    final class StreamAckState extends PacketState
    {
        private StreamAckState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // The 112 announcement carries a length in bytes 8..9, which is echoed in an opcode
            // 114 reply. A length of 0, or one below dataSequence, starts or restarts receiving in
            // STREAM RX with dataSequence set to that length. From IDLE, where dataSequence starts
            // at 0, only length 0 starts a receive.
            final int length = packet.readInt(8, 2, true);
            final int sourceId = packet.readInt(3, 2, true);
            final Packet response = BbCodec.getInstance().buildPacket(10, (byte)114, BbCodec.getInstance().getLocalAddress(), sourceId);
            response.writeLong(length, 8, 2, true);
            if (length != 0 && length >= McpStateMachine.this.dataSequence) {
                // A length equal to dataSequence means all bytes arrived: message 216 reports it
                // and the echo is still returned. A larger length means bytes are missing, and the
                // machine stops with no reply. Example: after 16 bytes received, length 16
                // completes and length 24 stops.
                if (McpStateMachine.this.dataSequence == length) {
                    McpStateMachine.this.stop();
                    final Message message = Message.obtain(McpStateMachine.this.getHandler(), 216);
                    final Bundle result = new Bundle();
                    result.putInt("DEVICEID", sourceId);
                    result.putInt("DATALENGTH", length);
                    message.setData(result);
                    message.sendToTarget();
                }
                else {
                    McpStateMachine.this.stop();
                    return null;
                }
            }
            else {
                McpStateMachine.this.transitionTo(4);
                McpStateMachine.this.dataSequence = length;
            }
            return response;
        }
    }
    
    class DataStreamState extends PacketState
    {
        private DataStreamState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            Packet response;
            // The data to send comes from the bundle under DATASTREAM; without it the machine logs
            // and stops.
            if (bundle != null && bundle.containsKey("DATASTREAM")) {
                final byte[] byteArray = bundle.getByteArray("DATASTREAM");
                final int destinationId = packet.readInt(3, 2, true);
                final int acknowledged = packet.readInt(8, 2, true);
                // The device's ack value at 8..9 is the next offset it wants. Example: a 20-byte
                // stream acked at 16 gets min(20 - 16, 8) = 4 bytes in a 14-byte opcode 113
                // packet, with offset 16 at 8..9.
                if (acknowledged < byteArray.length) {
                    McpStateMachine.this.streamOffset = acknowledged;
                    final int min = Math.min(byteArray.length - McpStateMachine.this.streamOffset, 8);
                    response = BbCodec.getInstance().buildPacket(min + 10, (byte)113, BbCodec.getInstance().getLocalAddress(), destinationId);
                    response.writeLong(McpStateMachine.this.streamOffset, 8, 2, true);
                    response.writeBytes(byteArray, McpStateMachine.this.streamOffset, 10, min, false);
                }
                else {
                    // Once the ack reaches the length, an opcode 112 packet announces the total
                    // and FLUSH END waits for the closing ack.
                    response = BbCodec.getInstance().buildPacket(10, (byte)112, BbCodec.getInstance().getLocalAddress(), destinationId);
                    response.writeLong(bundle.getByteArray("DATASTREAM").length, 8, 2, true);
                    McpStateMachine.this.transitionTo(6);
                }
            }
            else {
                Log.e("Mesh:McpStateMachine", "Failed to get state data!");
                McpStateMachine.this.stop();
                response = null;
            }
            return response;
        }
    }
    
    final class DataReceiveState extends PacketState
    {
        private DataReceiveState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Opcode 115 carries its whole payload from byte 8 onward in one packet; it is posted
            // as message 215 with the sender id from bytes 3..4, and the machine then stops.
            final byte[] data = packet.readBytes(8, packet.length() - 8, false);
            final int sourceId = packet.readInt(3, 2, true);
            final Message message = Message.obtain(McpStateMachine.this.getHandler(), 215);
            final Bundle result = new Bundle();
            result.putByteArray("DATA", data);
            result.putInt("DEVICEID", sourceId);
            message.setData(result);
            message.sendToTarget();
            McpStateMachine.this.stop();
            return null;
        }
    }
}
