/*
 * Spawn group made of Routes that play one after another. launch stores the spawn point and path
 * and starts the first Route. Each advance call passes the current time to the active Route, which
 * fires onEvent back here. onEvent clones the step's unit, launches it and adds it to the mission.
 * advance returns true once the last Route has ended.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class Group extends BaseNode
{
	public int index;
	public Route[] paths;
	private int totalDuration;
	private int dx;
	private int dy;
	private Route currentPath;
	private int pathIndex;
	private int direction;
	private Path path;

	public Group()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		this.index = streams.readByte();
		final int count = streams.readShort();
		this.paths = new Route[count];
		int total = 0;
		for (int i = 0; i < count; ++i)
		{
			final Route route = new Route();
			route.read(streams);
			// Because the Routes run in sequence, their lengths add up.
			total += route.getTotalLength();
			this.paths[i] = route;
		}
		this.totalDuration = total;
	}

	public final int getTotalDuration()
	{
		return this.totalDuration;
	}

	public final boolean advance(final int currentTime)
	{
		boolean finished = false;
		// update returns true when the current Route has fired its last step.
		if (this.currentPath != null && this.currentPath.update(currentTime, this))
		{
			final int lastIndex = this.paths.length - 1;
			if (this.pathIndex < lastIndex)
			{
				++this.pathIndex;
				this.currentPath = this.paths[this.pathIndex];
				this.currentPath.begin(currentTime);
			}
			else
			{
				this.currentPath = null;
				// A null currentPath makes later advance calls do nothing until launch runs again.
				this.pathIndex = -1;
				finished = true;
			}
		}
		return finished;
	}

	public final void launch(final int currentTime, final int dx, final int dy, final Path path)
	{
		this.dx = dx;
		this.dy = dy;
		this.path = path;
		this.pathIndex = 0;
		(this.currentPath = this.paths[0]).begin(currentTime);
		this.direction = 1;
	}

	@Override
	public final void onEvent(final int e, final Object src, final Object data)
	{
		final Step step = (Step) data;
		final MovingUnit unit = (MovingUnit) step.target.duplicate();
		unit.launch(this.dx, this.dy, this.path, 1, step.scaleX, step.scaleY, step.accumulate, step.tag, step.param, this.direction);
		MissionScreen.instance.addEntityLast(unit);
		// alternate the side for each spawned unit
		this.direction = -this.direction;
	}
}
