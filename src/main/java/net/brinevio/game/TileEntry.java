/*
 * Reads one tile rule: a 9-bit match key and a 9-bit mask, each packed from three values read high
 * part first, then a count of byte pairs split into two parallel arrays. e.g. values 1, 2, 3 pack
 * to 64+16+3 = 83.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class TileEntry extends BaseNode {
	short mask;
	short match;
	
	byte[] firstBytes;
	
	byte[] secondBytes;

	public final void read(ByteReader s) {
		// three 3-bit values packed into 9 bits
		int m0 = 
			(s.readByte() << 6) |
			(s.readByte() << 3) |
			s.readByte();

		match = (short) m0;
		
		m0 = 
			(s.readByte() << 6) |
			(s.readByte() << 3) |
			s.readByte();

		mask = (short) m0;
		
		int subCount = s.readShort();
		firstBytes = new byte[subCount];
		secondBytes = new byte[subCount];
		
		for (int i = 0; i < subCount; i++) {
			firstBytes[i] = (byte) s.readByte();
			secondBytes[i] = (byte) s.readByte();
		}
	}
}
