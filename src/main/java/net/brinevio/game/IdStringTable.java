/*
 * Reads a count-prefixed list of (byte id, ASCII string) pairs into two public parallel arrays,
 * replacing any earlier contents.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class IdStringTable extends BaseNode
{
	public int[] ids;
	public String[] values;

	@Override
	public final void read(ByteReader input)
	{
		int loopCount = input.readShort();
		// A count of zero leaves both arrays empty.
		this.ids = new int[loopCount];
		this.values = new String[loopCount];
		for (int j = 0; j < loopCount; ++j)
		{
			// Ids are single bytes. ids and values are parallel arrays in file order.
			this.ids[j] = input.readByte();
			this.values[j] = input.readAscii();
		}
	}
}
