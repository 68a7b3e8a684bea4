/*
 * Wave read from a stream: optional header, label and delay, then Groups. place resets the
 * counters and launches each Group from the centre of its enemy sprite's tile, using that sprite's
 * path. advance moves the shared tick on, and when a Group finishes it reverses that Group's
 * sprite and counts it. isFinished holds once the tick passes the longest Group plus one and every
 * Group is done.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class Spawner extends BaseNode
{
	IdStringTable header;
	String label;
	int delay;
	Group[] groups;
	private int currentIndex;
	private int stepCount;
	private int doneCount;

	public Spawner()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		if (streams.readBit())
		{
			(this.header = new IdStringTable()).read(streams);
		}
		if (streams.readBit())
		{
			this.label = streams.readAscii();
		}
		if (streams.readBit())
		{
			this.delay = streams.readShort();
		}
		final int count = streams.readShort();
		this.groups = new Group[count];
		int maxStep = 0;
		for (int i = 0; i < count; ++i)
		{
			final Group group = new Group();
			group.read(streams);
			maxStep = Math.max(maxStep, group.getTotalDuration());
			this.groups[i] = group;
		}
		// The extra step makes isFinished wait one tick past the longest Group's duration.
		this.stepCount = maxStep + 1;
	}

	public final boolean isFinished()
	{
		return this.currentIndex > this.stepCount && this.doneCount == this.groups.length;
	}

	public final void place()
	{
		this.currentIndex = 0;
		this.doneCount = 0;
		for (int t = 0; t < this.groups.length; ++t)
		{
			final Group group = this.groups[t];
			final Level level = MissionScreen.map;
			final StateSprite sprite = level.getEnemies()[group.index];
			final int tile = sprite.pathId;
			final Path path = sprite.getPath();
			final int tx = tile % level.width;
			final int ty = tile / level.width;
			// Tiles are 60 pixels: tile 23 on a 10-wide map is column 3, row 2, centre (210, 150),
			// shifted to 16.16.
			group.launch(this.currentIndex, ((tx * 60) + 30) << 16, ((ty * 60) + 30) << 16, path);
			sprite.runEndSequence();
		}
	}

	public final void advance()
	{
		++this.currentIndex;
		if (this.doneCount != this.groups.length)
		{
			for (int t = 0; t < this.groups.length; ++t)
			{
				final Group group = this.groups[t];
				if (group.advance(this.currentIndex))
				{
					final StateSprite sprite = MissionScreen.map.getEnemies()[group.index];
					sprite.setReverse();
					++this.doneCount;
				}
			}
		}
	}
}
