/*
 * Computes the standard reflected CRC-32 of a byte range, using a 256-entry table built on first
 * use by getTable or the constructor.
 */
package net.brinevio.game;

/**
 * Simple CRC32 implementation.
 */
public final class Crc32 {

	private static int crcTable[];

	public Crc32() {
		if (crcTable == null) {
			crcTable = buildTable();
		}
	}

	public static int[] getTable() {
		if (crcTable == null) {
			crcTable = buildTable();
		}
		return crcTable;
	}

	private static int[] buildTable() {
		int crc;
		int i = 256;
		int[] table = new int[i];
		do {
			int j = 8;
			crc = --i;
			while (--j >= 0) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xEDB88320; // reversed CRC32 polynomial
				} else {
					crc >>>= 1;
				}
			}
			table[i] = crc;
		} while (i > 0);
		return table;
	}

	public static int compute(byte[] buffer, int offset, int length) {
		// Starts from all ones and inverts the result, the usual CRC-32 conditioning.
		int crc = -1;
		int[] table = getTable();
		while (--length >= 0) {
			crc = table[(crc ^ buffer[offset++]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}
	
}
