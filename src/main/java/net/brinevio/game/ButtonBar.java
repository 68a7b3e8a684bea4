/*
 * Draws one frame of a sprite centered in its bounds, shifted vertically by translateY, and
 * reports the sprite's size as its measured size.
 */
package net.brinevio.game;

import mojo.QuadSprite;
import mojo.Rect;

public final class ButtonBar extends Widget {
	private QuadSprite sprite;
	private int frame = -1;

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final void setSprite(QuadSprite inSprite) {
		sprite = inSprite;
	}

	public final void loadFrame(int id) {
		setSprite(GraphicsUtil.getFrame(id));
	}

	@Override
	public final void measure(Rect out, int width, int height) {
		// As in every measure, left and top carry width and height. A sprite must be set first
		// through setSprite or loadFrame.
		out.left = sprite.getWidth();
		out.top = sprite.getHeight();
	}

	@Override
	public final void paint() {
		int x = left;
		int y = top + translateY;
		int w = width;
		int h = height;
		sprite.setFrame(frame);
		sprite.drawAnchored(x + w / 2, y + h / 2, 48);
	}
}
