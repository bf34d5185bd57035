package com.calterex.mesh;

/**
 * Thrown by the packet filters and NetCipher when a packet cannot be encrypted or decrypted.
 */
public class PacketCryptoException extends MeshException {

	public PacketCryptoException(String aMessage) {
		super(aMessage);
	}
}
