package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * Represents an on-level spawn point.
 */
public final class Spawn extends BaseNode
{
	/**
	 * typeId selects the unit prototype; delay is passed to the unit's start.
	 */
	public int delay,typeId;
	
	/* GameObject implementation. */
	
	@Override
	public final void read(ByteReader reader)
	{
		// read prototype data
		typeId=reader.readShort(); delay=reader.readByte();
	}
}
