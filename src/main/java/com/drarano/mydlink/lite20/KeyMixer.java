package com.drarano.mydlink.lite20;

import java.security.MessageDigest;

/**
 * Stretches a password into key bytes: SHA-256 over a block counter and the password, the blocks
 * joined and cut to the wanted size. The same password always gives the same key.
 */
public class KeyMixer {

	public static byte[] deriveKeyBytes(byte[] password, int keySize) {
		byte[] key = new byte[keySize];
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			int offset = 0;
			int counter = 0;
			while (offset < keySize) {
				digest.reset();
				digest.update(new byte[] { (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter });
				digest.update(password);
				byte[] block = digest.digest();
				int n = Math.min(block.length, keySize - offset);
				System.arraycopy(block, 0, key, offset, n);
				offset += n;
				counter++;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return key;
	}
}
