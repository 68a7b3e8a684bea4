/*
 * Holds one display name read as ASCII; nameAt casts the prototype at an index to this type and
 * returns its name.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class NameHolder extends BaseNode {
	private String displayName;

	public final void read(ByteReader s) {
		displayName = s.readAscii();
	}

	public static String nameAt(int index) {
		NameHolder n = (NameHolder) BaseNode.getPrototype(index);
		return n.displayName;
	}
}
