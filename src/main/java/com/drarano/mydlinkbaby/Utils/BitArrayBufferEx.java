/*
 * Packs bits into a byte array: bit n is in byte n/8 at position n%8 from the least significant,
 * so bit 10 is byte 1, mask 0x04.
 */
package com.drarano.mydlinkbaby.Utils;

//Store binary array.
public class BitArrayBufferEx {
	private final byte[] array;

	public BitArrayBufferEx(int size) {
		array = new byte[size];
	}

	public BitArrayBufferEx(byte[] array) {
		this.array = array;
	}

	public void setBit(int bit, boolean value) {
		if (value) {
			array[bit / 8] |= 1 << bit % 8;
		} else {
			array[bit / 8] &= ~(1 << bit % 8);
		}
	}

	public boolean isBitSet(int bit) {
		return (array[bit / 8] >> bit % 8 & 1) == 1;
	}
}
