package unnamed;

import android.os.Bundle;

import com.calterex.mesh.Packet;

/**
 * A protocol worker as PacketWorker drives it: started once, then given a device id and either a
 * request to send or a received packet.
 */
public abstract class MessageBase {

    public abstract void start();

    public abstract void setDeviceId(int deviceId);

    public abstract void send(Packet packet, int stateId, int expectedProcessorResponses,
                              int expectedClientResponses, int requestId, Bundle stateData);

    public abstract void receive(Packet packet);
}
