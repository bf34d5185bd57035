package com.calterex.mesh;

/**
 * A mesh packet could not be processed (for example it failed to encrypt or decrypt).
 */
public class MeshException extends Exception {

	public MeshException(String aMessage) {
		super(aMessage);
	}
}
