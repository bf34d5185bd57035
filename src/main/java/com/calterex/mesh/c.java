package com.calterex.mesh;

/**
 * Thrown by the packet filters and NetCipher when a packet cannot be encrypted or decrypted.
 */
public class c extends MeshException {

	public c(String aMessage) {
		super(aMessage);
	}
}
