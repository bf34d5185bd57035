package unnamed;

import android.util.Log;

import com.calterex.mesh.Packet;

/**
 * The seam to the radio: MTL frames from PacketRouter go to the bearer set here (the bridge link),
 * and frames the bearer receives come back through receive() to PacketRouter.
 */
public final class Transport {

    public interface Bearer {
        void send(byte[] frame);
    }

    private static final Transport instance = new Transport();
    private volatile Bearer bearer;

    public static Transport getInstance() {
        return instance;
    }

    public void setBearer(Bearer bearer) {
        this.bearer = bearer;
    }

    void send(byte[] frame) {
        Bearer current = bearer;
        if (current != null) {
            current.send(frame);
        } else {
            Log.w("Mesh:MTL", "No bearer; frame not sent.");
        }
    }

    public void receive(byte[] frame, int rssi) {
        PacketRouter.getInstance().enqueueIncoming(new Packet(Packet.ProtocolId.MCP, frame, rssi, (byte) 0, System.currentTimeMillis()));
    }
}
