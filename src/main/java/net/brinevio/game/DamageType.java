/*
 * Prototype data for one damage kind: an optional tier, an attack flag and ten percentage stats
 * read from a ByteReader. The static accessors fetch the object with BaseNode.getPrototype(index)
 * and cast it, so index must name a DamageType or a ClassCastException follows.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.FixedMath;

public final class DamageType extends BaseNode
{
	private int tier;
	private boolean attack = true;
	private int[] stats = new int[10];

	@Override
	public final void read(ByteReader input)
	{
		// Each field is optional and flagged by a preceding bit. Absent fields keep tier 0 and
		// attack true.
		if (input.readBit())
		{
			this.tier = input.readByte();
		}
		if (input.readBit())
		{
			this.attack = input.readBoolean();
		}
		// Stats not listed stay 0, and an index listed twice keeps its later value.
		int resultCount = input.readShort();
		for (int j = 0; j < resultCount; ++j)
		{
			// Stat indexes come from the data and must be below 10.
			int i = input.readByte();
			int value = input.readShort();
			this.stats[i] = value;
		}
	}

	public static boolean isAttack(int index)
	{
		return ((DamageType) BaseNode.getPrototype(index)).attack;
	}

	public static int getTier(int index)
	{
		return ((DamageType) BaseNode.getPrototype(index)).tier;
	}

	// applies the percentage modifiers selected by the bits of mask
	public static int applyModifiers(int index, int value, int mask)
	{
		long baseValue = 65536L;
		int[] modifiers = ((DamageType) BaseNode.getPrototype(index)).stats;
		// Only the low ten bits of mask are looked at; with mask 0 the factor stays 65536 and
		// value comes back unchanged.
		for (int i = 0; i < 10; ++i)
		{
			if (((1 << i) & mask) != 0)
			{
				// 16.16 fixed point with each factor a percentage. Example: mask 0b101 with stats
				// 150 and 50 gives 65536*150/100*50/100 = 49152, which is 0.75. A selected stat
				// left at 0 makes the result 0.
				baseValue = baseValue * modifiers[i] / 100L;
			}
		}
		// Example: value 200 with factor 49152 gives 200 * 49152 >> 16 = 150.
		return FixedMath.mul(value, (int) baseValue);
	}
}
