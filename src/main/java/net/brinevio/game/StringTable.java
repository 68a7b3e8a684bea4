/*
 * Resource node holding a UTF-8 string array; getStrings returns prototype 243's array.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class StringTable extends BaseNode {
	public String[] strings;
	
	@Override
	public final void read(ByteReader input) {
		strings=input.readUtf8Array();
	}
	
	public static String[] getStrings(int id) {
		return ((StringTable) BaseNode.getPrototype(243)).strings;
	}
}
