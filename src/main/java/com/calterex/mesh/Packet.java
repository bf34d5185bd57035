package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.ByteUtils;

/**
 * One protocol packet as a byte buffer, with the RSSI and TTL it arrived with. Multi-byte values
 * are read and written with a reverse flag: true means little-endian (the MCP header: sequence at
 * 0-2, source at 3-4, destination at 5-6), false big-endian.
 */
public class Packet implements Parcelable {

	public enum ProtocolId {
		MASP, MCP
	}

	private final ProtocolId protocol;
	private final byte[] data;
	private final int rssi;
	private final byte ttl;
	private final long extra;

	public Packet(ProtocolId aProtocol, int aLength) {
		this(aProtocol, new byte[aLength], 0, (byte) 0, 0);
	}

	public Packet(ProtocolId aProtocol, byte[] aData, int aRssi, byte aTtl, long aExtra) {
		protocol = aProtocol;
		data = aData;
		rssi = aRssi;
		ttl = aTtl;
		extra = aExtra;
	}

	public ProtocolId getProtocol() {
		return protocol;
	}

	/** Signed byte at the offset. */
	public byte getByte(int aOffset) {
		return data[aOffset];
	}

	/** Unsigned value of up to 4 bytes. */
	public int readInt(int aOffset, int aLength, boolean aReverse) {
		return ByteUtils.readInt(data, aOffset, aLength, aReverse);
	}

	public long readLong(int aOffset, int aLength, boolean aReverse) {
		return ByteUtils.readLong(data, aOffset, aLength, aReverse);
	}

	/** A copy of the bytes, reversed when aReverse is set. */
	public byte[] readBytes(int aOffset, int aLength, boolean aReverse) {
		byte[] copy = new byte[aLength];
		ByteUtils.copy(data, aOffset, copy, 0, aLength, aReverse);
		return copy;
	}

	public int getRssi() {
		return rssi;
	}

	public int getTtl() {
		return ttl;
	}

	public long getExtra() {
		return extra;
	}

	public int length() {
		return data.length;
	}

	public byte[] getData() {
		return data;
	}

	public void setByte(byte aValue, int aOffset) {
		data[aOffset] = aValue;
	}

	public void writeLong(long aValue, int aOffset, int aLength, boolean aReverse) {
		ByteUtils.writeLong(aValue, data, aOffset, aLength, aReverse);
	}

	public void writeBytes(byte[] aSource, int aSourceOffset, int aOffset, int aLength, boolean aReverse) {
		ByteUtils.copy(aSource, aSourceOffset, data, aOffset, aLength, aReverse);
	}

	public void writeBytes(byte[] aSource, int aSourceOffset, int aOffset, int aLength) {
		writeBytes(aSource, aSourceOffset, aOffset, aLength, false);
	}

	/** Copies bytes out of the packet. */
	public void copyTo(int aOffset, byte[] aTarget, int aTargetOffset, int aLength) {
		System.arraycopy(data, aOffset, aTarget, aTargetOffset, aLength);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aParcel, int aFlags) {
		aParcel.writeInt(protocol.ordinal());
		aParcel.writeByteArray(data);
		aParcel.writeInt(rssi);
		aParcel.writeByte(ttl);
		aParcel.writeLong(extra);
	}

	public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
		@Override
		public Packet createFromParcel(Parcel aParcel) {
			return new Packet(ProtocolId.values()[aParcel.readInt()], aParcel.createByteArray(),
					aParcel.readInt(), aParcel.readByte(), aParcel.readLong());
		}

		@Override
		public Packet[] newArray(int aSize) {
			return new Packet[aSize];
		}
	};
}
