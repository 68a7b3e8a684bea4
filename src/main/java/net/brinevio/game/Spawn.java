package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * Represents an on-level spawn point.
 */
public final class Spawn extends BaseNode
{
	/**
	 * typeId selects the unit prototype; direction is passed to the unit's start.
	 */
	public int direction,typeId;
	
	/* GameObject implementation. */
	
	@Override
	public final void read(ByteReader reader)
	{
		// read prototype data
		typeId=reader.readShort(); direction=reader.readByte();
	}
}
