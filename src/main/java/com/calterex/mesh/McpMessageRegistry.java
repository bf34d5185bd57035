package com.calterex.mesh;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of received MCP model messages: each opcode (one byte, or two when the top bit is set)
 * maps to the Handler message code it is posted under and the named fields it carries, at offsets
 * counted from the start of the packet.
 */
public final class McpMessageRegistry {

	public enum FieldType {
		BYTE, BOOLEAN, INT, LONG
	}

	private static final Map<Integer, McpMessageRegistry> registry = new ConcurrentHashMap<Integer, McpMessageRegistry>();

	private final int what;
	private final ArrayList<Object[]> fields = new ArrayList<Object[]>();

	private McpMessageRegistry(int aWhat) {
		what = aWhat;
	}

	public static McpMessageRegistry register(byte aOpcode, int aWhat) {
		return register(aOpcode & 0xFF, aWhat);
	}

	public static McpMessageRegistry register(byte aOpcodeHigh, byte aOpcodeLow, int aWhat) {
		return register((aOpcodeHigh & 0xFF) << 8 | aOpcodeLow & 0xFF, aWhat);
	}

	private static McpMessageRegistry register(int aOpcode, int aWhat) {
		McpMessageRegistry entry = new McpMessageRegistry(aWhat);
		registry.put(aOpcode, entry);
		return entry;
	}

	/** The entry of an opcode, or null when none is registered. */
	public static McpMessageRegistry forOpcode(int aOpcode) {
		return registry.get(aOpcode);
	}

	public McpMessageRegistry field(FieldType aType, int aOffset, int aLength, String aName) {
		fields.add(new Object[]{aType, aOffset, aLength, aName});
		return this;
	}

	/** The message code the opcode is posted under. */
	public int getMessageCode() {
		return what;
	}

	/** The fields of a received packet, by name; a field past the packet's end is left out. */
	public Bundle decode(Packet aPacket) {
		Bundle bundle = new Bundle();
		for (Object[] field : fields) {
			int offset = (Integer) field[1];
			int length = (Integer) field[2];
			String name = (String) field[3];
			if (offset + length > aPacket.length()) {
				continue;
			}
			switch ((FieldType) field[0]) {
			case BYTE:
				bundle.putByte(name, aPacket.getByte(offset));
				break;
			case BOOLEAN:
				bundle.putBoolean(name, aPacket.getByte(offset) != 0);
				break;
			case INT:
				bundle.putInt(name, aPacket.readInt(offset, length, true));
				break;
			case LONG:
				bundle.putLong(name, aPacket.readLong(offset, length, true));
				break;
			}
		}
		return bundle;
	}
}
