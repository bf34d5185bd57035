/*
 * Moves packets between the transport and the two protocol handlers through two bounded queues,
 * each drained by its own thread, which start() launches once. Outgoing packets are encrypted
 * (MCP) or filtered (MASP), then given an 8-byte MAC and a TTL byte, and their MAC is remembered.
 * Incoming frames are split the same way and dropped if their MAC was already seen. Each remaining
 * frame is checked against the network key, then the MASP key, to pick its protocol. The
 * constructor registers both keys before any packet is handled.
 */
package unnamed;

import android.util.Log;

import com.calterex.mesh.Packet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final public class PacketRouter {

    private static final PacketRouter instance = new PacketRouter();

    /**
     * Capacity 10; enqueueOutgoing and enqueueIncoming block their caller while the matching queue
     * is full.
     */
    private ArrayBlockingQueue<Packet> outgoingQueue = new ArrayBlockingQueue<Packet>(10);
    private ArrayBlockingQueue<Packet> incomingQueue = new ArrayBlockingQueue<Packet>(10);

    private long timeout = 2000;
    private int ttl = 0xff;
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds up to 100 MACs in insertion order; rememberId evicts the oldest when full.
     */
    private LinkedHashSet<Long> seenIds = new LinkedHashSet<>(100);
    private Runnable receiveLoop = new Runnable() {
        @Override
        public void run() {
            // Runs until its thread is interrupted; an interrupt during take also ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Packet op = incomingQueue.take();
                    handleIncoming(op);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    private Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Packet op = outgoingQueue.take();
                    handleOutgoing(op);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    private PacketRouter() {
        // Registers the MASP key, and adds the default network key only when getKey throws
        // IndexOutOfBoundsException because none is stored; initialize runs after both are in
        // place.
        CryptoUtils.addKey("MASPKEY", "", "\0MASP");

        // Fall back to the default network key if none is stored yet.
        try {
            CryptoUtils.getKey("NETKEY");
        } catch (IndexOutOfBoundsException e) {
            CryptoUtils.addKey("NETKEY", "ANTELOPEMONKEYPO", "\0MCP");
        }

        CryptoUtils.initialize();
    }

    public static PacketRouter getInstance() {
        return instance;
    }

    public void setTimeout(long value) {
        this.timeout = value;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setTtl(int value) {
        // Stores one more than the value given, and the stored value is the byte sent; setTtl(4)
        // puts 5 in outgoing frames.
        this.ttl = value + 1;
    }

    public int getTtl() {
        return this.ttl;
    }

    public void start() {
        // compareAndSet lets only the first call start the two threads; later calls do nothing.
        if (this.started.compareAndSet(false, true)) {
            new Thread(this.receiveLoop).start();
            new Thread(this.sendLoop).start();
        }
    }

    void enqueueIncoming(Packet op) {
        try {
            // If the caller is interrupted while waiting for space, the packet is not queued and
            // nothing is reported.
            if (this.incomingQueue != null) incomingQueue.put(op);
        } catch (InterruptedException e) {
        }
    }

    void enqueueOutgoing(Packet op) {
        try {
            if (this.outgoingQueue != null) outgoingQueue.put(op);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Called after the contains check in handleIncoming and for every sent MAC, so a node's own
     * frames received back are dropped.
     */
    private synchronized void rememberId(long id) {
        if (this.seenIds.size() >= 100) {
            this.seenIds.remove(this.seenIds.iterator().next());
            this.seenIds.add(id);
        } else {
            this.seenIds.add(id);
        }
    }

    void handleIncoming(Packet op) {
        long id;

        if (op.length() - 9 > 0) { // Payload must follow the MAC and TTL
            // Example: a 20-byte frame has 11 data bytes, the MAC in bytes 11 to 18 and the TTL in
            // byte 19.
            byte[] bytes = op.readBytes(0, op.length() - 9, false);
            id = op.readLong(bytes.length, 8, false); // Full MAC

            synchronized (this) { // Drop packets whose MAC was already seen
                if (this.seenIds.contains(id)) return;
            }
            this.rememberId(id);

            byte[] messageId = op.readBytes(bytes.length, 8, false); // MAC
            byte ttl = op.getByte(bytes.length + 8); // TTL
            // The MAC covers the still-encrypted data; a match with the network key marks the
            // frame as MCP.
            byte[] mac = CryptoUtils.computeMac("NETKEY", bytes);

            if (mac != null && Arrays.equals(messageId, mac)) {
                // Process MCP packets
                if (bytes.length < 8) {
                    Log.e("Mesh:MTL", "Bad MCP packet received. Length is too short (length= " + bytes.length + ")");
                    return;
                }

                try {
                    // Decrypts bytes in place, so the packet built below carries plaintext.
                    BbCodec.getInstance().consumeBytes(bytes);
                } catch (com.calterex.mesh.PacketCryptoException e) {
                    Log.e("Mesh:MTL", "Failed to decrypt MCP packet. Dropped.");
                    return;
                }

                // Drops payloads whose sequence number is not fresh for their source.
                if (BbCodec.getInstance().isNewMessage(bytes)) {
                    BbCodec.getInstance().receivePacket(new Packet(Packet.ProtocolId.MCP, bytes, op.getRssi(), ttl, op.getExtra()));
                }
            } else {
                // Frames that fail the network-key MAC are tried against the MASP key; if both
                // fail, the frame is dropped without a log.
                mac = CryptoUtils.computeMac("MASPKEY", bytes);
                if (mac != null && Arrays.equals(messageId, mac)) {
                    // Process MASP packets
                    DeviceRegistry.getInstance().consumeBytes(bytes);
                    DeviceRegistry.getInstance().receivePacket(new Packet(Packet.ProtocolId.MASP, bytes, op.getRssi(), ttl, op.getExtra()));
                }
            }
        }
    }

    void handleOutgoing(Packet op) {
        byte[] bytes = null;
        byte[] mac = null;

        // Only MASP and MCP are handled; any other protocol leaves bytes null and is logged as an
        // encryption failure.
        if (op.getProtocol() == Packet.ProtocolId.MASP) {
            bytes = op.getData();
            bytes = DeviceRegistry.getInstance().filterBytes(bytes);
            if (bytes != null) {
                mac = CryptoUtils.computeMac("MASPKEY", bytes);
            }
        } else if (op.getProtocol() == Packet.ProtocolId.MCP) {
            // Encrypted MCP
            try {
                bytes = BbCodec.getInstance().filterBytes(op.getData());
            } catch (com.calterex.mesh.PacketCryptoException ignored) {
            }
            if (bytes != null) {
                mac = CryptoUtils.computeMac("NETKEY", bytes);
            }
        }

        if (bytes == null || mac == null) {
            Log.e("Mesh:MTL", "Encryption failed! Packet not sent.");
        } else {
            byte[] encrypted = new byte[1 + bytes.length + 8];
            // Remembering the outgoing MAC makes handleIncoming drop this frame if it comes back.
            this.rememberId(ByteUtils.readLong(mac, 0, 8, false));
            // [ Data ] [ MAC ] [ TTL ]
            System.arraycopy(bytes, 0, encrypted, 0, bytes.length);
            System.arraycopy(mac, 0, encrypted, bytes.length, 8);
            // Writes the low byte of the stored TTL.
            encrypted[encrypted.length - 1] = (byte) this.ttl;
            Transport.getInstance().send(encrypted);
        }
    }
}
