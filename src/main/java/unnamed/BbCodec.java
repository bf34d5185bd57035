/*
 * Encodes and checks MCP mesh packets: it builds the 8-byte header (3-byte sequence, 2-byte
 * source, 2-byte destination, 1-byte opcode), encrypts and decrypts payloads with the network key,
 * and rejects replays by tracking the last sequence number seen from each source. One shared
 * instance also hands out device ids counting up from 0x8000, skipping the local address. The
 * static block registers message field layouts whose offsets start past that header. For each
 * received MCP payload, PacketRouter calls consumeBytes and then isNewMessage. For each outgoing
 * one, it calls filterBytes before computing the MAC.
 */
package unnamed;

import android.util.SparseArray;

import com.calterex.mesh.Packet;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final public class BbCodec extends com.calterex.mesh.PacketWorker {
    static final byte[] scratch = new byte[8];
    private static BbCodec instance = new BbCodec();
    /**
     * Stored as a signed short, so 0x8000 reads back as -32768; every comparison with an int id
     * masks it with 0xFFFF to get 32768.
     */
    private short localAddress = (short) 0x8000;
    /**
     * Starts equal to the default local address, so the first allocateDeviceId call skips to
     * 0x8001.
     */
    private AtomicInteger nextDeviceId = new AtomicInteger(0x8000);
    private AtomicInteger sequenceCounter = new AtomicInteger(0);
    private AtomicInteger unusedCounter = new AtomicInteger(0);
    /**
     * Last accepted 24-bit sequence number for each source address, read and updated only by
     * isNewMessage.
     */
    private SparseArray<Long> lastSeenCounters = new SparseArray();

    static {
        // Registers the field layouts of the known MCP message types.
        com.calterex.mesh.McpMessageRegistry.register((byte) 10, 202).field(com.calterex.mesh.McpMessageRegistry.FieldType.LONG, 8, 8, "UUIDHASH64");
        // Each register call is chained with field entries giving type, byte offset, byte length
        // and name; every offset is 8 or more, past the header that buildPacket writes in bytes 0
        // to 7.
        com.calterex.mesh.McpMessageRegistry.register((byte) 14, 204).field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 8, 1, "MODELNO")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 9, 1, "NUMGROUPIDS");
        com.calterex.mesh.McpMessageRegistry.register((byte) 17, 205).field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 8, 1, "MODELNO")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 9, 1, "GROUPINDEX").field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 11, 2, "GROUPID");
        com.calterex.mesh.McpMessageRegistry.register((byte) 121, 207).field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 8, 2, "FWVERMAJ")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 10, 2, "FWVERMIN");
        // These registrations pass an extra byte argument, and their fields start at offset 9
        // rather than 8.
        com.calterex.mesh.McpMessageRegistry.register((byte) -119, (byte) 5, 209).field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 9, 1, "POWERSTATE");
        com.calterex.mesh.McpMessageRegistry.register((byte) -118, (byte) 8, 208).field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 9, 1, "POWERSTATE")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 10, 1, "LEVEL").field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 11, 1, "RED")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 12, 1, "GREEN").field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 13, 1, "BLUE")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 14, 2, "COLORTEMP").field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 16, 1, "SUPPORTS");
        com.calterex.mesh.McpMessageRegistry.register((byte) -126, (byte) 1, 211).field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 9, 4, "PINGAB")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 13, 1, "PINGTTL").field(com.calterex.mesh.McpMessageRegistry.FieldType.BYTE, 14, 1, "PINGRSSI");
        com.calterex.mesh.McpMessageRegistry.register((byte) -124, (byte) 1, 212).field(com.calterex.mesh.McpMessageRegistry.FieldType.BOOLEAN, 9, 1, "ATTRACTATT");
        com.calterex.mesh.McpMessageRegistry.register((byte) -127, (byte) 2, 206).field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 9, 2, "RELAYENABLED")
                .field(com.calterex.mesh.McpMessageRegistry.FieldType.INT, 11, 2, "BEARERENABLED").field(com.calterex.mesh.McpMessageRegistry.FieldType.BOOLEAN, 13, 1, "PROMISCUOUS");
    }

    private BbCodec() {
        super(true);
        // The sequence starts at a random value masked to 24 bits so it fits the 3-byte header
        // field.
        sequenceCounter.set(new SecureRandom().nextInt() & 0x00ffffff);
    }

    public static BbCodec getInstance() {
        return instance;
    }

    @Override
    public ProtocolStateMachine createWorker(int name) {
        return new McpStateMachine(name, this.handler);
    }

    @Override
    public int resolveDeviceId(Packet op) {
        // Uses the id from the message body when extractField finds a nonzero one, otherwise the
        // 2-byte destination address at offset 5.
        int deviceId = this.extractField(op);
        if (deviceId == 0) {
            deviceId = op.readInt(5, 2, true);
        }

        return deviceId;
    }

    @Override
    public int getDeviceId(Packet op) {
        // Same fallback as resolveDeviceId, but reads the 2-byte source address at offset 3.
        int deviceId = this.extractField(op);
        if (deviceId == 0) {
            deviceId = op.readInt(3, 2, true);
        }

        return deviceId;
    }

    /**
     * Returns the next id and advances the counter, taking one more step when the id equals the
     * local address. Example: with counter 0x8000 and local address 0x8000 the call returns 0x8001
     * and leaves the counter at 0x8002.
     */
    synchronized int allocateDeviceId() {
        int id = nextDeviceId.getAndIncrement();

        // Skip the local address.
        if (id == (this.getLocalAddress() & 0xFFFF)) id = nextDeviceId.getAndIncrement();

        return id;
    }

    /**
     * Steps the counter back, so it only undoes the most recent allocation; if that lands on the
     * local address it steps once more. Example: counter 0x8001 becomes 0x8000, equal to the local
     * address, and ends at 0x7FFF.
     */
    synchronized void releaseDeviceId() {
        // Step back over the local address as well.
        if (nextDeviceId.decrementAndGet() == (this.getLocalAddress() & 0xFFFF)) {
            nextDeviceId.decrementAndGet();
        }
    }

    /**
     * Throws IllegalArgumentException when the value equals the local address compared as an
     * unsigned 16-bit number.
     */
    public synchronized void setNextDeviceId(int nextDeviceId) {
        if (nextDeviceId == (this.getLocalAddress() & 0xFFFF)) {
            throw new IllegalArgumentException("Next device ID must be different to the local address");
        }
        this.nextDeviceId.set(nextDeviceId);
    }

    /**
     * Increments and then masks to 24 bits, so the value after 0xFFFFFF is 0.
     */
    long nextSequence() {
        return sequenceCounter.incrementAndGet() & 0x00ffffff;
    }

    synchronized public short getLocalAddress() {
        return this.localAddress;
    }

    synchronized public void setLocalAddress(short localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * Allocates a packet of the given length and fills its 8-byte header; the caller writes any
     * body from offset 8 on. Each call uses up one sequence number.
     */
    Packet buildPacket(int length, byte opcode, int source, int destination) {
        Packet packet = new Packet(Packet.ProtocolId.MCP, length);
        packet.writeLong(this.nextSequence(), 0, 3, true);
        packet.writeLong(source, 3, 2, true);
        packet.writeLong(destination, 5, 2, true);
        packet.setByte(opcode, 7);
        return packet;
    }

    /**
     * Reads a 4-byte id at offset 12 for opcode 10 or 5 and otherwise returns 0, which makes both
     * callers fall back to a header address.
     */
    private int extractField(Packet op) {
        int deviceId = 0;
        if (op.getByte(7) == 10) {
            deviceId = op.readInt(12, 4, false);
        } else if (op.getByte(7) == 5) {
            deviceId = op.readInt(12, 4, false);
        } else if (this.hasExtendedHeader(op.getByte(7))) {
            deviceId = op.readInt(op.length() - 1, 1, false);
        }

        return deviceId;
    }

    private boolean hasExtendedHeader(int type) {
        return false;
    }

    @Override
    public byte[] filterBytes(byte[] input) throws com.calterex.mesh.PacketCryptoException {
        return NetCipher.encrypt(input, CryptoUtils.getKey("NETKEY"));
    }

    @Override
    public void consumeBytes(byte[] payload) throws com.calterex.mesh.PacketCryptoException {
        // Decrypts into a new array and copies it back over the caller's buffer, so the caller's
        // array holds plaintext afterwards; only payload.length bytes are copied.
        System.arraycopy(NetCipher.decrypt(payload, CryptoUtils.getKey("NETKEY")), 0, payload, 0, payload.length);
    }

    boolean isNewMessage(byte[] payload) {
        boolean isNew;
        long sequence = ByteUtils.readLong(payload, 0, 3, true);
        int from = ByteUtils.readInt(payload, 3, 2, true);
        int to = ByteUtils.readInt(payload, 5, 2, true);

        // Packets with source or destination 0 skip the replay check and are not recorded.
        if (from == 0 || to == 0) {
            isNew = true;
        } else {
            Long lastSequence = lastSeenCounters.get(from);
            if (lastSequence != null) {
                long diff = sequence - lastSequence;
                // Sequence numbers are 24 bits wide and wrap around.
                if (diff < 0) diff = 0x00ffffffL - lastSequence + sequence + 1;
                // Only 1 to 512 steps ahead is accepted; a repeat (diff 0) or a larger jump is
                // rejected without changing the stored value.
                if (diff > 512 || diff < 1) {
                    isNew = false;
                } else {
                    lastSeenCounters.put(from, sequence);
                    isNew = true;
                }
            } else {
                // The first packet from a source is always accepted and sets its baseline.
                lastSeenCounters.put(from, sequence);
                isNew = true;
            }
        }

        return isNew;
    }

    @Override
    public boolean isFiltered(Packet op) {
        // Returns true for packets addressed elsewhere, meaning the destination is neither the
        // local address nor 0.
        int destination = op.readInt(5, 2, true);
        return (destination != (this.getLocalAddress() & 0xFFFF)) && !(destination == 0);
    }
}
