/*
 * Menu stage record read from a stream in fixed order: a byte id, a short star requirement, then
 * title, subtitle and hint as ASCII strings.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class Stage extends BaseNode
{
	public int id;
	public String title;
	public String subtitle;
	public String hint;
	public int requiredStars;

	public Stage()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		this.id = streams.readByte();
		this.requiredStars = streams.readShort();
		this.title = streams.readAscii();
		this.subtitle = streams.readAscii();
		this.hint = streams.readAscii();
	}
}
