package unnamed;

import com.calterex.mesh.Packet;
import com.calterex.mesh.PacketCryptoException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the firmware of a mesh bulb: the device side of the mesh protocols, built from the
 * app's own Packet, CryptoUtils, NetCipher and ByteUtils. MASP: answers UUID requests while
 * unassociated, answers association (P-192 key exchange, confirmation, random) and adopts the
 * device id and network key it is sent. MCP: checks the MAC, decrypts, drops repeated sequence
 * numbers, applies light (0x11), timer (0x13) and clock (8) commands for its id, for 0 or for a
 * tag it stores, reassembles bulk data and acks tag and schedule saves (48, 32) and deletes (49,
 * 33), answers info (3) and status (4) requests, and sends a stored tag back on a tag status
 * request (50: [1, 38, 8 bytes], then [2, sequence, up to 8 bytes] from the request's sequence on). MTL frames come in through receive() and go
 * out through the outlet.
 */
public class MeshBulb {

    public interface Outlet {
        void send(byte[] frame);
    }

    private static final SecureRandom random = new SecureRandom();
    private final byte[] maspKey = CryptoUtils.deriveKey("", "\0MASP");
    private final AsymmetricCipherKeyPair keyPair = CryptoUtils.newKeyPair();
    private final byte[] ownKey = new byte[48];
    private final byte[] appKey = new byte[48];
    private final byte[] keyParts = new byte[16];
    private final byte[] nonce = new byte[8];
    private final Map<Integer, Long> lastSequence = new HashMap<Integer, Long>();
    private final Outlet outlet;
    private byte[] session;
    private byte[] appConfirm;
    private int newDeviceId;
    private int sequence = random.nextInt(0x10000);
    private int maspCounter;
    private ByteArrayOutputStream bulk;
    private int bulkSequence;
    private byte[] bulkData;
    private int bulkLength;
    private int bulkEnd;

    /** The 16 UUID bytes in packet order (the UUID's bytes reversed). */
    public final byte[] uuid = new byte[16];
    public final int uuidHash;
    public volatile long authCode;
    public volatile int deviceId;
    public volatile byte[] networkKey;
    public volatile int level;
    public volatile byte red, green, blue;
    public int timerMode, timerLevel;
    public long timerTime;
    public byte[] clock;
    public final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
    public final Map<Integer, byte[]> schedules = new HashMap<Integer, byte[]>();
    public int firmware = 0x0203, hardware = 0x0001, temperature = 31;

    public MeshBulb(UUID id, Outlet outlet) {
        ByteUtils.writeLong(id.getMostSignificantBits(), uuid, 8, 8, true);
        ByteUtils.writeLong(id.getLeastSignificantBits(), uuid, 0, 8, true);
        this.uuidHash = CryptoUtils.uuidHash31(uuid, false);
        this.outlet = outlet;
        System.arraycopy(CryptoUtils.publicKey(keyPair, true), 0, ownKey, 0, 24);
        System.arraycopy(CryptoUtils.publicKey(keyPair, false), 0, ownKey, 24, 24);
    }

    public synchronized void receive(byte[] frame) {
        if (frame.length <= 9) return;
        byte[] data = Arrays.copyOf(frame, frame.length - 9);
        byte[] mac = Arrays.copyOfRange(frame, data.length, data.length + 8);
        byte[] key = networkKey;
        if (key != null && Arrays.equals(mac, CryptoUtils.mac(key, data)) && data.length >= 8) {
            try {
                onMcp(new Packet(Packet.ProtocolId.MCP, NetCipher.decrypt(data, key), 0, (byte) 0, 0));
            } catch (PacketCryptoException e) {
                // not decryptable: dropped
            }
        } else if (Arrays.equals(mac, CryptoUtils.mac(maspKey, data))) {
            onMasp(new Packet(Packet.ProtocolId.MASP, data, 0, (byte) 0, 0));
        }
    }

    /** An MCP frame from this bulb: body is the opcode and payload from byte 7 on. */
    public byte[] mcpFrame(long seq, int dst, byte[] body) {
        Packet packet = new Packet(Packet.ProtocolId.MCP, 7 + body.length);
        packet.writeLong(seq, 0, 3, true);
        packet.writeLong(deviceId, 3, 2, true);
        packet.writeLong(dst, 5, 2, true);
        packet.writeBytes(body, 0, 7, body.length);
        try {
            byte[] data = NetCipher.encrypt(packet.getData(), networkKey);
            return frame(data, CryptoUtils.mac(networkKey, data));
        } catch (PacketCryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendMcp(int dst, byte[] body) {
        outlet.send(mcpFrame(++sequence, dst, body));
    }

    private void reply(byte... data) {
        byte[] body = new byte[data.length + 1];
        body[0] = 115;
        System.arraycopy(data, 0, body, 1, data.length);
        sendMcp(0x8000, body);
    }

    private static byte[] frame(byte[] data, byte[] mac) {
        byte[] frame = Arrays.copyOf(data, data.length + 9);
        System.arraycopy(mac, 0, frame, data.length, 8);
        frame[frame.length - 1] = (byte) 0xFF;
        return frame;
    }

    private void onMcp(Packet packet) {
        int src = packet.readInt(3, 2, true);
        int dst = packet.readInt(5, 2, true);
        long seq = packet.readLong(0, 3, true);
        Long last = lastSequence.get(src);
        long step = last == null ? 1 : (seq - last) & 0xFFFFFF;
        if ((dst != 0 && dst != deviceId) || step < 1 || step > 512) return;
        lastSequence.put(src, seq);
        if (packet.getByte(7) == 115 && packet.length() > 8) apply(packet.readBytes(8, packet.length() - 8, false));
    }

    private boolean addressed(byte[] d) {
        int target = ByteUtils.readInt(d, 1, 2, true);
        if (target == 0 || target == deviceId) return true;
        for (byte[] tag : tags.values()) {
            if (tag.length == 38 && ByteUtils.readInt(tag, 36, 2, true) == target) return true;
        }
        return false;
    }

    protected void apply(byte[] d) {
        if (d.length == 1 && bulk != null) {
            // End of a bulk transfer: [sequence]
            byte[] data = bulk.toByteArray();
            bulkData = (bulkSequence < 0 || (d[0] & 0xFF) == bulkSequence) && (data.length & 0xFF) == bulkLength ? data : null;
            bulkEnd = d[0] & 0xFF;
            bulk = null;
            return;
        }
        switch (d[0]) {
            case 17:
                if (d.length >= 7 && addressed(d)) {
                    level = d[3] & 0xFF;
                    red = d[4];
                    green = d[5];
                    blue = d[6];
                }
                break;
            case 19:
                if (d.length >= 9 && addressed(d)) {
                    timerMode = d[3];
                    timerLevel = d[4] & 0xFF;
                    timerTime = ByteUtils.readLong(d, 5, 4, true);
                }
                break;
            case 8:
                clock = d.clone();
                break;
            case 1:
                bulk = new ByteArrayOutputStream();
                bulk.write(d, 2, d.length - 2);
                bulkLength = d[1] & 0xFF;
                bulkSequence = -1;
                bulkDone();
                break;
            case 2:
                if (bulk != null && (bulkSequence < 0 || (d[1] & 0xFF) == bulkSequence)) {
                    bulk.write(d, 2, d.length - 2);
                    bulkSequence = (d[1] + 1) & 0xFF;
                    bulkDone();
                } else {
                    bulk = null;
                }
                break;
            case 48:
            case 32:
                // Save the bulk data just received as tag or schedule d[1]; byte 2 names its last sequence.
                boolean saved = bulkData != null && (bulkEnd < 0 || (d[2] & 0xFF) == bulkEnd);
                if (saved) (d[0] == 48 ? tags : schedules).put(d[1] & 0xFF, bulkData);
                bulkData = null;
                reply((byte) 0, d[0], (byte) (saved ? 1 : 0));
                break;
            case 49:
            case 33:
                (d[0] == 49 ? tags : schedules).remove(d[1] & 0xFF);
                reply((byte) 0, d[0], d[1]);
                break;
            case 50:
                byte[] tag = tags.get(d[1] & 0xFF);
                for (int at = 0; tag != null && d.length >= 3 && at < tag.length; at += 8) {
                    byte[] chunk = new byte[2 + Math.min(8, tag.length - at)];
                    System.arraycopy(tag, at, chunk, 2, chunk.length - 2);
                    chunk[0] = (byte) (at == 0 ? 1 : 2);
                    chunk[1] = (byte) (at == 0 ? tag.length : d[2] + at / 8 - 1);
                    reply(chunk);
                }
                break;
            case 3:
                reply((byte) 0, (byte) 3, (byte) firmware, (byte) (firmware >> 8), (byte) hardware, (byte) (hardware >> 8),
                        (byte) temperature, (byte) (temperature >> 8));
                break;
            case 4:
                reply((byte) 0, (byte) 4, (byte) 1);
                break;
        }
    }

    /**
     * The app sends no end marker: a transfer ends with its last announced byte, and the save
     * command then names the sequence after the last block (unknown after a single block).
     */
    private void bulkDone() {
        if (bulk.size() == bulkLength) {
            bulkData = bulk.toByteArray();
            bulkEnd = bulkSequence;
            bulk = null;
        }
    }

    /** Sends [opcode, hash, data, counter]; the counter, like the app's, gives each packet its own MAC. */
    private void masp(int opcode, byte[] hash, byte... data) {
        byte[] packet = new byte[6 + data.length];
        packet[0] = (byte) opcode;
        System.arraycopy(hash, 0, packet, 1, hash.length);
        System.arraycopy(data, 0, packet, 5, data.length);
        packet[packet.length - 1] = (byte) ++maspCounter;
        outlet.send(frame(packet, CryptoUtils.mac(maspKey, packet)));
    }

    /** The confirmation of a 48-byte public key in the layout MaspStateMachine uses (association type 1). */
    private byte[] confirmation(byte[] key, byte[] rand) throws InvalidKeyException {
        byte[] input = new byte[DeviceRegistry.hashPrefix.length + 2 + 48 + 8];
        int n = DeviceRegistry.hashPrefix.length;
        ByteUtils.copy(DeviceRegistry.hashPrefix, 0, input, 0, n, true);
        input[n] = 1;
        input[n + 1] = (byte) (authCode == 0 ? 0 : 1);
        System.arraycopy(key, 0, input, n + 2, 48);
        ByteUtils.writeLong(authCode, input, n + 50, 8, true);
        return CryptoUtils.computeConfirmation(input, rand, 8);
    }

    private void onMasp(Packet packet) {
        int opcode = packet.getByte(0);
        if (opcode == 0 && packet.length() == 2) {
            if (networkKey == null) {
                masp(1, Arrays.copyOf(uuid, 4), Arrays.copyOfRange(uuid, 4, 16));
            }
            return;
        }
        if (packet.length() < 6 || packet.readInt(1, 4, true) != uuidHash) return;
        byte[] hash = packet.readBytes(1, 4, false);
        int index = packet.getByte(5);
        try {
            switch (opcode) {
                case 2:
                    session = null;
                    masp(3, hash, (byte) 1);
                    break;
                case 4:
                    if (index < 0 || index > 5) return;
                    packet.copyTo(6, appKey, index * 8, 8);
                    byte[] block = new byte[9];
                    block[0] = (byte) index;
                    System.arraycopy(ownKey, index * 8, block, 1, 8);
                    masp(5, hash, block);
                    if (index == 5) {
                        session = CryptoUtils.sharedSecret(keyPair, Arrays.copyOfRange(appKey, 24, 48), Arrays.copyOf(appKey, 24));
                    }
                    break;
                case 6:
                    if (session == null) return;
                    appConfirm = packet.readBytes(5, 8, false);
                    random.nextBytes(nonce);
                    masp(7, hash, confirmation(ownKey, nonce));
                    break;
                case 8:
                    if (session != null && Arrays.equals(appConfirm, confirmation(appKey, packet.readBytes(5, 8, false)))) {
                        masp(9, hash, nonce);
                    }
                    break;
                case 10:
                    if (session == null) return;
                    newDeviceId = ByteUtils.readInt(CryptoUtils.encrypt(packet.readBytes(5, 2, false), session, "DeviceID"), 0, 2, true);
                    masp(11, hash);
                    break;
                case 12:
                    if (session == null || index < 0 || index > 1) return;
                    packet.copyTo(6, keyParts, index * 8, 8);
                    if (index == 1) {
                        networkKey = CryptoUtils.encrypt(keyParts, session, "NetworkKey");
                        deviceId = newDeviceId;
                    }
                    masp(13, hash, (byte) index);
                    break;
            }
        } catch (InvalidKeyException e) {
            session = null;
        }
    }
}
