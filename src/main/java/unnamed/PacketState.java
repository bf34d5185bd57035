package unnamed;

import android.os.Bundle;

import com.calterex.mesh.Packet;

/**
 * Handles one received opcode in one state; a packet returned is sent next.
 */
abstract class PacketState {
    abstract Packet handle(Packet packet, Bundle stateData);
}
