package com.drarano.mydlink.lite20;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * A security provider whose SecureRandom (registered under the empty algorithm name) is a
 * repeatable byte stream of its seed, so a key generated from a seed is the same every time.
 */
public class CryptoProvider extends Provider {

	public CryptoProvider() {
		super("Crypto", 1.0, "seeded SecureRandom for key generation");
		put("SecureRandom.", SeededRandom.class.getName());
		put("SecureRandom. ImplementedIn", "Software");
	}

	/**
	 * SHA-256 of the seed and a block counter, block after block.
	 */
	public static class SeededRandom extends SecureRandomSpi {
		private byte[] seed = new byte[0];
		private byte[] block = new byte[0];
		private int used;
		private int counter;

		@Override
		protected void engineSetSeed(byte[] newSeed) {
			byte[] joined = new byte[seed.length + newSeed.length];
			System.arraycopy(seed, 0, joined, 0, seed.length);
			System.arraycopy(newSeed, 0, joined, seed.length, newSeed.length);
			seed = joined;
			block = new byte[0];
			used = 0;
			counter = 0;
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			for (int i = 0; i < bytes.length; i++) {
				if (used >= block.length) {
					block = nextBlock();
					used = 0;
				}
				bytes[i] = block[used++];
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] out = new byte[numBytes];
			engineNextBytes(out);
			return out;
		}

		private byte[] nextBlock() {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(seed);
				digest.update(new byte[] { (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter });
				counter++;
				return digest.digest();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
