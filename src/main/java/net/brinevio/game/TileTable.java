/*
 * Reads a sprite id, then rules, and builds a 512-entry table mapping each 9-bit key to the last
 * rule whose mask and match accept it. Keys that no rule accepts stay null.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Sprite;

public final class TileTable extends BaseNode {
	TileEntry[] entries;

	public final void read(ByteReader s) {
		Sprite.getSprite(s.readShort());
		
		this.entries = new TileEntry[256*2];

		int ruleCount = s.readShort();
		for (int i = 0; i < ruleCount; i++) {
			TileEntry r = new TileEntry();
			r.read(s);
			
			short m = r.mask;
			short match = r.match;
			
			// index every 9-bit key that the rule's mask and match accept
			for (int j = 0; j < 512; j++) {
				// e.g. mask 0b111000000 with match 0b001000000 accepts the 64 keys from 64 to 127.
				if ((j&m) == match) {
					entries[j] = r;
				}
			}
		}
	}
}
