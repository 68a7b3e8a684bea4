package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.FixedMath;

public final class LevelStats extends BaseNode
{
	private int score;
	private boolean unlocked = true;
	private int[] stats = new int[10];

	@Override
	public final void read(ByteReader input)
	{
		// Each field is optional and flagged by a preceding bit. Absent fields keep score 0 and
		// unlocked true.
		if (input.readBit())
		{
			this.score = input.readByte();
		}
		if (input.readBit())
		{
			this.unlocked = input.readBoolean();
		}
		int resultCount;
		int i = (resultCount = input.readShort());
		for (int j = 0; j < resultCount; ++j)
		{
			// Stat indexes come from the data and must be below 10.
			i = input.readByte();
			int value = input.readShort();
			this.stats[i] = value;
		}
	}

	public static boolean isUnlocked(int index)
	{
		return ((LevelStats) BaseNode.getPrototype(index)).unlocked;
	}

	public static int getScore(int index)
	{
		return ((LevelStats) BaseNode.getPrototype(index)).score;
	}

	// applies the percentage modifiers selected by the bits of mask
	public static int applyModifiers(int index, int value, int mask)
	{
		long baseValue = 65536L;
		int[] modifiers = ((LevelStats) BaseNode.getPrototype(index)).stats;
		for (int i = 0; i < 10; ++i)
		{
			int modifier = i;
			modifier = 1 << modifier;
			if ((modifier & mask) != 0)
			{
				modifier = i;
				modifier = modifiers[modifier];
				// 16.16 fixed point with each factor a percentage. Example: mask 0b101 with stats
				// 150 and 50 gives 65536*150/100*50/100 = 49152, which is 0.75. A selected stat
				// left at 0 makes the result 0.
				baseValue = baseValue * modifier / 100L;
			}
		}
		return FixedMath.mul(value, (int) baseValue);
	}
}
