/*
 * One spawn instruction read from a stream: delay, optional 16.16 scales that default to 1.0,
 * repeat count and interval, the unit to clone, an optional accumulate value, then tag and param.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class Step extends BaseNode
{
	int offset;
	int count;
	int interval;
	int scaleX;
	int scaleY;
	MovingUnit target;
	int accumulate;
	int tag;
	int param;

	public Step()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		this.offset = streams.readShort();
		this.scaleX = (streams.readBit() ? streams.readInt() : 65536);
		this.scaleY = (streams.readBit() ? streams.readInt() : 65536);
		this.count = streams.readShort();
		this.interval = streams.readShort();
		this.target = (MovingUnit) streams.readObject();
		if (streams.readBit())
		{
			// The value is shifted into the high half; applyTo only tests it against zero.
			this.accumulate = streams.readShort() << 16;
		}
		this.tag = streams.readShort();
		this.param = streams.readShort();
	}
}
