package unnamed;

import com.calterex.mesh.Packet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MASP worker registry: one MaspStateMachine per device being associated, keyed by the device's
 * 31-bit UUID hash (bytes 1-4 little-endian, or the hash of the UUID in a UUID report), and the
 * authorisation code registered for each. MASP packets go out in clear, MAC'd with the MASP key.
 */
public final class DeviceRegistry extends com.calterex.mesh.PacketWorker {

    /** Start of the confirmation input of an association. */
    static final byte[] hashPrefix = {'M', 'A', 'S', 'P'};

    private static final DeviceRegistry instance = new DeviceRegistry();
    private final Map<Integer, Long> keyIds = new ConcurrentHashMap<Integer, Long>();
    private byte uuidRequests;

    private DeviceRegistry() {
        super(true);
    }

    public static DeviceRegistry getInstance() {
        return instance;
    }

    /**
     * Registers the device's authorisation code (0 = none) and sends it the association request,
     * opcode 2 with the hash at 1-4 and the counter at 14.
     */
    public int associateDevice(int uuidHash, long authCode) {
        keyIds.put(uuidHash, authCode);
        Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.setByte((byte) 2, 0);
        packet.writeLong(uuidHash, 1, 4, true);
        return sendRequest(packet, 3, null, 1);
    }

    /** Asks devices not yet associated for their UUID (opcode 0, counter at 1); each answers with opcode 1. */
    public synchronized void requestUuids() {
        Packet packet = new Packet(Packet.ProtocolId.MASP, 2);
        packet.setByte(++uuidRequests, 1);
        PacketRouter.getInstance().enqueueOutgoing(packet);
    }

    void remove(int uuidHash) {
        keyIds.remove(uuidHash);
    }

    long getKeyId(int uuidHash) {
        Long keyId = keyIds.get(uuidHash);
        return keyId == null ? 0L : keyId;
    }

    @Override
    public MaspStateMachine createWorker(int uuidHash) {
        return new MaspStateMachine(uuidHash, this.handler);
    }

    @Override
    public int resolveDeviceId(Packet packet) {
        return getDeviceId(packet);
    }

    @Override
    public int getDeviceId(Packet packet) {
        if (packet.length() < 5) return 0;
        return packet.getByte(0) == 1 && packet.length() >= 17 ? CryptoUtils.uuidHash31(packet.readBytes(1, 16, false), false) : packet.readInt(1, 4, true);
    }

    /** Requests (even opcodes) are not for the app; opcode 0 from a device is a 17-byte appearance report. */
    @Override
    public boolean isFiltered(Packet packet) {
        int opcode = packet.getByte(0);
        return opcode % 2 == 0 && (opcode != 0 || packet.length() < 17);
    }

    @Override
    public byte[] filterBytes(byte[] data) {
        return data;
    }

    @Override
    public void consumeBytes(byte[] data) {
    }
}
