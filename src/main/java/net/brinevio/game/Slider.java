/*
 * A horizontal value slider, 0 to 100 by default, driven by touch position or by keys 5 and 6.
 * Each change that survives clamping sends an event whose code is the new value. It paints the
 * thumb sprite as background and reveals the track sprite up to the value's share of the inner
 * width, or the whole track at the maximum.
 */
package net.brinevio.game;

import mojo.QuadSprite;
import mojo.Rect;

public final class Slider extends Widget {
	private int minValue, maxValue, value;
	private QuadSprite thumb;
	private QuadSprite track;
	private int padX, padY;

	public Slider() {
		setFocusable(true);
		minValue = 0;
		maxValue = 100;
	}

	public final void setPadding(int dx, int dy) {
		padX = dx;
		padY = dy;
	}

	public final void resetRange(int maximum) {
		maxValue = maximum;
	}

	public final void setValue(int givenValue) {
		// The value is clamped to the range, and no event is sent when it is unchanged.
		int newValue = MathUtil.clampBetween(givenValue, minValue, maxValue);
		if (value != newValue) {
			value = newValue;
			sendEvent(value, null);
		}
	}

	public final void setSprites(QuadSprite thumb, QuadSprite track) {
		this.thumb = thumb;
		this.track = track;
	}

	@Override
	public final void measure(Rect out, int width, int height) {
		out.left = thumb.getWidth() + 2 * padX;
		out.top = thumb.getHeight() + 2 * padY;
	}

	@Override
	public final void onPress(int x, int y) {
		setValueFromOffset(x - left - padX);
	}

	@Override
	public final void onRelease(int x, int y) {
	}

	@Override
	public final void onDrag(int x, int y) {
		setValueFromOffset(x - left - padX);
	}

	@Override
	public final boolean wantsKey(int keyCode) {
		return isKeyInMask(keyCode, 96);
	}

	@Override
	public final void onKeyPressed(int key) {
		// Keys move by a tenth of the range, so 0..100 steps by 10, and any range under 10 steps
		// by 0.
		int step = (maxValue - minValue) / 10;
		switch (key) {
		case 5:
			setValue(value - step);
			break;
		case 6:
			setValue(value + step);
			break;
		}
	}

	private void setValueFromOffset(int givenOffset) {
		int full = maxValue - minValue;
		// Maps an offset inside the padding to a value; width must exceed twice padX. For example,
		// an inner width of 200, a range of 100 and an offset of 50 give 25, then 26. The +1 lifts
		// any touch right of the start above the minimum.
		int offset = full * givenOffset / (width - 2 * padX);
		setValue(minValue + (givenOffset > 0 ? offset + 1 : offset));
	}

	@Override
	public final void paint() {
		int x = left + padX;
		int y = top + padY;

		if (value == maxValue)
			track.drawAnchored(x, y, 0);
		else {
			thumb.drawAnchored(x, y, 0);
			if (value > minValue) {
				int full = maxValue - minValue;
				// For example, an inner width of 200, a range of 0..100 and a value of 30 reveal
				// 60 pixels of track.
				int clip = (width - 2 * padX) * (value - minValue) / full;
				track.drawRegion(0, 0, clip, track.getHeight(), x, y);
			}
		}
	}
}
