/*
 * Animated on/off marker bound to a Unit. turnOn and reset load the "on" frames, and turnOff loads
 * the "off" frames once and records the tick. After that, paint scales the sprite from a keyframe
 * curve for 19 ticks, and while the marker is on it draws a progress overlay.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.KeyframeCurve;

public final class Effect extends Widget
{
	public static Dialog2 overlay;
	Unit owner;
	int slot;
	private int onValue;
	private int offValue;
	private int state;
	private int startTick;
	private PageTurnSprite anim;

	public Effect()
	{
		super();
		this.anim = new PageTurnSprite();
	}

	public final boolean isOn()
	{
		return this.state == 1;
	}

	public final void init(final Unit owner, final int onValue, final int offValue)
	{
		this.owner = owner;
		this.onValue = onValue;
		this.offValue = offValue;
	}

	public final void turnOn()
	{
		this.state = 1;
		this.anim.loadFrames(this.onValue);
		this.anim.setRepeat(0);
	}

	public final void turnOff()
	{
		// The guard stops repeated calls from restarting the shrink curve by moving startTick.
		if (this.state != 2)
		{
			this.state = 2;
			this.anim.loadFrames(this.offValue);
			this.anim.setRepeat(0);
			this.startTick = MissionScreen.tickCount;
		}
	}

	public final void reset()
	{
		this.state = 1;
		this.anim.loadFrames(this.onValue);
		this.anim.setRepeat(0);
	}

	public final void finish()
	{
		this.owner.onAttackStart();
	}

	@Override
	public final void onFocusLost()
	{
		this.anim.advance();
	}

	@Override
	public final void paint()
	{
		final int elapsed = MissionScreen.tickCount - this.startTick;
		if (elapsed > 0 && elapsed < 20)
		{
			// Curve 4 gives a 16.16 scale for each elapsed tick; outside 1..19 the scale stays
			// 65536, which is 1.0.
			final int scale = ((KeyframeCurve) BaseNode.getPrototype(4)).evaluate(elapsed)[0];
			this.anim.setUniformScale(scale);
		}
		else
		{
			this.anim.setUniformScale(65536);
		}
		final int cx = this.left + this.width / 2;
		final int cy = this.top + this.height / 2;
		this.anim.setPosition(cx << 16, cy << 16);
		this.anim.update();
		final int ratio = this.owner.getProgressRatio();
		// The overlay needs state 1 and a positive ratio, and it is drawn 30 pixels down and right
		// of the centre.
		if (this.state == 1 && ratio > 0)
		{
			final int tx = cx + 30;
			final int ty = cy + 30;
			GraphicsUtil.getFrame(52).drawAnchored(tx, ty, 48);
			Effect.overlay.draw(tx, ty, ratio);
		}
	}
}
