package unnamed;

/**
 * TEMPORARY build scaffold (issue 3): lets MeshCommands (whose level codecs the data layer uses)
 * compile before the mesh stack's real MeshTransport lands. Delete this file when it does.
 */
public class MeshTransport {
	public static void sendCommand(int bleAddress, byte[] data, boolean ack) {
		throw new UnsupportedOperationException("mesh transport is not in this build yet");
	}
}
