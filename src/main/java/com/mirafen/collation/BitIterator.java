package com.mirafen.collation;

/**
 * Walks the set bits of a number from the lowest up, giving each bit's 1-based position: 0x41
 * gives 1 then 7.
 */
public class BitIterator {
	private int bits;

	public BitIterator(int bits) {
		this.bits = bits;
	}

	public boolean hasNext() {
		return bits != 0;
	}

	public int next() {
		int low = Integer.numberOfTrailingZeros(bits);
		bits &= bits - 1;
		return low + 1;
	}
}
