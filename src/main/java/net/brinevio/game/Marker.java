/*
 * Draws a marker entity. It reads a sprite kind after the base entity fields, and on each update
 * while visible it draws that sprite frame, tinted by its tint and blend pair, through its
 * transform. When one marker is attached to another node, onAttach copies the sprite kind from
 * that node before the base attach runs.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.QuadSprite;

/**
 * A marker entity.
 */
public final class Marker extends Entity
{
	private static BaseNode PROTOTYPE=new Marker();
	
	private int spriteKind;
	
	/* GameObject implementation. */
	
	@Override
	public final void read(ByteReader reader)
	{
		// Base fields come first in the stream, and the sprite kind short follows them.
		super.read(reader);
		// get sprite data
		spriteKind=reader.readShort();
	}
	
	@Override
	public final void update()
	{
		// update sprite if visible
		if (visible)
		{
			QuadSprite shape=GraphicsUtil.getFrame(spriteKind);
			shape.setFrameFromPair(tint,blend);
			shape.renderWith(transform);
		}
	}
	
	@Override
	public final BaseNode newInstance()
	{
		return new Marker();
	}
	@Override
	public final BaseNode duplicate()
	{
		return combine(PROTOTYPE,this);
	}
	@Override
	protected final void onAttach(BaseNode base)
	{
		Marker proto=(Marker)base;
		spriteKind=proto.spriteKind;
		super.onAttach(base);
	}
}
