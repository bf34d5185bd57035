/*
 * Drives the MASP exchange that brings a new device into the mesh. It is built as a table of
 * numbered states, and the opcode in byte 0 of each incoming packet picks the handler. From an
 * association response it trades public keys with the device in 8-byte blocks and derives a shared
 * session key. Both sides then swap confirmation values and randoms to check that they agree, and
 * the device receives an encrypted 2-byte device id and the first 16 bytes of the encrypted
 * network key in two parts. The handlers share the fields below as the state of one run, and each
 * returns a reply packet or null for none. Progress, failure, success and scan reports go to the
 * Handler as Android messages.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.calterex.mesh.Packet;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

final class MaspStateMachine extends ProtocolStateMachine
{
    /**
     * Taken from BbCodec once the session key exists, reported on success, and released by
     * sendResult while hasSession is set.
     */
    private int deviceId;
    /**
     * Shared by all instances; fills the 8-byte nonce that seeds the local confirmation value.
     */
    private static final SecureRandom random = new SecureRandom();
    private final PacketState uuidResponseHandler = new UuidReportState();
    private final PacketState appearanceHandler = new AppearanceReportState();
    private final PacketState associationHandler;
    private final PacketState publicKeyHandler;
    private final PacketState confirmHandler;
    private final PacketState remoteConfirmHandler;
    private final PacketState idDistributeAckHandler;
    private final PacketState keyDistributeHandler;
    /**
     * The 4 bytes at offsets 1..4 of the association response, copied into bytes 1..4 of every
     * later request; while it is null, sendResult leaves the registry alone.
     */
    private byte[] associationData;
    /**
     * localConfirm goes out in the confirm request; remoteConfirm is the device's value, checked
     * later against one recomputed from the random the device reveals.
     */
    private byte[] localConfirm;
    private byte[] remoteConfirm;
    /**
     * Both are encrypted with sessionKey as soon as the last public key block arrives, before
     * either is sent.
     */
    private byte[] encryptedDeviceId;
    private byte[] encryptedNetworkKey;
    /**
     * 1 for association types 0 and 1, 3 for type 3; written into the prefixed confirmation
     * inputs.
     */
    private byte keyType;
    /**
     * Number of 8-byte public key blocks expected; the block with index keyBlockCount - 1 triggers
     * the key agreement, and six blocks fill the 48 bytes of remoteKeyX and remoteKeyY.
     */
    private byte keyBlockCount;
    /**
     * Reused counter: during the key exchange it numbers outgoing key blocks, and during
     * distribution it indexes the network key part and is checked against the device's ack.
     */
    private byte sequence;
    /**
     * Set for association type 0; selects the shorter confirmation input, which has no hash
     * prefix, key type or flag.
     */
    private boolean useTemporaryKey;
    private boolean hasSession;
    /**
     * keyOffset is the read position in localKeyMaterial for the next outgoing block;
     * publicKeyOffset is the write position for the next incoming block, so publicKeyOffset / 8 is
     * the index of the block expected.
     */
    private int keyOffset;
    private int publicKeyOffset;
    private byte[] remoteKeyY;
    private byte[] remoteKeyX;
    /**
     * Looked up in DeviceRegistry by the association hash and written as the last 8 bytes of both
     * confirmation inputs; zero selects flag 0.
     */
    private long remoteKeyId;
    /**
     * Local public key, X in bytes 0..23 and Y in 24..47, filled when an association response of
     * type 0 or 1 arrives.
     */
    private byte[] localKeyMaterial;
    private byte[] nonce;
    /**
     * Shared secret derived from the device's key; a null result ends the run.
     */
    private byte[] sessionKey;
    /**
     * Denominator for progress percentages: step 8 gives 8 * 100 / 12 = 66 with integer division.
     */
    private final int totalSteps;
    
    MaspStateMachine(final int meshRequestId, final Handler handler) {
        super(2, meshRequestId, handler);
        this.associationHandler = new AssociationResponseState();
        this.publicKeyHandler = new PublicKeyResponseState();
        this.confirmHandler = new ConfirmResponseState();
        this.remoteConfirmHandler = new RemoteConfirmState();
        this.idDistributeAckHandler = new NetworkKeyStartState();
        this.keyDistributeHandler = new KeyDistributeAckState();
        this.totalSteps = 12;
        // IDLE answers unsolicited UUID reports (opcode 1) and appearance reports (opcode 0). Each
        // later state accepts one opcode, which for the requests built here is one above the
        // request opcode: 4 to 5, 6 to 7, 8 to 9, 10 to 11, 12 to 13.
        this.addState(2, "MASP:IDLE").onMessage((byte)1, this.uuidResponseHandler).onMessage((byte)0, this.appearanceHandler);
        this.addState(3, "MASP:STATE_ASSOC_REQUEST_SENT").onMessage((byte)3, this.associationHandler);
        this.addState(4, "MASP:STATE_PUB_KEY_REQUEST_SENT").onMessage((byte)5, this.publicKeyHandler);
        this.addState(5, "MASP:STATE_CONFIRM_REQUEST_SENT").onMessage((byte)7, this.confirmHandler);
        this.addState(6, "MASP:STATE_RANDOM_REQUEST_SENT").onMessage((byte)9, this.remoteConfirmHandler);
        this.addState(7, "MASP:WAIT_ID_DIST_ACK").onMessage((byte)11, this.idDistributeAckHandler);
        this.addState(8, "MASP:STATE_KEY_DISTRIBUTE_SENT").onMessage((byte)13, this.keyDistributeHandler);
        this.associationData = null;
        this.keyOffset = 0;
        this.publicKeyOffset = 0;
        this.keyBlockCount = 0;
        this.localKeyMaterial = new byte[48];
        // The device's key arrives in six blocks. The first three fill remoteKeyX and the last
        // three fill remoteKeyY.
        this.remoteKeyY = new byte[24];
        this.remoteKeyX = new byte[24];
        this.sequence = 0;
        this.nonce = new byte[8];
        this.remoteKeyId = 0L;
        this.useTemporaryKey = false;
        this.hasSession = false;
    }
    
    @Override
    protected int getMessageType(final Packet packet) {
        // Byte 0 holds the MASP opcode, which selects the handler registered with onMessage for
        // the current state.
        return packet.getByte(0);
    }
    
    @Override
    void setState(final int id) {
        // Because hasSession is cleared here, a sendResult after any state change no longer
        // releases the allocated device id.
        super.setState(id);
        this.hasSession = false;
    }
    
    /**
     * Builds one 15-byte opcode 4 request: association bytes at 1..4, block number at 5, eight key
     * bytes at 6..13, and a zero at 14 that writeSequence increments. sequence and keyOffset
     * advance together, so request k carries bytes 8k..8k+7 and six calls send all 48 bytes.
     */
    private Packet buildPublicKeyRequest() {
        final Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.setByte((byte)4, 0);
        packet.writeBytes(this.associationData, 0, 1, 4, false);
        packet.setByte(this.sequence, 5);
        packet.writeBytes(this.localKeyMaterial, this.keyOffset, 6, 8);
        packet.setByte((byte)0, 14);
        ++this.sequence;
        this.keyOffset += 8;
        return packet;
    }
    
    /**
     * Same layout as the public key request but with opcode 12, taking 8 bytes of
     * encryptedNetworkKey at sequence * 8. Steps 10 and 11 give 83 and 91 percent. The increment
     * afterwards is why KeyDistributeAckState matches the ack against sequence - 1.
     */
    private Packet buildNetworkKeyPart() {
        final Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.setByte((byte)12, 0);
        packet.writeBytes(this.associationData, 0, 1, 4, false);
        packet.setByte(this.sequence, 5);
        packet.writeBytes(this.encryptedNetworkKey, this.sequence * 8, 6, 8, false);
        packet.setByte((byte)0, 14);
        this.sendProgress(this.sequence + 10, "Sending encrypted network key part " + (this.sequence + 1) + "/2");
        ++this.sequence;
        return packet;
    }
    
    @Override
    protected void writeSequence(final Packet packet) {
        // Position of the counter byte depends on the opcode of the packet
        int counterOffset = 0;
        // Each offset is the byte that the builders in this class leave as zero: 14 in the 15-byte
        // opcode 4 and 12 packets, 13 in the 14-byte opcode 6 and 8 packets, and 7 in the 8-byte
        // opcode 10 packet.
        switch (packet.getByte(0)) {
            case 0: {
                counterOffset = 1;
                break;
            }
            case 2:
            case 4:
            case 12: {
                counterOffset = 14;
                break;
            }
            case 6: {
                counterOffset = 13;
                break;
            }
            case 8: {
                counterOffset = 13;
                break;
            }
            case 10: {
                counterOffset = 7;
                break;
            }
        }
        // The byte cast wraps the counter, so 127 becomes -128.
        packet.setByte((byte)(packet.getByte(counterOffset) + 1), counterOffset);
    }
    
    @Override
    protected void sendResult() {
        // Reports the end of an unfinished run as message 103 with the request id. When an
        // association response was seen, the UUID hash is added to the message and also dropped
        // from DeviceRegistry.
        final Bundle bundle = new Bundle();
        if (this.associationData != null) {
            final int uuidHash = ByteUtils.readInt(this.associationData, 0, 4, true);
            DeviceRegistry.getInstance().remove(uuidHash);
            bundle.putInt("UUIDHASH31", uuidHash);
        }
        if (this.hasSession) {
            // Hands back the id allocated in PublicKeyResponseState, so an aborted run does not
            // keep it.
            BbCodec.getInstance().releaseDeviceId();
        }
        final Message message = Message.obtain(this.getHandler(), 103);
        bundle.putInt("MESHREQUESTID", this.getMeshRequestId());
        message.setData(bundle);
        message.sendToTarget();
    }
    
    private void finish() {
        // Every failure path ends here: the report is sent first, then the machine stops.
        this.sendResult();
        this.stop();
    }
    
    private void sendProgress(final int step, final String text) {
        // Progress steps used in this class run from 1 to 11 and go out as message 217 with the
        // percentage and text.
        final int percent = step * 100 / this.totalSteps;
        final Bundle bundle = new Bundle();
        final Message message = Message.obtain(this.getHandler(), 217);
        bundle.putInt("PROGRESSINFO", percent);
        bundle.putString("PROGRESSMESSAGE", text);
        message.setData(bundle);
        message.sendToTarget();
    }
    
    class AssociationResponseState extends PacketState
    {
        private AssociationResponseState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Runs in state 3 on opcode 3. Byte 5 gives the association type: 0 and 1 start the
            // public key exchange, while 3 and any other value end the run through finish.
            MaspStateMachine.this.sendProgress(1, "Got association response");
            // The raw bytes are kept for echoing in requests, and readInt on the same bytes gives
            // the hash used as the registry key.
            MaspStateMachine.this.associationData = packet.readBytes(1, 4, false);
            final int uuidHash = packet.readInt(1, 4, true);
            MaspStateMachine.this.remoteKeyId = DeviceRegistry.getInstance().getKeyId(uuidHash);
            final byte associationType = packet.getByte(5);
            Packet keyRequest = null;
            if (associationType == 3) {
                MaspStateMachine.this.keyBlockCount = 8;
                MaspStateMachine.this.keyType = 3;
                MaspStateMachine.this.finish();
            }
            else if (associationType == 1 || associationType == 0) {
                MaspStateMachine.this.keyType = 1;
                MaspStateMachine.this.keyBlockCount = 6;
                // Type 0 uses the temporary form of the confirmation input and type 1 the prefixed
                // form.
                if (associationType == 0) {
                    MaspStateMachine.this.useTemporaryKey = true;
                }
                else {
                    MaspStateMachine.this.useTemporaryKey = false;
                }
                System.arraycopy(CryptoUtils.getPublicKeyX(), 0, MaspStateMachine.this.localKeyMaterial, 0, 24);
                System.arraycopy(CryptoUtils.getPublicKeyY(), 0, MaspStateMachine.this.localKeyMaterial, 24, 24);
                // Resetting all three counters restarts the exchange from block 0 even if an
                // earlier response moved them.
                MaspStateMachine.this.sequence = 0;
                MaspStateMachine.this.keyOffset = 0;
                MaspStateMachine.this.publicKeyOffset = 0;
                // State 4 routes the device's opcode 5 block replies to PublicKeyResponseState.
                MaspStateMachine.this.transitionTo(4);
                keyRequest = MaspStateMachine.this.buildPublicKeyRequest();
            }
            else {
                MaspStateMachine.this.finish();
            }
            return keyRequest;
        }
    }
    
    class PublicKeyResponseState extends PacketState
    {
        private PublicKeyResponseState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Runs in state 4 on opcode 5. Byte 5 is the block index. A block other than the
            // expected one, such as a repeat of block 2 after block 2 was stored, is dropped with
            // no reply and no state change.
            final byte blockIndex = packet.getByte(5);
            Packet keyRequest = null;
            if (blockIndex != (byte)(MaspStateMachine.this.publicKeyOffset / 8)) {
                keyRequest = null;
            }
            else {
                // Offsets 0, 8 and 16 go to remoteKeyX. Offsets 24, 32 and 40 go to
                // remoteKeyY at the offset minus 24.
                if (MaspStateMachine.this.publicKeyOffset < 24) {
                    packet.copyTo(6, MaspStateMachine.this.remoteKeyX, MaspStateMachine.this.publicKeyOffset, 8);
                }
                else {
                    packet.copyTo(6, MaspStateMachine.this.remoteKeyY, MaspStateMachine.this.publicKeyOffset - 24, 8);
                }
                MaspStateMachine.this.publicKeyOffset += 8;
                // Blocks 0..5 report steps 2..7, which is 16 to 58 percent.
                MaspStateMachine.this.sendProgress(blockIndex + 1 + 1, "Public key response received (" + (blockIndex + 1) + "/" + MaspStateMachine.this.keyBlockCount + ")");
                // After the last block both 24-byte halves are complete and the key agreement
                // runs; after any other block the next local block is sent and the machine stays
                // in state 4.
                if (blockIndex == MaspStateMachine.this.keyBlockCount - 1) {
                    MaspStateMachine.this.sessionKey = CryptoUtils.computeSharedSecret(MaspStateMachine.this.remoteKeyY, MaspStateMachine.this.remoteKeyX);
                    if (MaspStateMachine.this.sessionKey != null) {
                        // The id is allocated only once the shared secret exists, and hasSession
                        // records it so that finish can release it.
                        MaspStateMachine.this.deviceId = BbCodec.getInstance().allocateDeviceId();
                        MaspStateMachine.this.hasSession = true;
                        // Encoded low byte first: id 0x0103 becomes {0x03, 0x01}.
                        final byte[] deviceIdBytes = new byte[2];
                        deviceIdBytes[1] = (byte)(MaspStateMachine.this.deviceId >> 8 & 0xFF);
                        deviceIdBytes[0] = (byte)(MaspStateMachine.this.deviceId & 0xFF);
                        try {
                            MaspStateMachine.this.encryptedDeviceId = CryptoUtils.encrypt(deviceIdBytes, MaspStateMachine.this.sessionKey, "DeviceID");
                        }
                        catch (InvalidKeyException ex) {
                            Log.e("Mesh:MaspStateMachine", "Invalid key when generating encrypted device id.");
                            MaspStateMachine.this.finish();
                            return null;
                        }
                        try {
                            MaspStateMachine.this.encryptedNetworkKey = CryptoUtils.encrypt(CryptoUtils.getKey("NETKEY"), MaspStateMachine.this.sessionKey, "NetworkKey");
                        }
                        catch (InvalidKeyException ex) {
                            Log.e("Mesh:MaspStateMachine", "Invalid key when generating encrypted network key.");
                            MaspStateMachine.this.finish();
                            return null;
                        }
                        // A fresh nonce for each run. It is revealed only in the random request,
                        // which is sent after the device's confirm response is stored.
                        MaspStateMachine.random.nextBytes(MaspStateMachine.this.nonce);
                        byte[] confirmationInput;
                        // Temporary form: the 48 key bytes, then remoteKeyId, for 56 bytes in all.
                        // Prefixed form: hashPrefix, keyType, a flag that is 1 only when
                        // remoteKeyId is non-zero, the 48 key bytes, then remoteKeyId, for
                        // hashPrefix.length + 58 bytes. RemoteConfirmState builds the same layouts
                        // from the device's key.
                        if (MaspStateMachine.this.useTemporaryKey) {
                            confirmationInput = new byte[MaspStateMachine.this.localKeyMaterial.length + 8];
                            ByteUtils.copy(MaspStateMachine.this.localKeyMaterial, 0, confirmationInput, 0, MaspStateMachine.this.localKeyMaterial.length, false);
                            ByteUtils.writeLong(MaspStateMachine.this.remoteKeyId, confirmationInput, MaspStateMachine.this.localKeyMaterial.length, 8, true);
                        }
                        else {
                            confirmationInput = new byte[DeviceRegistry.hashPrefix.length + 1 + 1 + MaspStateMachine.this.localKeyMaterial.length + 8];
                            ByteUtils.copy(DeviceRegistry.hashPrefix, 0, confirmationInput, 0, DeviceRegistry.hashPrefix.length, true);
                            final int keyTypeOffset = DeviceRegistry.hashPrefix.length;
                            confirmationInput[keyTypeOffset] = MaspStateMachine.this.keyType;
                            final int flagOffset = keyTypeOffset + 1;
                            if (MaspStateMachine.this.remoteKeyId == 0L) {
                                confirmationInput[flagOffset] = 0;
                            }
                            else {
                                confirmationInput[flagOffset] = 1;
                            }
                            final int localKeyOffset = flagOffset + 1;
                            ByteUtils.copy(MaspStateMachine.this.localKeyMaterial, 0, confirmationInput, localKeyOffset, MaspStateMachine.this.localKeyMaterial.length, false);
                            ByteUtils.writeLong(MaspStateMachine.this.remoteKeyId, confirmationInput, localKeyOffset + MaspStateMachine.this.localKeyMaterial.length, 8, true);
                        }
                        try {
                            // The confirmation is computed over the input and the nonce with
                            // length 8, matching the 8 bytes the confirm request carries.
                            MaspStateMachine.this.localConfirm = CryptoUtils.computeConfirmation(confirmationInput, MaspStateMachine.this.nonce, 8);
                        }
                        catch (InvalidKeyException ex) {
                            Log.e("Mesh:MaspStateMachine", "Invalid key when generating local confirmation value.");
                            MaspStateMachine.this.finish();
                            return null;
                        }
                        // 14-byte opcode 6 request: association bytes at 1..4, local confirmation
                        // at 5..12, counter at 13.
                        final Packet confirmRequest = new Packet(Packet.ProtocolId.MASP, 14);
                        confirmRequest.setByte((byte)6, 0);
                        confirmRequest.writeBytes(MaspStateMachine.this.associationData, 0, 1, 4, false);
                        confirmRequest.setByte((byte)0, 13);
                        confirmRequest.writeBytes(MaspStateMachine.this.localConfirm, 0, 5, 8, false);
                        MaspStateMachine.this.transitionTo(5);
                        return confirmRequest;
                    }
                    // A null shared secret ends the run; hasSession is still false, so no id is
                    // released.
                    MaspStateMachine.this.finish();
                }
                else {
                    MaspStateMachine.this.transitionTo(4);
                    keyRequest = MaspStateMachine.this.buildPublicKeyRequest();
                }
            }
            return keyRequest;
        }
    }
    
    class ConfirmResponseState extends PacketState
    {
        private ConfirmResponseState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Stores the device's 8-byte confirmation from bytes 5..12 without checking it,
            // because the check needs the device's random. The reply reveals the local nonce at
            // the same position, with the counter at 13.
            MaspStateMachine.this.sendProgress(8, "Got confirm rsp");
            MaspStateMachine.this.remoteConfirm = packet.readBytes(5, 8, false);
            final Packet randomRequest = new Packet(Packet.ProtocolId.MASP, 14);
            randomRequest.setByte((byte)8, 0);
            randomRequest.writeBytes(MaspStateMachine.this.associationData, 0, 1, 4, false);
            randomRequest.writeBytes(MaspStateMachine.this.nonce, 0, 5, 8, false);
            randomRequest.setByte((byte)0, 13);
            MaspStateMachine.this.transitionTo(6);
            return randomRequest;
        }
    }
    
    class AppearanceReportState extends PacketState
    {
        private AppearanceReportState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Answers opcode 0 in IDLE: posts message 100 with the hash from bytes 1..4, three
            // appearance bytes from 5..7 and nine name bytes from 8..16, then stops. new String
            // uses the platform default charset and keeps any trailing zero bytes as characters.
            final int uuidHash = packet.readInt(1, 4, true);
            final byte[] appearance = packet.readBytes(5, 3, true);
            final byte[] shortName = packet.readBytes(8, 9, false);
            MaspStateMachine.this.stop();
            final Bundle result = new Bundle();
            final Message message = Message.obtain(MaspStateMachine.this.getHandler(), 100);
            result.putByteArray("APPEARANCE", appearance);
            result.putString("SHORTNAME", new String(shortName));
            result.putInt("UUIDHASH31", uuidHash);
            message.setData(result);
            message.sendToTarget();
            return null;
        }
    }
    
    class UuidReportState extends PacketState
    {
        private UuidReportState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Answers opcode 1 in IDLE by reading the 16 bytes from offset 1 twice. The hash uses
            // the first read, and the UUID takes its high half from bytes 0..7 and its low half
            // from bytes 8..15 of the second read, which is made with the flag set. The UUID,
            // hash, RSSI and TTL go out in message 101 after the machine stops.
            final byte[] uuidBytes = packet.readBytes(1, 16, false);
            final byte[] reversedUuidBytes = packet.readBytes(1, 16, true);
            final int ttl = packet.getTtl();
            final int uuidHash = CryptoUtils.uuidHash31(uuidBytes, false);
            final ParcelUuid parcelUuid = new ParcelUuid(new UUID(ByteUtils.readLong(reversedUuidBytes, 0, 8, false), ByteUtils.readLong(reversedUuidBytes, 8, 8, false)));
            MaspStateMachine.this.stop();
            final Bundle result = new Bundle();
            final Message message = Message.obtain(MaspStateMachine.this.getHandler(), 101);
            result.putParcelable("UUID", parcelUuid);
            result.putInt("UUIDHASH31", uuidHash);
            result.putInt("RSSI", packet.getRssi());
            result.putInt("TTL", ttl);
            message.setData(result);
            message.sendToTarget();
            return null;
        }
    }
    
    class NetworkKeyStartState extends PacketState
    {
        private NetworkKeyStartState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Runs on opcode 11, the device's reply to the encrypted device id. sequence restarts
            // at 0, so the first part sent is bytes 0..7 of encryptedNetworkKey.
            MaspStateMachine.this.sequence = 0;
            MaspStateMachine.this.transitionTo(8);
            return MaspStateMachine.this.buildNetworkKeyPart();
        }
    }
    
    class KeyDistributeAckState extends PacketState
    {
        private KeyDistributeAckState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            Packet keyPart = null;
            // Byte 5 must echo the part just sent, which is sequence - 1 because
            // buildNetworkKeyPart already incremented it; any other value is ignored with no
            // reply.
            if (packet.getByte(5) == MaspStateMachine.this.sequence - 1) {
                // sequence 2 means that parts 0 and 1 are both acknowledged. The run succeeds, the
                // hash leaves the registry, and message 102 carries the hash, the device id and
                // the request id. stop is called directly rather than finish, so the id is not
                // released.
                if (MaspStateMachine.this.sequence == 2) {
                    final int uuidHash = ByteUtils.readInt(MaspStateMachine.this.associationData, 0, 4, true);
                    DeviceRegistry.getInstance().remove(uuidHash);
                    MaspStateMachine.this.stop();
                    final Bundle result = new Bundle();
                    final Message message = Message.obtain(MaspStateMachine.this.getHandler(), 102);
                    result.putInt("UUIDHASH31", uuidHash);
                    result.putInt("DEVICEID", MaspStateMachine.this.deviceId);
                    result.putInt("MESHREQUESTID", MaspStateMachine.this.getMeshRequestId());
                    message.setData(result);
                    message.sendToTarget();
                }
                else {
                    MaspStateMachine.this.transitionTo(8);
                    keyPart = MaspStateMachine.this.buildNetworkKeyPart();
                }
            }
            return keyPart;
        }
    }
    
    class RemoteConfirmState extends PacketState
    {
        private RemoteConfirmState() {
        }
        
        @Override
        Packet handle(final Packet packet, final Bundle bundle) {
            // Runs on opcode 9. Builds the confirmation input from the device's key in the same
            // layout as the local one and combines it with the random from bytes 5..12. The run
            // goes on only if the result equals the value the device sent earlier.
            byte[] confirmationInput;
            if (MaspStateMachine.this.useTemporaryKey) {
                confirmationInput = new byte[MaspStateMachine.this.remoteKeyY.length + MaspStateMachine.this.remoteKeyX.length + 8];
                // Same layout as the local input in PublicKeyResponseState, with the device's 48
                // key bytes as remoteKeyX then remoteKeyY, the order in which they
                // arrived.
                ByteUtils.copy(MaspStateMachine.this.remoteKeyX, 0, confirmationInput, 0, MaspStateMachine.this.remoteKeyX.length, false);
                ByteUtils.copy(MaspStateMachine.this.remoteKeyY, 0, confirmationInput, MaspStateMachine.this.remoteKeyX.length, MaspStateMachine.this.remoteKeyY.length, false);
                ByteUtils.writeLong(MaspStateMachine.this.remoteKeyId, confirmationInput, confirmationInput.length - 8, 8, true);
            }
            else {
                confirmationInput = new byte[DeviceRegistry.hashPrefix.length + 1 + 1 + MaspStateMachine.this.remoteKeyY.length + MaspStateMachine.this.remoteKeyX.length + 8];
                ByteUtils.copy(DeviceRegistry.hashPrefix, 0, confirmationInput, 0, DeviceRegistry.hashPrefix.length, true);
                final int keyTypeOffset = DeviceRegistry.hashPrefix.length;
                confirmationInput[keyTypeOffset] = MaspStateMachine.this.keyType;
                final int flagOffset = keyTypeOffset + 1;
                if (MaspStateMachine.this.remoteKeyId == 0L) {
                    confirmationInput[flagOffset] = 0;
                }
                else {
                    confirmationInput[flagOffset] = 1;
                }
                final int remoteKeyOffset = flagOffset + 1;
                ByteUtils.copy(MaspStateMachine.this.remoteKeyX, 0, confirmationInput, remoteKeyOffset, MaspStateMachine.this.remoteKeyX.length, false);
                ByteUtils.copy(MaspStateMachine.this.remoteKeyY, 0, confirmationInput, remoteKeyOffset + MaspStateMachine.this.remoteKeyX.length, MaspStateMachine.this.remoteKeyY.length, false);
                ByteUtils.writeLong(MaspStateMachine.this.remoteKeyId, confirmationInput, remoteKeyOffset + (MaspStateMachine.this.remoteKeyY.length + MaspStateMachine.this.remoteKeyX.length), 8, true);
            }
            final byte[] remoteRandom = packet.readBytes(5, 8, false);
            byte[] computedConfirm;
            try {
                computedConfirm = CryptoUtils.computeConfirmation(confirmationInput, remoteRandom, 8);
            }
            catch (InvalidKeyException ex) {
                Log.e("Mesh:MaspStateMachine", "Invalid key when generating remote confirmation.");
                MaspStateMachine.this.finish();
                return null;
            }
            Packet deviceIdRequest;
            // On a match, an 8-byte opcode 10 packet carries the 2 encrypted device id bytes at
            // 5..6 and the counter at 7, and state 7 waits for opcode 11; a mismatch ends the run
            // through finish.
            if (Arrays.equals(MaspStateMachine.this.remoteConfirm, computedConfirm)) {
                deviceIdRequest = new Packet(Packet.ProtocolId.MASP, 8);
                deviceIdRequest.setByte((byte)10, 0);
                deviceIdRequest.writeBytes(MaspStateMachine.this.associationData, 0, 1, 4, false);
                deviceIdRequest.writeBytes(MaspStateMachine.this.encryptedDeviceId, 0, 5, 2, false);
                deviceIdRequest.setByte((byte)0, 7);
                MaspStateMachine.this.sendProgress(9, "Sending encrypted device id");
                MaspStateMachine.this.transitionTo(7);
            }
            else {
                MaspStateMachine.this.finish();
                deviceIdRequest = null;
            }
            return deviceIdRequest;
        }
    }
}
