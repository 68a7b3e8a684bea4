/*
 * Each 8-byte block is read as two big-endian ints, put through 32 rounds that mix in the four key
 * words, and written back big-endian. decrypt runs the rounds backwards from the final sum. All
 * arithmetic wraps as Java int overflow does.
 */
package net.brinevio.game;

/**
 * Keyed block cipher (XTEA, 8-byte blocks, 16-byte key) for the save slots and the pending
 * purchase files. Lengths are padded to whole blocks; src and dst may be the same array.
 */
public final class Cipher {

	private static final int DELTA = 0x9E3779B9;

	private final int[] key = new int[4];

	public Cipher(byte[] key16) {
		for (int i = 0; i < 16; i++) {
			// Packs the key big-endian: key16 bytes 01 02 03 04 make key[0] 0x01020304, and key16
			// must hold at least 16 bytes.
			key[i >> 2] = key[i >> 2] << 8 | key16[i] & 0xFF;
		}
	}

	/** Rounds n up to the 8-byte block size. */
	public static int paddedSize(int n) {
		// Example: 13 gives 16, 16 stays 16 and 0 stays 0.
		return (n + 7) & ~7;
	}

	public void encrypt(byte[] src, int srcOff, int len, byte[] dst, int dstOff) {
		// Reads whole blocks up to the next multiple of 8 past len, so both arrays need
		// paddedSize(len) bytes from their offsets. Each block is read in full before it is
		// written, which allows in-place use.
		for (int i = 0; i < len; i += 8) {
			int v0 = readInt(src, srcOff + i), v1 = readInt(src, srcOff + i + 4), sum = 0;
			for (int r = 0; r < 32; r++) {
				v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + key[sum & 3];
				sum += DELTA;
				v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + key[sum >>> 11 & 3];
			}
			writeInt(dst, dstOff + i, v0);
			writeInt(dst, dstOff + i + 4, v1);
		}
	}

	public void decrypt(byte[] src, int srcOff, int len, byte[] dst, int dstOff) {
		for (int i = 0; i < len; i += 8) {
			int v0 = readInt(src, srcOff + i), v1 = readInt(src, srcOff + i + 4), sum = DELTA * 32;
			for (int r = 0; r < 32; r++) {
				v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + key[sum >>> 11 & 3];
				sum -= DELTA;
				v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + key[sum & 3];
			}
			writeInt(dst, dstOff + i, v0);
			writeInt(dst, dstOff + i + 4, v1);
		}
	}

	private static int readInt(byte[] b, int off) {
		return b[off] << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	private static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}
}
