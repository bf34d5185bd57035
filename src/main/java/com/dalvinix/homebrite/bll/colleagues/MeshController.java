package com.dalvinix.homebrite.bll.colleagues;

import android.os.Bundle;

/**
 * The mesh callbacks that MeshMessageHandler relays from the mesh service to the controller
 * (DeviceController); each Bundle is the data of the service message.
 */
public interface MeshController
{
	/** The bridge is connected (message 1). */
	void start(Bundle data);

	/** The bridge connection was lost (message 2). */
	void reset();

	/** An unassociated device reported its UUID (message 101). */
	void stop(Bundle data);

	/** A device was associated (message 102). */
	void configure(Bundle data);

	/** A pending device answered. */
	void handleCommand(int deviceId, Bundle data);

	/** A request timed out (message 201). */
	void sendMessage(Bundle data);

	/** A model message was received (message 204). */
	void processMessage(Bundle data);

	/** A data packet was received from a device. */
	void handleData(int deviceId, byte[] data);
}
