package com.calterex.mesh;

import android.os.Handler;

import unnamed.MessageBase;

/**
 * PacketWorker under the names its protocol workers (BbCodec for MCP, DeviceRegistry for MASP)
 * override: a(int) creates a worker, a(Packet) and b(Packet) give the device id of an outgoing and
 * of an incoming packet, c(Packet) tells whether an incoming packet is filtered out, a(byte[]) and
 * b(byte[]) prepare bytes to send and process received bytes, d(Packet) takes a received packet.
 */
public abstract class p extends PacketWorker {

	/** The handler each worker posts its results to. */
	protected Handler d;

	protected p(boolean aConcurrent) {
		super(aConcurrent);
	}

	protected abstract MessageBase a(int aDeviceId);

	protected abstract int a(Packet aPacket);

	protected abstract int b(Packet aPacket);

	protected abstract boolean c(Packet aPacket);

	protected byte[] a(byte[] aData) throws PacketCryptoException {
		return aData;
	}

	protected void b(byte[] aData) throws PacketCryptoException {
	}

	public void d(Packet aPacket) {
		receivePacket(aPacket);
	}

	@Override
	public MessageBase createWorker(int aDeviceId) {
		d = handler;
		return a(aDeviceId);
	}

	@Override
	public int resolveDeviceId(Packet aPacket) {
		return a(aPacket);
	}

	@Override
	public int getDeviceId(Packet aPacket) {
		return b(aPacket);
	}

	@Override
	public boolean isFiltered(Packet aPacket) {
		return c(aPacket);
	}

	@Override
	public byte[] filterBytes(byte[] aData) throws MeshException {
		return a(aData);
	}

	@Override
	public void consumeBytes(byte[] aData) throws MeshException {
		b(aData);
	}
}
