package com.calterex.mesh;

/**
 * Config model: the kinds of device information a CONFIG GET INFO reply (opcode 12) carries in its
 * byte 8, as the ordinal of DeviceInfo.
 */
public final class ConfigModelApi {

	public enum DeviceInfo {
		VID_PID_VERSION, APPEARANCE
	}
}
