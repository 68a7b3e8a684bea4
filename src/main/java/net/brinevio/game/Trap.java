/*
 * Defines a placed trap. read loads its configuration from the stream, duplicate copies that
 * configuration from a loaded trap, and start places the copy on a 60-pixel tile so it can grow
 * in. update runs the state numbers through the PageTurnSprite, which also supplies the bounds,
 * outline and position. A type 1 message from a qualifying actor is a hit: it damages the actor,
 * may spawn a burst, effects and shots, and takes damage off timer. At zero it clears the building
 * slot and the trap leaves. counter counts rounds since reset and decides the sell price.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Outline;
import mojo.Rect;

/**
 * Actor that grows in, loops random idle frames and takes hits until its timer runs out. State 1
 * is idle, 2 plays exit frames then removes itself, 3 grows in, 4 shrinks out and 5 is done.
 */
public final class Trap extends Actor
{
	/**
	 * Static template passed to combine in duplicate.
	 */
	private static Trap prototype;

	public int id;
	private short kind;
	private short flags;
	private int price;
	/**
	 * One bit per index byte read in read; hasFlag tests against it.
	 */
	private int flagMask;
	private String title;
	private String subtitle;
	/**
	 * Prototype id of the BurstSprite used on each hit, or -1 for none.
	 */
	private int repeatCount;
	/**
	 * Stream value times 6. With 0, the burst prototype is applied straight to the attacker.
	 */
	private int moveTimer;
	private int resetFrame;
	private int damageType;
	private int damage;
	/**
	 * Hit budget in 16.16. With timer 196608 and damage 65536, the third hit brings it to 0.
	 */
	private int timer;
	private short[] frames;
	private int spawnDelay;
	/**
	 * Frame id of the exit animation, or -1 to be removed at once.
	 */
	private int exitLevel;
	private int projectileType;
	private int effectId;
	private int effectInterval;
	/**
	 * Holds the trap's position, scale and frames; everything drawn or measured goes through it.
	 */
	private final PageTurnSprite sprite = new PageTurnSprite();
	private final Outline outline = new Outline();
	/**
	 * Ticks of the last effect and the last shot; start sets both to 0.
	 */
	private int lastEffectTick;
	private int lastShotTick;
	/**
	 * Rounds since reset.
	 */
	private int counter;
	private int state;

	public Trap()
	{
		super();
	}

	@Override
	public final void read(final ByteReader streams)
	{
		// Fields are read in stream order, so any change here must match the writer of this data.
		this.kind = ((short) streams.readShort());
		if (streams.readBit())
		{
			this.flags = ((short) (0x10000 | streams.readByte()));
		}
		this.price = streams.readShort();
		final int flagCount = streams.readShort();
		for (int i = 0; i < flagCount; i++)
		{
			// Each byte is a bit index, so bytes 0 and 3 give mask 9. Java masks shift counts to
			// five bits, so index 33 sets bit 1.
			this.flagMask |= 1 << streams.readByte();
		}
		this.title = streams.readAscii();
		this.subtitle = streams.readAscii();
		// -1 means there is no burst. The burst fields below are present only when the bit is set.
		this.repeatCount = -1;
		if (streams.readBit())
		{
			this.repeatCount = streams.readShort();
			// Stream values are scaled by 6. resetFrame falls back to moveTimer unless its own
			// value follows.
			this.moveTimer = streams.readShort() * 6;
			this.resetFrame = this.moveTimer;
			if (streams.readBit())
			{
				this.resetFrame = streams.readShort() * 6;
			}
		}
		this.damageType = streams.readShort();
		this.damage = streams.readInt();
		// Stored in 16.16, so a value of 3 becomes 196608. Without it the timer is -1, and the
		// first hit with a damage of -1 or more ends the trap.
		this.timer = (streams.readBit() ? (streams.readShort() << 16) : -1);
		this.frames = streams.readShortArray();
		this.spawnDelay = (streams.readBit() ? streams.readShort() : -1);
		this.exitLevel = (streams.readBit() ? streams.readShort() : -1);
		this.effectId = -1;
		// Only type 34 carries the shooting fields. Every other type keeps effectId at -1, so the
		// shooting block in onMessage is skipped.
		if (this.typeId == 34)
		{
			this.projectileType = streams.readShort();
			this.effectId = streams.readShort();
			this.effectInterval = streams.readUnsignedByte();
		}
	}

	public final int getKind()
	{
		return this.kind;
	}

	public final int getFlags()
	{
		return this.flags;
	}

	public final String getTitle()
	{
		return this.title;
	}

	public final String getSubtitle()
	{
		return this.subtitle;
	}

	public final int getCounter()
	{
		return this.counter;
	}

	public final int getTimer()
	{
		return this.timer;
	}

	public final int getSellPrice()
	{
		// The price is reported only while the counter is zero.
		return (this.counter == 0) ? this.price : 0;
	}

	public final int getPrice()
	{
		return this.price;
	}

	public final int getFlagMask()
	{
		return this.flagMask;
	}

	public final boolean hasFlag(final int mask)
	{
		// True when every bit of flagMask is also in mask. An empty flagMask matches any mask.
		return (this.flagMask & mask) == this.flagMask;
	}

	public final void start(final int x, final int y)
	{
		// Grows in from scale 2048, which is 1/32 in 16.16.
		this.state = 3;
		this.sprite.setScale(2048, 2048);
		// center of the 60px tile, in 16.16 fixed point
		this.sprite.setPosition(((x * 60) + 30) << 16, ((y * 60) + 30) << 16);
		this.sprite.setBlend(0);
		// The chosen frames do not advance in state 3, because update only scales there.
		this.playRandomFrame();
		this.lastEffectTick = 0;
		this.lastShotTick = 0;
		this.active = true;
		this.setCell(0, 0);
	}

	public final void beginFadeOut()
	{
		this.state = 4;
	}

	public final void restartAt(final int y)
	{
		this.reset();
		// Set after reset(), which would otherwise overwrite the counter.
		this.counter = y;
	}

	public final void reset()
	{
		this.state = 1;
		// Full scale in 16.16; in state 1 update then loops random frames.
		this.sprite.setScale(65536, 65536);
		this.setCell(4, 2);
		// The counter starts at 1 while a wave is running.
		this.counter = (MissionScreen.instance.isWaveRunning() ? 1 : 0);
	}

	@Override
	public final void onRoundEnd()
	{
		// Runs at each round end, and the first call makes getSellPrice return 0.
		++this.counter;
	}

	@Override
	public final void refresh()
	{
		super.refresh();
	}

	@Override
	public final void update()
	{
		int scale = 65536;
		switch (this.state)
		{
		case 1:
		{
			// setRepeat(1) plays each chosen range once, so a new random range starts as soon as
			// advance reports the end.
			if (!this.sprite.advance())
			{
				this.playRandomFrame();
			}
			break;
		}
		case 2:
		{
			if (!this.sprite.advance())
			{
				// The exit frames have finished, so the trap leaves the mission.
				MissionScreen.instance.removeEntity(this);
			}
			break;
		}
		case 3:
		{
			// Grows by 6553 per update. From 2048 it reaches 61025 after 9 updates; on the 10th it
			// passes 65536, ends at full scale and enters state 5.
			final int grown = this.sprite.scaleX + 6553;
			if (grown >= 65536)
			{
				// scale keeps its default of 65536, so the trap ends at exactly full size. State 5
				// has no case, so the sprite stops changing.
				this.state = 5;
			}
			else
			{
				scale = grown;
			}
			this.sprite.setScale(scale, scale);
			break;
		}
		case 4:
		{
			// Shrinks from 65536 to 6559 after 9 updates. On the 10th it drops to 6, at or below
			// 2048, and the trap is removed.
			final int shrunk = this.sprite.scaleX - 6553;
			if (shrunk <= 2048)
			{
				this.state = 5;
				MissionScreen.instance.removeEntity(this);
			}
			else
			{
				this.sprite.setScale(shrunk, shrunk);
			}
			break;
		}
		}
	}

	private void playRandomFrame()
	{
		// The picked entry is a frame id that loadFrames turns into the Figure to play.
		final int index = MathUtil.randomBelow(this.frames.length - 1);
		this.sprite.loadFrames(this.frames[index]);
		this.sprite.setRepeat(1);
	}

	@Override
	public final void updateBounds()
	{
		final Rect bounds = this.sprite.currentFrame();
		// left and top are converted from 16.16 to pixels by the shift.
		this.left = bounds.left >> 16;
		this.top = bounds.top >> 16;
		// The addition happens before the shift, so this is the right edge converted from 16.16 to
		// pixels.
		this.right = bounds.left + bounds.width >> 16;
		this.bottom = bounds.top + bounds.height >> 16;
	}

	@Override
	protected final Outline buildShape()
	{
		// The same Outline object is refilled and returned on every call.
		this.sprite.drawInto(this.outline);
		return this.outline;
	}

	@Override
	public final void onMessage(final int type, final Object data)
	{
		if (type == 1)
		{
			final Actor other = (Actor) data;
			// Only actors with bit 0x2 in collisionMask are handled, and they are treated as
			// MovingUnit.
			if ((other.collisionMask & 0xFFFF & 0x2) != 0x0)
			{
				final MovingUnit attacker = (MovingUnit) other;
				// A trap in state 2 is already dying and ignores further hits.
				if (this.state != 2)
				{
					// Damage applies on every hit, including the hit that ends the trap.
					attacker.applyDamage(this.damageType, this.damage);
					if (this.repeatCount != -1)
					{
						// repeatCount serves as the prototype id here.
						final BurstSprite proto = (BurstSprite) BaseNode.getPrototype(this.repeatCount);
						// With moveTimer 0 the shared prototype is attached to the attacker.
						// Otherwise a copy is spawned at this trap's position.
						if (this.moveTimer == 0)
						{
							proto.applyEffects(attacker);
						}
						else
						{
							final int x = this.sprite.posX;
							final int y = this.sprite.posY;
							final BurstSprite burst = (BurstSprite) proto.duplicate();
							// The copy starts at the trap's 16.16 position with a random value
							// below 205888 and the two timings from read.
							burst.setBurst(x, y, MathUtil.randomBelow(205888), this.resetFrame, this.moveTimer);
							MissionScreen.instance.addEntity(burst);
						}
					}
					if (this.effectId != -1)
					{
						// Effects are limited to one per effectInterval ticks, and shots to one
						// every 41 or more ticks.
						if (MissionScreen.tickCount - this.lastEffectTick >= this.effectInterval)
						{
							this.lastEffectTick = MissionScreen.tickCount;
							PooledEffect.obtain(this.effectId, this.sprite.posX, this.sprite.posY, 5, MathUtil.randomBetween(-205888, 205888));
						}
						if (MissionScreen.tickCount - this.lastShotTick > 40)
						{
							this.lastShotTick = MissionScreen.tickCount;
							MissionScreen.pushEffect(this.sprite, this.projectileType);
						}
					}
					// Each hit takes damage off the timer.
					this.timer -= this.damage;
					if (this.timer <= 0)
					{
						this.setCell(0, 0);
						final Level level = MissionScreen.map;
						// Converts the 16.16 position to a tile column and row of 60 px each.
						final int tile = level.indexOf((this.sprite.posX >> 16) / 60, (this.sprite.posY >> 16) / 60);
						// Empties that tile's building slot and refreshes the mission view if the
						// tile is selected.
						level.clearBuildingSlot(tile, null);
						MissionScreen.instance.refreshIfSelected(tile);
						// Set before the exit frames start, so later hits are ignored and update()
						// removes the trap when the frames end.
						this.state = 2;
						if (this.exitLevel != -1)
						{
							this.sprite.loadFrames(this.exitLevel);
							this.sprite.setRepeat(1);
						}
						else
						{
							// Without exit frames the trap is removed at once, still in state 2.
							MissionScreen.instance.removeEntity(this);
						}
					}
				}
			}
		}
		else
		{
			// Other message types go to Actor's handling.
			super.onMessage(type, data);
		}
	}

	@Override
	public final void draw()
	{
		// Traps off screen push nothing.
		if (this.sprite.isOnScreen())
		{
			MissionScreen.pushSpriteEffect(this.sprite, 2);
		}
	}

	@Override
	public final BaseNode newInstance()
	{
		return new Trap();
	}

	@Override
	public final BaseNode duplicate()
	{
		// Copies are built from the static prototype and this trap through combine.
		return combine(Trap.prototype, this);
	}

	@Override
	protected final void onAttach(final BaseNode _other)
	{
		// Copies only the loaded configuration, while runtime state such as the counter and ticks
		// stays as it is. The frames array is shared, not copied.
		final Trap other = (Trap) _other;
		this.id = other.id;
		this.kind = other.kind;
		this.flags = other.flags;
		this.price = other.price;
		this.flagMask = other.flagMask;
		this.title = other.title;
		this.subtitle = other.subtitle;
		this.repeatCount = other.repeatCount;
		this.moveTimer = other.moveTimer;
		this.resetFrame = other.resetFrame;
		this.damageType = other.damageType;
		this.damage = other.damage;
		this.timer = other.timer;
		this.frames = other.frames;
		this.spawnDelay = other.spawnDelay;
		this.exitLevel = other.exitLevel;
		this.projectileType = other.projectileType;
		this.effectId = other.effectId;
		this.effectInterval = other.effectInterval;
		super.onAttach(other);
	}

	static
	{
		Trap.prototype = new Trap();
	}
}
