/*
 * Timed schedule of spawn steps read from a stream. begin arms the first step. Each update call at
 * or after nextTime fires onEvent(11, this, step) on the listener. A step repeats count times,
 * interval apart, and then the schedule moves to the next step after that step's offset. update
 * returns true once the last repeat has fired.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.EventListener;

public final class Route extends BaseNode
{
	private static Route prototype;

	private int startOffset;
	private Step[] steps;
	private int totalLength;
	private int stepIndex;
	private int repeatIndex;
	private int nextTime;

	public Route()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		if (streams.readBit())
		{
			this.startOffset = streams.readShort();
		}
		final int count = streams.readShort();
		this.steps = new Step[count];
		int total = 0;
		for (int i = 0; i < count; ++i)
		{
			final Step step = new Step();
			step.read(streams);
			// A step's length is its offset plus the gaps between repeats; offset 30, count 4 and
			// interval 10 give 60.
			total += step.offset + (step.count - 1) * step.interval;
			this.steps[i] = step;
		}
		this.totalLength = this.startOffset + total;
	}

	public final int getTotalLength()
	{
		return this.totalLength;
	}

	public final int getTotalCount()
	{
		int sum = 0;
		for (int i = 0; i < this.steps.length; ++i)
		{
			sum += this.steps[i].count;
		}
		return sum;
	}

	public final void applyTo(final ObjectList units)
	{
		for (int i = 0; i < this.steps.length; ++i)
		{
			final Step step = this.steps[i];
			final MovingUnit unit = step.target;
			if (units.contains(unit))
			{
				if (step.accumulate == 0)
				{
					unit.progressA += step.count;
				}
				else
				{
					unit.progressB += step.count;
				}
			}
			else
			{
				unit.progressA = 0;
				unit.progressB = 0;
				units.add(unit);
				if (step.accumulate == 0)
				{
					unit.progressA += step.count;
				}
				else
				{
					unit.progressB += step.count;
				}
			}
		}
	}

	public final void begin(final int currentTime)
	{
		this.stepIndex = 0;
		this.repeatIndex = 0;
		// steps must be non-empty; the first event falls due startOffset plus the first offset
		// after currentTime.
		this.nextTime = this.startOffset + currentTime + this.steps[0].offset;
	}

	public final boolean update(final int currentTime, final EventListener listener)
	{
		boolean finished = false;
		if (currentTime >= this.nextTime)
		{
			++this.repeatIndex;
			final Step step = this.steps[this.stepIndex];
			listener.onEvent(11, this, step);
			if (this.repeatIndex < step.count)
			{
				// Timing counts from the call time, so a late call also delays every later event.
				this.nextTime = currentTime + step.interval;
			}
			else
			{
				++this.stepIndex;
				this.repeatIndex = 0;
				if (this.stepIndex < this.steps.length)
				{
					this.nextTime = currentTime + this.steps[this.stepIndex].offset;
				}
				else
				{
					// MAX_VALUE stops further firing until begin arms the schedule again.
					this.nextTime = Integer.MAX_VALUE;
					finished = true;
				}
			}
		}
		return finished;
	}

	@Override
	public final BaseNode newInstance()
	{
		return new Route();
	}

	@Override
	public final BaseNode duplicate()
	{
		return combine(Route.prototype, this);
	}

	@Override
	protected final void onAttach(final BaseNode _other)
	{
		final Route other = (Route) _other;
		this.startOffset = other.startOffset;
		this.totalLength = other.totalLength;
		this.steps = other.steps;
	}

	static
	{
		Route.prototype = new Route();
	}
}
